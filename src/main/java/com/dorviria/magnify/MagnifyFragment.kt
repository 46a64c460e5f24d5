/*
 * Shows the first back-facing camera's preview magnified by cropping the sensor, with pinch zoom,
 * a torch, a negative-colour effect, a freeze-frame pause and saving of the frozen frame as a
 * JPEG. Control runs from the preview TextureView's surface callback to openCamera, which reads
 * the camera's characteristics, sizes the buffer, opens the device and wires the controls. The
 * open callback then configures a one-surface session, and when that session is ready the
 * repeating request starts. zoomLevel, torchOn and negativeOn are the shared state: every control
 * change stores its value and calls buildRepeatingRequest, which rebuilds the whole request from
 * them. onPause closes the camera and onResume opens it again. Saving reads the frozen frame on
 * the UI thread, writes it on a background thread, then indexes and opens it.
 */
package com.dorviria.magnify

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.util.Size
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.Toast
import android.widget.ToggleButton
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class MagnifyFragment : Fragment(), TextureView.SurfaceTextureListener, View.OnTouchListener{
    private var cameraManager: CameraManager? = null
    /**
     * Both availability flags come from the chosen camera's characteristics in openCamera; a false
     * flag hides the matching button and keeps its key out of every request.
     */
    private var torchAvailable = false
    private var negativeAvailable = false
    /**
     * True while a frozen frame is shown; it decides which of the save, torch and negative buttons
     * are enabled, and it keeps its value when the camera is opened again.
     */
    private var paused = false
    /**
     * Desired torch and effect states; they reach the camera only through the next
     * buildRepeatingRequest, so a change made while no session exists takes effect once a session
     * is configured.
     */
    private var torchOn = false
    private var negativeOn = false

    private var cameraDevice: CameraDevice? = null
    /**
     * Id of the first back-facing camera found by openCamera.
     */
    private var cameraId: String? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Wraps the preview SurfaceTexture; it is the single output of the capture session and the
     * target of every request, and closeCamera releases it.
     */
    private var previewSurface: Surface? = null
    private var previewSize: Size? = null

    /**
     * Characteristics of the chosen camera, set before setupControls runs; computeCropRegion and
     * buildRepeatingRequest read it without a null check.
     */
    private var characteristics: CameraCharacteristics? = null

    /**
     * Created in setupControls, so pinches before the camera has been set up are consumed by
     * onTouch and do nothing.
     */
    private var scaleDetector: ScaleGestureDetector? = null

    /**
     * maxZoom is the camera's maximum digital zoom times ten, so 4 gives 40. zoomLevel moves in
     * whole steps between 1 and maxZoom, and computeCropRegion turns it into a crop. Both are 1
     * until setupControls runs.
     */
    private var maxZoom = 1f
    private var zoomLevel = 1f

    /**
     * Bound to the looper of the thread that constructs the fragment; it carries only the delayed
     * torch-off posted by togglePause.
     */
    private val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater?.inflate(R.layout.fragment_main, container, false)!!
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registering as the surface listener makes onSurfaceTextureAvailable the first step of
        // opening the camera; touches on the same view feed the pinch detector.
        view!!.findViewById<TextureView>(R.id.preview_textureview).surfaceTextureListener = this
        view.findViewById<TextureView>(R.id.preview_textureview)!!.setOnTouchListener(this)

        setupAds()
    }

    /**
     * Any exception from openCamera ends in the camera error toast and a log entry instead of a
     * crash. That includes a missing back camera and a characteristic that is null where it is
     * asserted.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        try {
            openCamera(surface)
        }
        catch (e: Exception) {
            Toast.makeText(context, getString(R.string.camera_error), Toast.LENGTH_LONG).show()
            Timber.e(e)
        }
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself; the camera is closed
     * first so it no longer targets that texture.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        closeCamera()
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    /**
     * Every touch is consumed and only pinch gestures have an effect.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        scaleDetector?.onTouchEvent(event)
        return true
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        // Turning torch and effect off here means the reopened camera starts with both off and
        // both buttons unchecked. With no session open, these calls only flip the flags and the
        // buttons.
        if (torchOn) toggleTorch()
        if (negativeOn) toggleNegative()
        // The camera that onPause closed opens again on the preview's surface, which outlives the
        // pause.
        val preview = requireView().findViewById<TextureView>(R.id.preview_textureview)
        if (preview.isAvailable) onSurfaceTextureAvailable(preview.surfaceTexture, preview.width, preview.height)

        super.onResume()
    }

    override fun onPause() {
        try {
            // The ad view is destroyed on each pause, and any failure doing so is ignored; the
            // camera is closed either way.
            requireView().findViewById<MyMoPubView>(R.id.myMoPubView)!!.destroy()
        }
        catch (e: Exception) {

        }
        closeCamera()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the storage request from startSave is handled. A denial shows a toast; a grant runs
        // startSave again, which this time finds the permission granted.
        if (requestCode == Defaults.storagePermissionRequestCode) {
            if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                Toast.makeText(context, getString(R.string.external_write_permission), Toast.LENGTH_LONG).show()
            } else {
                startSave()
            }
        }
    }

    /**
     * Ad setup errors are logged and swallowed, so a failing ad view does not stop the view from
     * being set up.
     */
    private fun setupAds() {
        try {
            requireView().findViewById<MyMoPubView>(R.id.myMoPubView)!!.setAdUnitId(getString(R.string.mopub_ad_unit_id))
            requireView().findViewById<MyMoPubView>(R.id.myMoPubView)!!.loadAd()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun openCamera(texture: SurfaceTexture) {
        cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        var cc: CameraCharacteristics? = null
        // The loop stops at the first back-facing camera, so cc then holds that camera's
        // characteristics.
        for (id in cameraManager!!.cameraIdList) {
            cc = cameraManager!!.getCameraCharacteristics(id)
            if (cc!!.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                cameraId = id
                break
            }
        }
        // The thrown exception is caught in onSurfaceTextureAvailable, which shows the camera
        // error.
        if (cameraId == null)
            throw CameraAccessException(CameraAccessException.CAMERA_ERROR, getString(R.string.camera_error))

        characteristics = cc!!

        // Both keys are asserted non-null, so a camera reporting neither fails the open through
        // the caller's catch.
        torchAvailable = characteristics!!.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)!!
        negativeAvailable = characteristics!!.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS)!!.contains(CameraCharacteristics.CONTROL_EFFECT_MODE_NEGATIVE)

        // Candidate buffer sizes are the ones the camera can stream to a SurfaceTexture;
        // CameraSizeChooser picks one for the view's current width and height.
        val outputSizes = characteristics!!.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!.getOutputSizes(SurfaceTexture::class.java)
        val preview = requireView().findViewById<TextureView>(R.id.preview_textureview)

        previewSize = CameraSizeChooser.chooseSize(outputSizes, preview.width, preview.height)
        // With no suitable size, the camera is not opened, the controls are not wired, and no
        // error is shown.
        if (previewSize != null) {
            // The buffer size is set before the Surface is made and the session created, so camera
            // frames arrive at the chosen preview size.
            texture.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
            previewSurface = Surface(texture)

            // Callbacks run on the current thread's looper because the handler is null; the device
            // becomes usable only in onOpened, which continues with configurePreviewSession.
            cameraManager!!.openCamera(cameraId!!,
                    object : CameraDevice.StateCallback() {
                        override fun onOpened(cameraDevice: CameraDevice) {
                            // A camera that opens after the screen paused or left is given up.
                            if (!isResumed) { cameraDevice.close(); return }
                            this@MagnifyFragment.cameraDevice = cameraDevice
                            configurePreviewSession()
                        }

                        override fun onDisconnected(cameraDevice: CameraDevice) {
                            // Given up here; the next resume opens the camera again.
                            cameraDevice.close()
                            closeCamera()
                        }

                        override fun onError(cameraDevice: CameraDevice, error: Int) {
                            Toast.makeText(context, getString(R.string.camera_error), Toast.LENGTH_LONG).show()
                        }
                    }, null)

            // Controls are wired right after the open is requested, not when it completes. They
            // need only characteristics, and buildRepeatingRequest skips any request sent before
            // the session exists.
            setupControls()
        }
    }

    private fun closeCamera() {
        try {
            // This can run more than once, from onPause and from surface destruction. Nulling
            // device and session makes buildRepeatingRequest return early until a new session is
            // configured.
            if (cameraDevice != null) {
                cameraDevice!!.close()
            }
            cameraDevice = null
            captureSession = null
            previewSurface?.release()
        }
        catch (e: Exception) {
            Timber.w(e)
        }
    }

    private fun setupControls() {
        // Save starts disabled. Only pausing enables it, because only a frozen frame is saved. A
        // camera opened again while paused leaves it as it is.
        if (!paused) disableView(requireView().findViewById<ImageButton>(R.id.save_button))
        requireView().findViewById<ImageButton>(R.id.save_button)!!.setOnClickListener(object: View.OnClickListener {
            public override fun onClick(v : View?) {
                startSave()
            }
        })
        requireView().findViewById<ToggleButton>(R.id.pause_button)!!.setOnClickListener(object: View.OnClickListener {
            public override fun onClick(v : View?) {
                togglePause()
            }
        })

        // A camera without a flash unit gets no torch button; the negative button below follows
        // the same rule for the effect.
        if(torchAvailable) {
            requireView().findViewById<ToggleButton>(R.id.torch_button)!!.setOnClickListener(object : View.OnClickListener {
                public override fun onClick(v: View?) {
                    toggleTorch()
                }
            })
        } else {
            requireView().findViewById<ToggleButton>(R.id.torch_button).visibility = View.GONE
        }

        if(negativeAvailable) {
            requireView().findViewById<ToggleButton>(R.id.negative_button)!!.setOnClickListener(object : View.OnClickListener {
                public override fun onClick(v: View?) {
                    toggleNegative()
                }
            })
        } else {
            requireView().findViewById<ToggleButton>(R.id.negative_button).visibility = View.GONE
        }

        requireView().findViewById<ImageButton>(R.id.popup_button)!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val popupMenu = PopupMenu(context, requireView().findViewById<ImageButton>(R.id.popup_button))
                popupMenu.menuInflater.inflate(R.menu.popup, popupMenu.menu)
                popupMenu.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        when (item!!.itemId) {
                            R.id.rate_app_button -> {
                                // Opens the store page for this app's own package; the remove-ads
                                // item opens it for a fixed other package.
                                StoreLauncher.openStore(context, context.packageName)
                            }
                            R.id.remove_ads_button -> {
                                StoreLauncher.openStore(context, "com.dorviria.magnifyadfree")
                            }
                            R.id.privacy_policy_button -> {
                                // The page opens as a separate browser document that is kept out
                                // of this app's history; if no activity can handle it, a toast is
                                // shown instead.
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                                intent.data = Uri.parse("http://www.maker.example/magnify/privacypolicy.html")
                                try {
                                    this@MagnifyFragment.startActivity(intent)
                                } catch (e: Exception) {
                                    Toast.makeText(context, "Error: No browser found.", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                        // Every item click is reported as handled, including ids not matched
                        // above.
                        return true
                    }
                })

                popupMenu.show()
            }
        })

        // A camera whose maximum digital zoom is 4 gives maxZoom 40 and a starting zoomLevel of
        // 30. Both are reset each time the camera opens, so zoom is not kept across a pause.
        maxZoom = characteristics!!.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)!! * 10
        zoomLevel = (3 * maxZoom) / 4
        Timber.d("maxZoom: " + maxZoom + ", zoomLevel: " + zoomLevel)
        scaleDetector = ScaleGestureDetector(context, object: ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector) : Boolean {
                // Each scale event moves one unit, whatever the gesture's magnitude, and the level
                // stays within 1 and maxZoom.
                if (detector.scaleFactor > 1 && zoomLevel < maxZoom)
                    zoomLevel = Math.min(zoomLevel + 1, maxZoom)
                else if (detector.scaleFactor < 1 && zoomLevel > 1)
                    zoomLevel = Math.max(zoomLevel - 1, 1f)

                // A new repeating request is sent on each scale event, even when the level is
                // already at a limit and did not change.
                buildRepeatingRequest(zoomLevel, torchOn, negativeOn)
                return true
            }
        })
    }

    private fun configurePreviewSession() {
        val previewTextureView = requireView().findViewById<TextureView>(R.id.preview_textureview)
        val viewWidth = previewTextureView.width
        val viewHeight = previewTextureView.height
        Timber.d("TextureView size: " + viewWidth + "x" + viewHeight + ", aspect ratio: " + (viewWidth.toFloat()/viewHeight.toFloat()))
        val previewHeight = previewSize!!.height
        val previewWidth = previewSize!!.width
        Timber.d("Preview size: " + previewHeight + "x" + previewWidth + ", aspect ratio: " + (previewHeight.toFloat()/previewWidth.toFloat()))
        val matrix = Matrix()
        // Width and height are crossed here: the view's height is divided by the preview width and
        // its width by the preview height. A 1080x1920 view with a 1280x720 preview gives
        // 1920/1280 = 1.5 on x and 1080/720 = 1.5 on y.
        matrix.setScale(viewHeight.toFloat()/previewWidth.toFloat(), viewWidth.toFloat()/previewHeight.toFloat())
        previewTextureView.setTransform(matrix)

        val pausedImageView = requireView().findViewById<ImageView>(R.id.paused_imageview)
        // The frozen-frame image view gets the same matrix as the live preview.
        pausedImageView.imageMatrix = matrix

        try {
            // The session has one output, the preview surface. When it is configured, the session
            // is stored and the repeating request starts from the current zoom, torch and effect
            // state.
            cameraDevice!!.createCaptureSession(listOf(previewSurface),
                    object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                            captureSession = cameraCaptureSession
                            buildRepeatingRequest(zoomLevel, torchOn, negativeOn)
                        }

                        override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {}
                    }, null)
        }
        catch (e: CameraAccessException) {
            Timber.d(e)
        }
    }

    /**
     * Builds a fresh preview request from the template on every call and replaces the session's
     * repeating request, so focus, stabilization, crop, torch and effect are restated each time.
     * Without a device or session it does nothing, and because callers store the flags first,
     * nothing is lost.
     */
    private fun buildRepeatingRequest(zoom: Float, torchOn: Boolean, negativeOn:Boolean) {
        try {
            if (cameraDevice == null || captureSession == null)
                return

            val requestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            // Continuous-picture focus is preferred and continuous-video is the fallback; with
            // neither, the template's own focus mode stays.
            if (characteristics!!.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)!!.contains(
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            }
            else if (characteristics!!.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)!!.contains(
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            }

            if (characteristics!!.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)!!.contains(
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)) {
                requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)
            }

            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, computeCropRegion(zoom))
            if(torchAvailable) {
                requestBuilder.set(CaptureRequest.FLASH_MODE,
                        if (torchOn) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
            }
            if(negativeAvailable) {
                requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE,
                        if (negativeOn) CaptureRequest.CONTROL_EFFECT_MODE_NEGATIVE else CaptureRequest.CONTROL_EFFECT_MODE_OFF)
            }

            requestBuilder.addTarget(previewSurface!!)
            // A new listener instance goes with each request, and setting a repeating request
            // replaces the one that was running.
            captureSession!!.setRepeatingRequest(requestBuilder.build(), CaptureListener(), null)
        }
        catch (e: CameraAccessException) {
            Timber.e(e)
        }
    }

    // Sensor crop for the zoom level, with the offsets rounded down to multiples of 4.
    private fun computeCropRegion(zoom: Float): Rect {
        val sensorRect = characteristics!!.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        // For a 4000x3000 active array and zoom 30: halfWidth is 133 and halfHeight is 100, so
        // centerX is 3867 and centerY is 2900. Integer division by 100 gives 38 and 29, and times
        // 30 that is left 1140 and top 870. These round to 1140 and 868, giving Rect(1140, 868,
        // 2860, 2132). At zoom 1 both offsets are 0 and the crop is the whole array.
        val halfWidth = (sensorRect!!.width() / zoom).toInt()
        val halfHeight = (sensorRect.height() / zoom).toInt()

        val centerX = sensorRect.width() - halfWidth
        val centerY = sensorRect.height() - halfHeight

        // centerX / 100 is integer division done before the multiply, so the offset grows in steps
        // of zoom.
        val left = (centerX / 100 * zoom).toInt()
        val top = (centerY / 100 * zoom).toInt()

        val roundedLeft = (left and 3.inv())
        val roundedTop = (top and 3.inv())

        // The right and bottom edges mirror the rounded offsets, so the crop stays centred in the
        // active array.
        return Rect(roundedLeft, roundedTop,
                sensorRect.width() - roundedLeft,
                sensorRect.height() - roundedTop)
    }

    private fun startSave() {
        // Disabling the button first stops repeated taps from starting a second save while one is
        // running or while the permission dialog is showing.
        disableView(requireView().findViewById<ImageButton>(R.id.save_button))

        // Without the storage permission, the save waits for onRequestPermissionsResult, which
        // calls this method again.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            SaveImageTask().execute()
        } else {
            requestPermissions(arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    Defaults.storagePermissionRequestCode)
        }
    }

    private fun togglePause() {
        paused = !paused
        requireView().findViewById<ToggleButton>(R.id.pause_button).isChecked = paused

        if(paused) {
            // TextureView.bitmap copies the frame currently shown. The camera keeps streaming
            // underneath, and only this copy is displayed and saved.
            requireView().findViewById<ImageView>(R.id.paused_imageview).setImageBitmap(requireView().findViewById<TextureView>(R.id.preview_textureview).bitmap)
            requireView().findViewById<ImageView>(R.id.paused_imageview).visibility = View.VISIBLE

            // While paused, save is enabled and torch and negative are disabled; unpausing
            // reverses all three.
            enableView(requireView().findViewById<ImageButton>(R.id.save_button))
            disableView(requireView().findViewById<ToggleButton>(R.id.torch_button))
            disableView(requireView().findViewById<ToggleButton>(R.id.negative_button))

            // If the torch is still on five seconds after pausing, it is switched off. Unpausing
            // within that time cancels this, and onDestroyView clears it as well.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    if (torchOn)
                        toggleTorch()
                }
            }, 5000)
        } else {
            requireView().findViewById<ImageView>(R.id.paused_imageview).setImageBitmap(null)
            requireView().findViewById<ImageView>(R.id.paused_imageview).visibility = View.INVISIBLE

            disableView(requireView().findViewById<ImageButton>(R.id.save_button))
            enableView(requireView().findViewById<ToggleButton>(R.id.torch_button))
            enableView(requireView().findViewById<ToggleButton>(R.id.negative_button))

            // Removing all callbacks and messages drops the pending torch-off, which is the only
            // thing this handler carries.
            handler.removeCallbacksAndMessages(null)
        }
    }

    private fun toggleTorch() {
        // Each toggle flips the flag, syncs the button's checked state and rebuilds the request.
        // The sync matters when onResume or the delayed handler calls it rather than a tap.
        torchOn = !torchOn
        requireView().findViewById<ToggleButton>(R.id.torch_button).isChecked = torchOn
        buildRepeatingRequest(zoomLevel, torchOn, negativeOn)
    }

    private fun toggleNegative() {
        negativeOn = !negativeOn
        requireView().findViewById<ToggleButton>(R.id.negative_button).isChecked = negativeOn
        buildRepeatingRequest(zoomLevel, torchOn, negativeOn)
    }

    /**
     * Disabled controls are shown at 20% opacity; enableView restores full opacity.
     */
    private fun disableView(view: View) {
        view.alpha = 0.2f
        view.isEnabled = false
    }

    private fun enableView(view: View) {
        view.alpha = 1.0f
        view.isEnabled = true
    }

    override fun onDestroyView() {
        // The delayed torch-off needs the view.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * AsyncTask runs onPreExecute and onPostExecute on the UI thread and saveBitmap in the
     * background; the two fields carry the bitmap and the file between those phases.
     */
    private inner class SaveImageTask: AsyncTask<Void, Void, Boolean>() {
        private var savedFile: File? = null
        private var bitmap: Bitmap? = null

        override fun onPreExecute() {
            // The bitmap is taken on the UI thread from the paused image view, that is, the frame
            // frozen by togglePause.
            val capturedImageView = requireView().findViewById<ImageView>(R.id.paused_imageview)
            capturedImageView.buildDrawingCache(true)
            // The copy is needed because the drawing cache is destroyed on the next line. If no
            // cache is built, bitmap stays null, the background save fails, and the error toast is
            // shown.
            bitmap = capturedImageView.getDrawingCache(true)?.copy(Bitmap.Config.ARGB_8888, false)
            capturedImageView.destroyDrawingCache()
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            return saveBitmap(*params)
        }

        override fun onPostExecute(result: Boolean ) {
            onSaveFinished(result)
        }

        private fun saveBitmap(vararg params: Void?): Boolean {
            var success = false
            var outputStream: FileOutputStream? = null
            try {
                // Files go to a folder named after the app inside the shared Pictures directory,
                // created on first save; if mkdirs fails, createNewFile throws and the save
                // reports failure.
                val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), App.instance.resources.getString(R.string.app_name))
                if (!folder.exists()) {
                    folder.mkdirs()
                }

                // Names have one-second resolution, so two saves in the same second write to the
                // same file and the second replaces the first.
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().time)
                val newImage = File(folder, "IMG_" + timeStamp + ".jpg")
                savedFile = newImage

                newImage.createNewFile()
                outputStream = FileOutputStream(newImage)

                // The image is written as a JPEG at quality 90. success is set only after compress
                // and flush return without throwing, and the stream is closed in finally either
                // way.
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                outputStream.flush()
                success = true
            }
            catch (e: Exception) {
                Timber.e(e)
            }
            finally {
                outputStream?.close()
            }

            return success
        }

        /**
         * Runs on the UI thread; the application context is used throughout, so the toast and the
         * viewer do not depend on the fragment still being attached.
         */
        private fun onSaveFinished(success: Boolean) {
            if (!success) {
                Toast.makeText(App.instance.applicationContext, App.instance.resources.getString(R.string.save_error), Toast.LENGTH_LONG).show()
            }
            else {
                // The scan adds the file to the media store; only when it completes is there a
                // content uri for the viewer intent.
                MediaScannerConnection.scanFile(App.instance.applicationContext,
                        arrayOf(savedFile!!.absolutePath), null,
                        object: MediaScannerConnection.OnScanCompletedListener {
                            override fun onScanCompleted(path: String?, uri: Uri?) {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.setDataAndType(uri, "image/jpeg")
                                // NEW_TASK is required to start an activity from the application
                                // context; the other two flags keep the viewer out of history and
                                // recents.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                App.instance.applicationContext.startActivity(intent)
                            }
                        })
            }
        }

    }
}
