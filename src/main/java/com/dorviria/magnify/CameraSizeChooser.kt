package com.dorviria.magnify

import android.annotation.TargetApi
import android.hardware.Camera
import android.os.Build

object CameraSizeChooser {
  /**
   * Candidate height is checked against width and candidate width against height. A null list, an
   * empty list or no fitting size gives null.
   */
  fun chooseSize(size: List<Camera.Size>?, width: Int, height: Int): Camera.Size? {
    val sizeAspectRatioDelta = 0.1
    if (size == null) {
      return null
    }
    // The first pass keeps sizes whose height/width is within 0.1 of the view's width/height.
    val targetRatio = width.toDouble() / height
    var result0: Camera.Size? = null
    var minSizeDelta0 = Double.MAX_VALUE
    for (candidate in size) {
      val sh = candidate.height
      val sw = candidate.width
      if (sh <= width && sw <= height) {
        val sizeAspectRatio = sh.toDouble() / sw
        val sizeAspectRatioDelta0 = Math.abs(sizeAspectRatio - targetRatio)
        if (sizeAspectRatioDelta0 > sizeAspectRatioDelta) {
          // ignore aspects ratios other than that of display
        } else {
          // Distance is |candidate width - height|. For example, height 1920 and width 1280 give
          // 640.
          val sizeDelta0 = Math.abs(sw - height).toDouble()
          // Strict less-than keeps the earlier of two equally close sizes.
          if (sizeDelta0 < minSizeDelta0) {
            result0 = candidate
            minSizeDelta0 = sizeDelta0
          }
        }
      }
    }
    // If no size matched the ratio, the second pass drops the ratio rule and keeps only the fit
    // and the distance.
    if (result0 != null) {
      return result0
    }
    var result: Camera.Size? = null
    var minSizeDelta = Double.MAX_VALUE
    for (candidate in size) {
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
   * This does the same selection for Camera2 sizes.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  fun chooseSize(size: Array<android.util.Size>?, width: Int, height: Int): android.util.Size? {
    val sizeAspectRatioDelta = 0.1
    if (size == null) {
      return null
    }
    val targetRatio = width.toDouble() / height
    var result0: android.util.Size? = null
    var minSizeDelta0 = Double.MAX_VALUE
    for (j in size.indices) {
      val sh = size[j].height
      val sw = size[j].width
      if (sh <= width && sw <= height) {
        val sizeAspectRatio = sh.toDouble() / sw
        val sizeAspectRatioDelta0 = Math.abs(sizeAspectRatio - targetRatio)
        if (sizeAspectRatioDelta0 > sizeAspectRatioDelta) {
          // ignore aspects ratios other than that of display
        } else {
          val sizeDelta0 = Math.abs(sw - height).toDouble()
          if (sizeDelta0 < minSizeDelta0) {
            result0 = size[j]
            minSizeDelta0 = sizeDelta0
          }
        }
      }
    }
    if (result0 != null) {
      return result0
    }
    var result: android.util.Size? = null
    var minSizeDelta = Double.MAX_VALUE
    for (i in size.indices) {
      val sh = size[i].height
      val sw = size[i].width
      if (sh <= width && sw <= height) {
        val sizeDelta = Math.abs(sw - height).toDouble()
        if (sizeDelta < minSizeDelta) {
          result = size[i]
          minSizeDelta = sizeDelta
        }
      }
    }
    return result
  }
}
