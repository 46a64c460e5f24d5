/*
 * These Robolectric tests check how MainActivity starts: it keeps the screen on, asks for the
 * camera permission, and then either finishes on a denial or shows the CameraFragment on a grant.
 * The last test checks which Timber lines reach Crashlytics. It reads them back from ShadowLog,
 * because the Crashlytics stub only writes to the Android log.
 */
package com.dorviria.magnify

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startKeepsTheScreenOnAndAsksForTheCamera() {
    // This holds only if the application Robolectric creates for the test is the same object that
    // App.instance returns.
    assertSame(RuntimeEnvironment.getApplication(), App.instance)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // Kotlin's infix and binds tighter than !=, so the flags are masked first and then compared
    // with zero.
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    // ShadowActivity records the requestPermissions call made while setup() ran create, start and
    // resume.
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(Defaults.cameraPermissionRequestCode, request.requestCode)
    assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
  }

  @Test
  fun cameraPermissionDenialToastsAndFinishes() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // Calling this directly stands in for the user's answer in the system dialog, which
    // Robolectric never shows.
    activity.onRequestPermissionsResult(Defaults.cameraPermissionRequestCode, arrayOf(Manifest.permission.CAMERA),
        intArrayOf(PackageManager.PERMISSION_DENIED))

    assertEquals(activity.getString(R.string.camera_permission), ShadowToast.getTextOfLatestToast())
    assertTrue(activity.isFinishing)
  }

  @Test
  fun cameraPermissionGrantShowsThePreview() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    activity.onRequestPermissionsResult(Defaults.cameraPermissionRequestCode, arrayOf(Manifest.permission.CAMERA),
        intArrayOf(PackageManager.PERMISSION_GRANTED))
    // The fragment is added through a transaction that has not run yet, so findFragmentById would
    // return null without this call.
    activity.supportFragmentManager.executePendingTransactions()

    val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content)
    assertTrue(fragment is CameraFragment)
    assertFalse(activity.isFinishing)
  }

  @Test
  fun warningsReachCrashlyticsAndDebugLinesDoNot() {
    Timber.d("debug line")
    Timber.tag("Magnify").w("low light")

    val logged = ShadowLog.getLogsForTag("Crashlytics").map { it.msg }
    assertTrue(logged.contains("priority=" + Log.WARN))
    assertTrue(logged.contains("tag=Magnify"))
    assertTrue(logged.contains("message=low light"))
    // The last entry comes from logException, and the warning's text is the message of its
    // throwable.
    assertEquals("low light", ShadowLog.getLogsForTag("Crashlytics").last().throwable.message)
    assertFalse(logged.any { it.contains("debug line") })
  }
}
