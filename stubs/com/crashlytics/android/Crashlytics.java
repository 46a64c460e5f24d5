// Stand-in for Crashlytics (a crash-reporting service that no registry serves): it sends nothing
// and writes what it is given to the Android log under the tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
  private static final String TAG = "Crashlytics";

  /**
   * The real Crashlytics keeps the key with the next crash report. Here the key and value only
   * become one "key=value" info line.
   */
  public static void setInt(String key, int value) {
    Log.i(TAG, key + "=" + value);
  }

  public static void setString(String key, String value) {
    Log.i(TAG, key + "=" + value);
  }

  /**
   * The real call records a non-fatal report. Here it is only an error log line whose throwable
   * carries the message.
   */
  public static void logException(Throwable throwable) {
    Log.e(TAG, "logException", throwable);
  }
}
