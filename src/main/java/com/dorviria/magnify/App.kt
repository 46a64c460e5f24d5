/*
 * Installs a logging tree as the application starts. The tree forwards warnings and errors to
 * Crashlytics and drops lower priorities. It also keeps the running application in a companion
 * property that any code can read once onCreate has run.
 */
package com.dorviria.magnify

import android.app.Application
import android.util.Log
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import timber.log.Timber
import timber.log.Timber.Tree

class App : Application() {
  companion object {
    /**
     * Assigned only in onCreate, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var instance: App private set
    private fun assignInstance(app: App) { instance = app }
  }

  override fun onCreate() {
    // Constructing the tree runs its init block, so Fabric is started here, before super.onCreate.
    Timber.plant(CrashlyticsTree())
    super.onCreate()
    assignInstance(this)
  }

  private inner class CrashlyticsTree : Tree() {
    private val priorityKey = "priority"
    private val tagKey = "tag"
    private val messageKey = "message"

    init {
      Fabric.with(this@App, Crashlytics(), com.a.a.a.a_2())
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
      // Only WARN, ERROR and ASSERT get past this check to Crashlytics.
      if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
        return
      }
      Crashlytics.setInt(priorityKey, priority)
      Crashlytics.setString(tagKey, tag)
      Crashlytics.setString(messageKey, message)
      // With no throwable, the message is wrapped in an Exception so a report is still recorded.
      Crashlytics.logException(t ?: Exception(message))
    }
  }
}
