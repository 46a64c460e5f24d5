/*
 * Robolectric tests for CameraFragment, run inside MainActivity against a ShadowCamera. start
 * registers one camera, configures the parameters the fragment's own open will read, and then,
 * because Robolectric gives a TextureView no surface, plants a SurfaceTexture in the view and
 * calls its listener by hand. Tests reach private fields such as camera and scaleDetector by
 * reflection. The three top-level assertion helpers are shared with MagnifyFragmentTest, so both
 * fragments are held to the same pause, save and leave behaviour.
 */
package com.dorviria.magnify

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** Pause shows the frozen frame and enables save instead of torch and negative; unpause undoes it. */
fun assertPauseShown(root: View, paused: Boolean) {
  assertEquals(if (paused) View.VISIBLE else View.INVISIBLE, root.findViewById<View>(R.id.paused_imageview).visibility)
  assertEquals(paused, root.findViewById<View>(R.id.save_button).isEnabled)
  assertEquals(!paused, root.findViewById<View>(R.id.torch_button).isEnabled)
  assertEquals(!paused, root.findViewById<View>(R.id.negative_button).isEnabled)
}

/**
 * Save was tapped with the write permission held. The screen is left before the save task runs:
 * the frame was taken at the tap. The JPEG is written to Pictures/Magnify and opened in a viewer.
 */
fun assertFrameSavedAfterLeaving(controller: ActivityController<MainActivity>, fragment: Fragment, tasks: List<Runnable>) {
  // Removing the fragment before the captured task runs shows that the background write needs
  // nothing from the view.
  controller.get().supportFragmentManager.beginTransaction().remove(fragment).commitNow()
  // single fails unless exactly one save was queued, so repeated taps could not start a second
  // one.
  tasks.single().run()
  // Runs onPostExecute, posted back to the main looper; CompletingScanShadow then calls the scan
  // callback at once, which starts the viewer.
  shadowOf(Looper.getMainLooper()).idle()

  val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Magnify")
  // Exactly one file must exist in the folder.
  val saved = folder.listFiles()!!.single()
  // IMG_ followed by the eight-digit date and six-digit time that the task formats.
  assertTrue(saved.name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))
  assertTrue(saved.length() > 0)
  // The scan shadow reports the file URI as the scanned URI, so the viewer's data must equal it.
  assertEquals(Uri.fromFile(saved), shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data)
}

/**
 * On a paused screen with the torch off: coming back to it keeps the frozen frame and save, and
 * unpausing undoes it. Then, with the torch on, leaving within five seconds of a pause (for
 * Camera2, before the camera opened at the resume reports in) cancels the torch-off.
 */
fun assertPauseOutlivesResumeAndLeaving(controller: ActivityController<MainActivity>, fragment: Fragment) {
  // The pause flag is untouched by the lifecycle, so the frozen frame and save survive; in
  // CameraFragment the reopen also keeps save enabled because setupControls skips disabling it
  // while paused.
  controller.pause().resume()
  assertPauseShown(fragment.requireView(), true)

  fragment.requireView().findViewById<View>(R.id.pause_button).performClick()
  assertPauseShown(fragment.requireView(), false)

  // Torch on, then a pause schedules the five-second torch-off.
  fragment.requireView().findViewById<View>(R.id.torch_button).performClick()
  fragment.requireView().findViewById<View>(R.id.pause_button).performClick()
  // Removal destroys the view, and onDestroyView drops the pending torch-off.
  controller.get().supportFragmentManager.beginTransaction().remove(fragment).commitNow()
  // Nothing is asserted: in CameraFragment a torch-off still pending would call requireView on the
  // removed view here and throw.
  shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
}

/**
 * CompletingScanShadow, declared beside MagnifyFragmentTest, makes the media scan finish
 * synchronously.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompletingScanShadow::class])
class CameraFragmentTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var fragment: CameraFragment

  /** Starts MainActivity with CAMERA granted on a camera set up by [configure], and hands the preview its surface. */
  private fun start(facing: Int = Camera.CameraInfo.CAMERA_FACING_BACK, configure: (Camera.Parameters) -> Unit = {}) {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // Camera id 0 is the only camera, so facing decides whether openCamera finds a back camera.
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { this.facing = facing })
    // Opening and releasing once lets configure edit the parameters that the fragment's own open
    // reads later.
    val camera = Camera.open(0)
    camera.parameters = camera.parameters.apply(configure)
    camera.release()
    // setup drives the activity to resumed; the fragment's onResume finds no surface yet.
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // MainActivity places CameraFragment in the content container.
    fragment = controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as CameraFragment
    val preview = view<TextureView>(R.id.preview_textureview)
    val texture = SurfaceTexture(0)
    // As on a device, the view keeps its surface while the screen is paused.
    ReflectionHelpers.setField(preview, "mSurface", texture)
    // Calling the listener directly opens the camera as a real surface arriving would.
    preview.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, preview.width, preview.height)
  }


  /**
   * Offers torch, the negative effect and zoom up to 8, so the fragment starts at level 3 * 8 / 4
   * = 6.
   */
  private fun withFeatures(parameters: Camera.Parameters) {
    shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH)
    parameters.set("effect-values", "none,negative")
    parameters.set("zoom-supported", "true")
    parameters.set("max-zoom", "8")
  }

  private fun <T : View> view(id: Int): T = fragment.requireView().findViewById(id)

  /**
   * Read afresh on each call, since every reopen puts a new Camera in the field.
   */
  private fun camera(): Camera = ReflectionHelpers.getField(fragment, "camera")

  @Test
  fun previewOpensTheBackCameraWithTheChosenSizeAndClosesWithTheSurface() {
    start { shadowOf(it).addSupportedPreviewSize(400, 300) }

    val preview = view<TextureView>(R.id.preview_textureview)
    // The expectation reuses the chooser, so this checks that the chosen size is applied, not how
    // it is chosen.
    val expected = CameraSizeChooser.chooseSize(camera().parameters.supportedPreviewSizes, preview.width, preview.height)!!
    assertEquals(expected, camera().parameters.previewSize)
    assertTrue(shadowOf(camera()).isPreviewing)
    assertEquals(90, shadowOf(camera()).displayOrientation)

    // Kept because closeCamera clears the field.
    val camera = camera()
    fragment.onSurfaceTextureDestroyed(SurfaceTexture(0))
    assertFalse(shadowOf(camera).isPreviewing)
    assertTrue(shadowOf(camera).isReleased)
  }

  @Test
  fun noBackCameraToastsCameraError() {
    start(Camera.CameraInfo.CAMERA_FACING_FRONT)

    // With only a front camera, openCamera throws and the fragment shows this toast.
    assertEquals(app.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun pinchZoomStepsWithinTheRange() {
    start(configure = ::withFeatures)
    val detector: ScaleGestureDetector = ReflectionHelpers.getField(fragment, "scaleDetector")
    assertEquals(6, camera().parameters.zoom)

    shadowOf(detector).setScaleFactor(1.5f)
    // 6 to 7 to 8, then held at maxZoom.
    repeat(3) { shadowOf(detector).listener.onScale(detector) }
    assertEquals(8, camera().parameters.zoom)
    shadowOf(detector).setScaleFactor(0.5f)
    // Ten steps down from 8 stop at 0.
    repeat(10) { shadowOf(detector).listener.onScale(detector) }
    assertEquals(0, camera().parameters.zoom)
  }

  @Test
  fun torchAndNegativeToggleTheCameraAndResumeSwitchesThemOff() {
    start(configure = ::withFeatures)

    view<View>(R.id.torch_button).performClick()
    view<View>(R.id.negative_button).performClick()
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().parameters.flashMode)
    assertEquals(Camera.Parameters.EFFECT_NEGATIVE, camera().parameters.colorEffect)

    // Pausing releases the camera; resuming opens it again on the same surface.
    val camera = camera()
    controller.pause()
    assertTrue(shadowOf(camera).isReleased)
    controller.resume()
    // Resume flips both flags off while the camera is closed, and the reopen writes them to the
    // new camera.
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().parameters.flashMode)
    assertEquals(Camera.Parameters.EFFECT_NONE, camera().parameters.colorEffect)
  }

  @Test
  fun torchAndNegativeAreHiddenWithoutTheFeature() {
    // Without the configure step neither feature is listed, so both buttons are removed from the
    // layout.
    start()

    assertEquals(View.GONE, view<View>(R.id.torch_button).visibility)
    assertEquals(View.GONE, view<View>(R.id.negative_button).visibility)
  }

  @Test
  fun pauseFreezesTheFrameAndSwitchesTheTorchOffAfterFiveSeconds() {
    start(configure = ::withFeatures)
    view<View>(R.id.torch_button).performClick()

    view<View>(R.id.pause_button).performClick()
    assertPauseShown(fragment.requireView(), true)
    // Five seconds of looper time run the delayed torch-off.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().parameters.flashMode)

    assertPauseOutlivesResumeAndLeaving(controller, fragment)
  }

  @Test
  fun saveAsksForStorageAndToastsOnDenial() {
    start()
    // Pausing enables save; the write permission is not granted in this test.
    view<View>(R.id.pause_button).performClick()

    view<View>(R.id.save_button).performClick()
    val request = shadowOf(controller.get()).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
    // The activity-level request code passed back through the activity routes the answer to the
    // fragment that asked.
    controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals(app.getString(R.string.external_write_permission), ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun saveWritesTheFrozenFrameAsJpeg() {
    // Granted beforehand, so save starts the task without a request.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val tasks = mutableListOf<Runnable>()
    // The task's runnable is captured instead of run, letting the helper leave the screen first.
    ShadowPausedAsyncTask.overrideExecutor { tasks.add(it) }
    start()
    view<View>(R.id.pause_button).performClick()

    view<View>(R.id.save_button).performClick()
    assertFrameSavedAfterLeaving(controller, fragment, tasks)
    // No toast at all: neither a camera error nor a save error.
    assertNull(ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun popupMenuOpensStoreAndPrivacyPolicy() {
    start()
    fun click(item: Int) {
      view<View>(R.id.popup_button).performClick()
      val popup = ShadowPopupMenu.getLatestPopupMenu()
      shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }
    // The next started activity's data, or the string null when nothing started.
    fun started() = shadowOf(app).nextStartedActivity?.data.toString()

    click(R.id.rate_app_button)
    assertEquals("market://details?id=com.dorviria.magnify", started())
    click(R.id.remove_ads_button)
    assertEquals("market://details?id=com.dorviria.magnifyadfree", started())
    click(R.id.privacy_policy_button)
    assertEquals("http://www.maker.example/magnify/privacypolicy.html", started())

    // No store and no browser: the rate item does nothing, the privacy policy toasts.
    shadowOf(app).checkActivities(true)
    click(R.id.rate_app_button)
    // Nothing was started for the rate item.
    assertEquals("null", started())
    click(R.id.privacy_policy_button)
    assertEquals("Error: No browser found.", ShadowToast.getTextOfLatestToast())

    // A browser but no store: the web link.
    val browser = ComponentName("org.example.browser", "Browser")
    // An activity for VIEW with http data acts as the browser.
    shadowOf(app.packageManager).addActivityIfNotPresent(browser)
    shadowOf(app.packageManager).addIntentFilterForActivity(browser,
        IntentFilter("android.intent.action.VIEW").apply { addCategory("android.intent.category.DEFAULT"); addDataScheme("http") })
    click(R.id.rate_app_button)
    // With a browser but no store app, the rate item opens the store's web page.
    assertEquals("http://play.google.com/store/apps/details?id=com.dorviria.magnify", started())
  }

  @Test
  fun bannerAdLoadsItsUnitAndIsDestroyedOnPause() {
    start()
    val adUnit = "setAdUnitId " + app.getString(R.string.mopub_ad_unit_id)
    // The ad view logs each call under this tag, so the calls can be read back in order.
    assertEquals(listOf(adUnit, "loadAd"), ShadowLog.getLogsForTag("MoPubView").map { it.msg })

    controller.pause()
    // onPause destroys the ad view.
    assertEquals("destroy", ShadowLog.getLogsForTag("MoPubView").last().msg)
  }
}
