/*
 * Picks a camera preview size for a view of the given width and height. There are two overloads,
 * one for Camera.Size lists and one for android.util.Size arrays, and both follow the same two
 * passes. The first pass looks only at sizes whose aspect ratio matches the view and takes the one
 * whose width is closest to the view height. If none matches, the second pass drops the ratio
 * test. Null input, or no size that fits, gives null.
 */
package com.dorviria.magnify

import android.annotation.TargetApi
import android.hardware.Camera
import android.os.Build

object CameraSizeChooser {
  fun chooseSize(sizes: List<Camera.Size>?, width: Int, height: Int): Camera.Size? {
    val maxAspectRatioDelta = 0.1
    if (sizes == null) {
      return null
    }
    // The first pass keeps sizes whose height/width is within 0.1 of the view's width/height.
    val targetRatio = width.toDouble() / height
    var ratioMatch: Camera.Size? = null
    var minRatioMatchDelta = Double.MAX_VALUE
    for (candidate in sizes) {
      val sh = candidate.height
      val sw = candidate.width
      // A size's height is checked against the view width and its width against the view height,
      // so landscape sizes are fitted to a rotated view.
      if (sh <= width && sw <= height) {
        val sizeAspectRatio = sh.toDouble() / sw
        val aspectRatioDelta = Math.abs(sizeAspectRatio - targetRatio)
        if (aspectRatioDelta > maxAspectRatioDelta) {
          // ignore aspects ratios other than that of display
        } else {
          // For a 1080x1920 view, 1920x1080 has ratio 0.5625 and delta 0, while 1280x720 has the
          // same ratio but delta 640, so 1920x1080 wins; the strict < keeps the earlier size on
          // ties.
          val sizeDelta = Math.abs(sw - height).toDouble()
          if (sizeDelta < minRatioMatchDelta) {
            ratioMatch = candidate
            minRatioMatchDelta = sizeDelta
          }
        }
      }
    }
    // The fallback keeps the same fit test and closeness measure but accepts any aspect ratio.
    if (ratioMatch != null) {
      return ratioMatch
    }
    var result: Camera.Size? = null
    var minSizeDelta = Double.MAX_VALUE
    for (candidate in sizes) {
      val sh = candidate.height
      val sw = candidate.width
      if (sh <= width && sw <= height) {
        val sizeDelta = Math.abs(sw - height).toDouble()
        if (sizeDelta < minSizeDelta) {
          result = candidate
          minSizeDelta = sizeDelta
        }
      }
    }
    return result
  }

  /**
   * Same algorithm over the array returned by the Lollipop camera API.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  fun chooseSize(sizes: Array<android.util.Size>?, width: Int, height: Int): android.util.Size? {
    val maxAspectRatioDelta = 0.1
    if (sizes == null) {
      return null
    }
    val targetRatio = width.toDouble() / height
    var ratioMatch: android.util.Size? = null
    var minRatioMatchDelta = Double.MAX_VALUE
    for (j in sizes.indices) {
      val sh = sizes[j].height
      val sw = sizes[j].width
      if (sh <= width && sw <= height) {
        val sizeAspectRatio = sh.toDouble() / sw
        val aspectRatioDelta = Math.abs(sizeAspectRatio - targetRatio)
        if (aspectRatioDelta > maxAspectRatioDelta) {
          // ignore aspects ratios other than that of display
        } else {
          val sizeDelta = Math.abs(sw - height).toDouble()
          if (sizeDelta < minRatioMatchDelta) {
            ratioMatch = sizes[j]
            minRatioMatchDelta = sizeDelta
          }
        }
      }
    }
    if (ratioMatch != null) {
      return ratioMatch
    }
    var result: android.util.Size? = null
    var minSizeDelta = Double.MAX_VALUE
    for (i in sizes.indices) {
      val sh = sizes[i].height
      val sw = sizes[i].width
      if (sh <= width && sw <= height) {
        val sizeDelta = Math.abs(sw - height).toDouble()
        if (sizeDelta < minSizeDelta) {
          result = sizes[i]
          minSizeDelta = sizeDelta
        }
      }
    }
    return result
  }
}
