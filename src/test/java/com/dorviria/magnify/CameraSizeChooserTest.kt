/*
 * Checks CameraSizeChooser.chooseSize through both overloads, a list of Camera.Size and an array
 * of android.util.Size, with the same inputs and a portrait 1080x1920 view. The cases cover a size
 * of the view's ratio, a fallback that drops the ratio, and no fitting size or no list at all.
 */
package com.dorviria.magnify

import android.hardware.Camera
import android.util.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CameraSizeChooserTest {
  /**
   * Camera.Size is an inner class, so building one needs a Camera instance.
   */
  private val camera = Camera.open()

  private fun cameraSizes(vararg sizes: Size): List<Camera.Size> = sizes.map {
    // The constructor takes the enclosing Camera first and is reached by reflection.
    ReflectionHelpers.callConstructor(Camera.Size::class.java, ClassParameter.from(Camera::class.java, camera),
        ClassParameter.from(Int::class.java, it.width), ClassParameter.from(Int::class.java, it.height))
  }

  /** Both overloads give the same answer for the same landscape sizes on a 1080x1920 portrait view. */
  private fun assertChosen(expected: Size?, vararg sizes: Size) {
    assertEquals(expected, CameraSizeChooser.chooseSize(sizes as Array<Size>, 1080, 1920))
    val chosen = CameraSizeChooser.chooseSize(cameraSizes(*sizes), 1080, 1920)
    // Converted to android.util.Size so both answers compare against one expectation.
    assertEquals(expected, chosen?.let { Size(it.width, it.height) })
  }

  @Test
  fun ratioPassKeepsTheClosestSizeOfTheViewsRatio() {
    // 1024x768 is closer to the view's height but 4:3; 2560x1440 does not fit.
    assertChosen(Size(960, 540), Size(1024, 768), Size(640, 360), Size(960, 540), Size(2560, 1440))
  }

  /**
   * Neither 640x480 nor 1024x768 has the view's 16:9 ratio, and 2560x1440 has it but does not fit,
   * so the larger fitting size is taken.
   */
  @Test
  fun fallbackPassDropsTheRatioRuleButKeepsTheFit() {
    // No size of the view's ratio fits.
    assertChosen(Size(1024, 768), Size(640, 480), Size(1024, 768), Size(2560, 1440))
  }

  @Test
  fun noFittingSizeOrNoListGivesNull() {
    // The only size does not fit, so both overloads give null.
    assertChosen(null, Size(2560, 1440))
    // The casts pick which overload receives the null.
    assertNull(CameraSizeChooser.chooseSize(null as List<Camera.Size>?, 1920, 1080))
    assertNull(CameraSizeChooser.chooseSize(null as Array<Size>?, 1920, 1080))
  }
}
