/*
 * Opens the store listing for a package. It tries the market scheme first and then a web URL. If
 * nothing can handle either, it does nothing.
 */
package com.dorviria.magnify

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/** Simple class to launch an app's presence in the Google Play store */
object StoreLauncher {
  fun openStore(context: Context, packageName: String) {
    try {
      context.startActivity(buildStoreIntent("market://details", packageName))
    } catch (anfe: ActivityNotFoundException) {
      // Reached when no store app handles the market link; a failure here is swallowed.
      try {
        context.startActivity(buildStoreIntent("http://play.google.com/store/apps/details",
            packageName))
      } catch (ex: ActivityNotFoundException) {
        // no browser or store installed
      }
    }
  }

  private fun buildStoreIntent(baseMarketLink: String, packageName: String): Intent {
    val marketLink = String.format("%s?id=%s", baseMarketLink, packageName)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketLink))

    // NEW_DOCUMENT exists only from Lollipop, so older versions use the deprecated
    // CLEAR_WHEN_TASK_RESET; NO_HISTORY keeps the store page out of this app's back stack in both
    // cases.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
          Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
          Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
    } else {
      @Suppress("DEPRECATION") intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
          Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or
          Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
    }

    return intent
  }
}
