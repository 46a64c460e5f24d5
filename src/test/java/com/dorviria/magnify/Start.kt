/*
 * It sets both preconditions before the activity is built, because MainActivity checks the
 * permission and reaches for the camera during setup. Then it hands the preview a surface by hand
 * and draws the decor view into a bitmap.
 */
package com.dorviria.magnify

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.view.TextureView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app in Robolectric (README: mvn -B test -Dtest=Start); not a test, it asserts nothing.
 * It does the host's and the user's part: the camera permission, one back camera, and the preview's
 * surface, then saves the screen as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
  @Test
  fun start() {
    // The permission is granted before setup, so the permission check at start passes instead of
    // leaving a request pending as in MainActivityTest.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    // ShadowCamera reports no cameras unless one is added; this registers id 0, facing back.
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val preview = activity.findViewById<TextureView>(R.id.preview_textureview)
    // Robolectric never creates a TextureView surface, so the listener that MainActivity installed
    // is called directly. The !! throws if setup installed none.
    preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), preview.width, preview.height)
    // This runs the main-thread work posted by the listener, such as fragment transactions, before
    // the screen is drawn.
    shadowOf(Looper.getMainLooper()).idle()

    val screen = activity.window.decorView
    // createBitmap throws if the decor view was never laid out, because its width or height would
    // be 0. NATIVE graphics mode makes draw produce real pixels.
    val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
    screen.draw(Canvas(bitmap))
    // The path is relative to the working directory, and the target folder must already exist.
    val file = File("target/magnify-screen.png")
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Magnify started: ${activity.supportFragmentManager.fragments}; screen saved to ${file.absolutePath}")
  }
}
