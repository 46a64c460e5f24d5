// Stand-in for MoPub's banner view (an ad service that no registry serves): it shows and loads
// nothing, and writes each call to the Android log.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
  private static final String TAG = "MoPubView";

  public MoPubView(Context context) {
    super(context);
  }

  public MoPubView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The real view keeps the id for loadAd. This one keeps nothing, so loadAd works here without
   * setAdUnitId.
   */
  public void setAdUnitId(String adUnitId) {
    Log.i(TAG, "setAdUnitId " + adUnitId);
  }

  public void loadAd() {
    Log.i(TAG, "loadAd");
  }

  public void destroy() {
    Log.i(TAG, "destroy");
  }
}
