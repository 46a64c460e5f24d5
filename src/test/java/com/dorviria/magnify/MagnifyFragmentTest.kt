/*
 * Runs the CameraFragmentTest scenarios against MagnifyFragment, which works on Camera2. start
 * builds one camera's characteristics in the shadow CameraManager, swaps MagnifyFragment into the
 * activity in place of CameraFragment, plants a surface, and idles the main looper so the device
 * and session callbacks arrive. Three shadows make this observable: one gives session callbacks
 * the caller's looper when no handler is passed, one records the last repeating request so tests
 * can read what was sent to the camera, and one completes media scans at once. The top-level
 * helpers from CameraFragmentTest check pause, save and leaving for both fragments.
 */
package com.dorviria.magnify

import android.Manifest
import android.content.pm.PackageManager
import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraDeviceImpl
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.TextureView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** As Android does, a null handler delivers the session's callbacks on the calling thread's looper. */
@Implements(CameraDeviceImpl::class, isInAndroidSdk = false)
class LooperSessionShadow : ShadowCameraDeviceImpl() {
  /**
   * Only the null case changes; a handler that is passed goes through as given.
   */
  @Implementation
  public override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) =
      super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper()!!))
}

/** Records the last repeating request. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class RecordingSessionShadow : ShadowCameraCaptureSessionImpl() {
  /**
   * Static so tests can read it without a shadow reference; each new repeating request overwrites
   * it.
   */
  companion object { var lastRequest: CaptureRequest? = null }

  @Implementation
  public override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
    lastRequest = request
    return super.setRepeatingRequest(request, callback, handler)
  }
}

/** Completes each scan at once with the file's URI. */
@Implements(MediaScannerConnection::class)
class CompletingScanShadow {
  companion object {
    /**
     * JvmStatic because the shadowed scanFile is static; the callback runs before scanFile
     * returns, once per path, with a file URI.
     */
    @JvmStatic @Implementation
    fun scanFile(context: Context, paths: Array<String>, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) =
        paths.forEach { callback?.onScanCompleted(it, Uri.fromFile(File(it))) }
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LooperSessionShadow::class, RecordingSessionShadow::class, CompletingScanShadow::class])
class MagnifyFragmentTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var fragment: MagnifyFragment

  /** Places MagnifyFragment as showCameraPreview does, on a camera with [facing], and hands it the preview's surface. */
  private fun start(facing: Int = CameraCharacteristics.LENS_FACING_BACK, features: Boolean = true) {
    // Max digital zoom 4 and a 4000x3000 active array fix the crop rectangles asserted below; the
    // single 320x240 output size leaves one preview size to choose.
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    with(shadowOf(characteristics)) {
      set(CameraCharacteristics.LENS_FACING, facing)
      set(CameraCharacteristics.FLASH_INFO_AVAILABLE, features)
      set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, if (features) intArrayOf(0, CameraCharacteristics.CONTROL_EFFECT_MODE_NEGATIVE) else intArrayOf(0))
      set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
          org.robolectric.shadows.StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(320, 240)).build())
      set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
      set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
      set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, intArrayOf(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON))
      set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
    }
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    fragment = MagnifyFragment()
    // MainActivity starts with CameraFragment; commitNow replaces it before start goes on.
    controller.get().supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
    // Runs the callbacks posted to the main looper once the fragment asks for the camera.
    shadowOf(Looper.getMainLooper()).idle()
    val preview = view<TextureView>(R.id.preview_textureview)
    val texture = SurfaceTexture(0)
    // As on a device, the view keeps its surface while the screen is paused.
    ReflectionHelpers.setField(preview, "mSurface", texture)
    preview.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, preview.width, preview.height)
    // Runs the device and session callbacks, so a repeating request exists when start returns.
    shadowOf(Looper.getMainLooper()).idle()
  }


  private fun device(): CameraDevice? = ReflectionHelpers.getField(fragment, "cameraDevice")

  /**
   * The shadow keeps its closed state in a private field.
   */
  private fun closed(device: CameraDevice?): Boolean = ReflectionHelpers.getField(Shadow.extract<Any>(device), "closed")

  private fun <T : View> view(id: Int): T = fragment.requireView().findViewById(id)!!

  /**
   * Throws if no repeating request has been sent yet.
   */
  private fun <T> requested(key: CaptureRequest.Key<T>): T? = RecordingSessionShadow.lastRequest!!.get(key)

  @Test
  fun previewSendsTheRepeatingRequest() {
    start()

    assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, requested(CaptureRequest.CONTROL_AF_MODE))
    assertEquals(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON, requested(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE))
    // Level 30 of 40.
    assertEquals(Rect(1140, 868, 2860, 2132), requested(CaptureRequest.SCALER_CROP_REGION))
    // Torch off and no effect are the starting state.
    assertEquals(CaptureRequest.FLASH_MODE_OFF, requested(CaptureRequest.FLASH_MODE))
    assertEquals(CaptureRequest.CONTROL_EFFECT_MODE_OFF, requested(CaptureRequest.CONTROL_EFFECT_MODE))
  }

  @Test
  fun noBackCameraToastsCameraError() {
    start(CameraCharacteristics.LENS_FACING_FRONT)

    assertEquals(app.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun pinchZoomStepsWithinTheRange() {
    start()
    val detector: ScaleGestureDetector = ReflectionHelpers.getField(fragment, "scaleDetector")

    shadowOf(detector).setScaleFactor(1.5f)
    repeat(15) { shadowOf(detector).listener.onScale(detector) }
    // Fifteen steps up from 30 stop at 40, the top level; the 880x680 crop is centred: (4000 -
    // 880) / 2 = 1560 and (3000 - 680) / 2 = 1160.
    assertEquals(Rect(1560, 1160, 2440, 1840), requested(CaptureRequest.SCALER_CROP_REGION))
    shadowOf(detector).setScaleFactor(0.5f)
    repeat(45) { shadowOf(detector).listener.onScale(detector) }
    // Forty-five steps down reach level 0, the whole active array.
    assertEquals(Rect(0, 0, 4000, 3000), requested(CaptureRequest.SCALER_CROP_REGION))
  }

  @Test
  fun torchAndNegativeToggleTheRequestAndResumeSwitchesThemOff() {
    start()

    view<View>(R.id.torch_button).performClick()
    view<View>(R.id.negative_button).performClick()
    assertEquals(CaptureRequest.FLASH_MODE_TORCH, requested(CaptureRequest.FLASH_MODE))
    assertEquals(CaptureRequest.CONTROL_EFFECT_MODE_NEGATIVE, requested(CaptureRequest.CONTROL_EFFECT_MODE))

    // Pausing closes the camera; resuming opens it again on the same surface.
    val device = device()
    controller.pause()
    assertTrue(closed(device))
    controller.resume()
    shadowOf(Looper.getMainLooper()).idle()
    // Resume turns both off before the camera reopens, and the reopened session's request carries
    // that.
    assertEquals(CaptureRequest.FLASH_MODE_OFF, requested(CaptureRequest.FLASH_MODE))
    assertEquals(CaptureRequest.CONTROL_EFFECT_MODE_OFF, requested(CaptureRequest.CONTROL_EFFECT_MODE))

    // A disconnect gives the device up too.
    val reopened = device()
    shadowOf(app.getSystemService(CameraManager::class.java)).triggerDisconnect()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(closed(reopened))
  }

  @Test
  fun torchAndNegativeAreHiddenWithoutTheFeature() {
    // No flash and only effect 0 are offered.
    start(features = false)

    assertEquals(View.GONE, view<View>(R.id.torch_button).visibility)
    assertEquals(View.GONE, view<View>(R.id.negative_button).visibility)
  }

  @Test
  fun pauseFreezesTheFrameAndSwitchesTheTorchOffAfterFiveSeconds() {
    start()
    view<View>(R.id.torch_button).performClick()

    view<View>(R.id.pause_button).performClick()
    assertPauseShown(fragment.requireView(), true)
    // Five seconds of looper time run the delayed torch-off.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertEquals(CaptureRequest.FLASH_MODE_OFF, requested(CaptureRequest.FLASH_MODE))

    assertPauseOutlivesResumeAndLeaving(controller, fragment)
  }

  @Test
  fun saveAsksForStorageThenWritesTheFrozenFrame() {
    val tasks = mutableListOf<Runnable>()
    // Captures the save task's runnable instead of running it.
    ShadowPausedAsyncTask.overrideExecutor { tasks.add(it) }
    start()
    view<View>(R.id.pause_button).performClick()

    fun answerSave(answer: Int) {
      view<View>(R.id.save_button).performClick()
      val request = shadowOf(controller.get()).lastRequestedPermission
      assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
      // Only a grant is recorded with the app, so a later permission check agrees with the answer.
      if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*request.requestedPermissions)
      // Android ends the pending request before it delivers the answer.
      ReflectionHelpers.setField(controller.get(), "mHasCurrentPermissionsRequest", false)
      controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
    }
    answerSave(PackageManager.PERMISSION_DENIED)
    assertEquals(app.getString(R.string.external_write_permission), ShadowToast.getTextOfLatestToast())

    // Two pause taps return to a paused screen, where save is enabled again after the denied
    // attempt.
    repeat(2) { view<View>(R.id.pause_button).performClick() }
    answerSave(PackageManager.PERMISSION_GRANTED)
    assertFrameSavedAfterLeaving(controller, fragment, tasks)
  }

  @Test
  fun popupMenuItemsOpenStoreAndPrivacyPolicy() {
    start()
    // Each item must start an activity whose data is the expected link.
    for ((item, link) in listOf(R.id.rate_app_button to "market://details?id=com.dorviria.magnify",
        R.id.remove_ads_button to "market://details?id=com.dorviria.magnifyadfree",
        R.id.privacy_policy_button to "http://www.maker.example/magnify/privacypolicy.html")) {
      view<View>(R.id.popup_button).performClick()
      val popup = ShadowPopupMenu.getLatestPopupMenu()
      shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
      assertEquals(link, shadowOf(app).nextStartedActivity.data.toString())
    }
  }

  @Test
  fun bannerAdLoadsItsUnitAndIsDestroyedOnPause() {
    start()
    val calls = ShadowLog.getLogsForTag("MoPubView").map { it.msg }
    // The first pair is CameraFragment's, which MainActivity placed before MagnifyFragment replaced it.
    assertEquals(listOf("setAdUnitId " + app.getString(R.string.mopub_ad_unit_id), "loadAd"), calls.takeLast(2))

    controller.pause()
    assertEquals("destroy", ShadowLog.getLogsForTag("MoPubView").last().msg)
  }
}
