// Stand-in for Fabric (a crash-reporting service that no registry serves): it starts nothing and
// sends nothing; it writes the kits it is given to the Android log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
  /**
   * The context is ignored, and each call returns a new Fabric that keeps no kits. The real with
   * sets the kits up once and returns a single shared instance.
   */
  public static Fabric with(Context context, Kit... kits) {
    for (Kit kit : kits) {
      Log.i("Fabric", "with " + kit.getClass().getName());
    }
    return new Fabric();
  }
}
