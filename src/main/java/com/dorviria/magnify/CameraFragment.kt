/*
 * Runs a camera magnifier on the Camera1 API. The preview's surface drives the camera: once the
 * TextureView has a surface, openCamera picks the first back camera, sets preview size and focus,
 * records which of zoom, torch and negative the device supports, starts the preview and wires the
 * controls. Losing the surface or pausing the fragment releases the camera, and resuming opens it
 * again on the surface that survived. Every control ends in setCameraParameters, which writes
 * zoom, flash and colour effect together from the shared fields. The pause button freezes a frame,
 * and saving hands that frame to an AsyncTask that writes a JPEG and opens it in a viewer.
 */
package com.dorviria.magnify

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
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

/**
 * The same magnifier screen as MagnifyFragment, on the Camera1 API: full-screen back-camera
 * preview with pinch zoom, a frozen frame on pause, torch and negative-effect toggles, and saving
 * of the frozen frame.
 */
@Suppress("DEPRECATION")
class CameraFragment : Fragment(), TextureView.SurfaceTextureListener, View.OnTouchListener {
    /**
     * Null whenever no camera is open: before the surface exists, after closeCamera, and after a
     * failed or abandoned open.
     */
    private var camera: Camera? = null
    /**
     * These three flags are recomputed on every open from the camera's parameters, and
     * setCameraParameters skips any feature whose flag is false.
     */
    private var zoomAvailable = false
    private var torchAvailable = false
    private var negativeAvailable = false
    /**
     * Not touched by the lifecycle, so a pause lasts across onPause and onResume, and
     * setupControls can tell a reopen during a pause from a fresh start.
     */
    private var paused = false
    /**
     * torchOn and negativeOn hold the user's choice even while the camera is closed; the next open
     * applies them.
     */
    private var torchOn = false
    private var negativeOn = false

    /**
     * Null until the first camera open creates it; onTouch calls it through ?. so touches before
     * that are ignored.
     */
    private var scaleDetector: ScaleGestureDetector? = null

    /** In the camera's zoom steps. Level 0 shows the whole picture. */
    private var maxZoom = 0
    /**
     * Reset to three quarters of maxZoom by every open that supports zoom, so pinch changes do not
     * carry over a pause and resume.
     */
    private var zoomLevel = 0

    /** It only holds the delayed torch-off from togglePause. */
    private val handler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The camera is opened only once the TextureView's surface exists.
        view.findViewById<TextureView>(R.id.preview_textureview).surfaceTextureListener = this
        view.findViewById<TextureView>(R.id.preview_textureview).setOnTouchListener(this)

        // Runs once per created view, not on resume.
        setupAds()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        try {
            // Anything thrown while opening, such as no back camera or a camera already in use,
            // ends here: the half-opened camera is released and a toast is shown.
            openCamera(surface)
        }
        catch (e: Exception) {
            closeCamera()
            Toast.makeText(context, getString(R.string.camera_error), Toast.LENGTH_LONG).show()
            Timber.e(e)
        }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        closeCamera()
        // Returning true lets the TextureView release the SurfaceTexture itself once the camera
        // has stopped drawing into it.
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        scaleDetector?.onTouchEvent(event)
        // All touches are consumed, because a view that declines the down event gets no further
        // events and the pinch detector would never see a full gesture.
        return true
    }

    override fun onResume() {
        // Torch and negative are both switched back off on every resume.
        if (torchOn) toggleTorch()
        // The camera is still closed from onPause here, so these toggles only flip the flags and
        // buttons while setCameraParameters returns early; the reopen below then writes them as
        // off.
        if (negativeOn) toggleNegative()
        // The camera that onPause released opens again on the preview's surface, which outlives
        // the pause.
        val preview = requireView().findViewById<TextureView>(R.id.preview_textureview)
        // When the surface does not exist yet, as on the first resume, isAvailable is false and
        // the listener set in onViewCreated opens the camera later instead.
        if (preview.isAvailable) onSurfaceTextureAvailable(preview.surfaceTexture, preview.width, preview.height)

        super.onResume()
    }

    override fun onPause() {
        try {
            // The ad view is destroyed on every pause. Failures are deliberately ignored.
            requireView().findViewById<MyMoPubView>(R.id.myMoPubView).destroy()
        }
        catch (e: Exception) {
        }
        // Releasing here frees the camera for other apps; the preview's surface stays, which
        // onResume relies on.
        closeCamera()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == Defaults.storagePermissionRequestCode) {
            // An empty result array, as a cancelled request gives, holds no denial and leads to
            // startSave, which checks the permission again before writing.
            if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                Toast.makeText(context, getString(R.string.external_write_permission), Toast.LENGTH_LONG).show()
            } else {
                startSave()
            }
        }
    }

    private fun setupAds() {
        try {
            requireView().findViewById<MyMoPubView>(R.id.myMoPubView).setAdUnitId(getString(R.string.mopub_ad_unit_id))
            requireView().findViewById<MyMoPubView>(R.id.myMoPubView).loadAd()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun openCamera(texture: SurfaceTexture) {
        // The first back-facing camera wins.
        val info = Camera.CameraInfo()
        // getCameraInfo fills the one shared info object for each id in turn; an empty camera list
        // or no back camera throws, which onSurfaceTextureAvailable turns into the error toast.
        val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull { id ->
            Camera.getCameraInfo(id, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
        } ?: throw RuntimeException(getString(R.string.camera_error))

        val preview = requireView().findViewById<TextureView>(R.id.preview_textureview)
        // Assigned before any later step can fail, so the catch in onSurfaceTextureAvailable can
        // release it.
        camera = Camera.open(cameraId)
        val parameters = camera!!.parameters

        // With no suitable size, nothing is opened and the controls are not set up.
        val previewSize = CameraSizeChooser.chooseSize(parameters.supportedPreviewSizes, preview.width, preview.height)
        if (previewSize == null) {
            closeCamera()
            return
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height)
        // Prefers continuous-picture autofocus, then continuous-video.
        val focusModes = parameters.supportedFocusModes ?: emptyList<String>()
        // With a null list, or neither mode listed, the camera keeps its default focus mode.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        }
        zoomAvailable = parameters.isZoomSupported
        // A null list counts as unsupported through the == true comparison.
        torchAvailable = parameters.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true
        negativeAvailable = parameters.supportedColorEffects?.contains(Camera.Parameters.EFFECT_NEGATIVE) == true
        // Size and focus are written here, before startPreview; zoom, flash and effect follow
        // through setCameraParameters.
        camera!!.parameters = parameters

        // The back camera's sensor lies in landscape; this shows the preview upright in portrait.
        camera!!.setDisplayOrientation(90)
        // The texture is attached before startPreview, which needs a target to draw into.
        camera!!.setPreviewTexture(texture)
        camera!!.startPreview()

        // setupControls sets maxZoom and the starting zoomLevel, so it must run before
        // setCameraParameters applies them; a camera with max zoom 8 starts at level 6.
        setupControls(parameters)
        setCameraParameters(zoomLevel, torchOn, negativeOn)
    }

    private fun closeCamera() {
        try {
            // camera may already be null here, since this runs after failed opens, on surface loss
            // and on pause, which can follow each other.
            camera?.stopPreview()
            camera?.release()
        }
        catch (e: Exception) {
            Timber.w(e)
        }
        // Cleared even when release threw, so setCameraParameters sees no camera from now on.
        camera = null
    }

    private fun setupControls(parameters: Camera.Parameters) {
        // Save starts disabled. Only pausing enables it, because only a frozen frame is saved. A
        // camera opened again while paused leaves it as it is.
        if (!paused) disableView(requireView().findViewById<ImageButton>(R.id.save_button))
        // Listeners are set again on each open; a new click listener replaces the old one, so
        // reopening does not stack them.
        requireView().findViewById<ImageButton>(R.id.save_button).setOnClickListener { startSave() }
        requireView().findViewById<ToggleButton>(R.id.pause_button).setOnClickListener { togglePause() }

        if (torchAvailable) {
            requireView().findViewById<ToggleButton>(R.id.torch_button).setOnClickListener { toggleTorch() }
        } else {
            requireView().findViewById<ToggleButton>(R.id.torch_button).visibility = View.GONE
        }

        if (negativeAvailable) {
            requireView().findViewById<ToggleButton>(R.id.negative_button).setOnClickListener { toggleNegative() }
        } else {
            requireView().findViewById<ToggleButton>(R.id.negative_button).visibility = View.GONE
        }

        requireView().findViewById<ImageButton>(R.id.popup_button).setOnClickListener {
            // A fresh menu is built for every tap.
            val popupMenu = PopupMenu(context, requireView().findViewById<ImageButton>(R.id.popup_button))
            popupMenu.menuInflater.inflate(R.menu.popup, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener { item: MenuItem -> onMenuItemClick(item) }
            popupMenu.show()
        }

        if (zoomAvailable) {
            maxZoom = parameters.maxZoom
            // Integer division: max 8 gives 6, max 10 gives 7.
            zoomLevel = (3 * maxZoom) / 4
        }
        // Recreated on each open. Its steps go through setCameraParameters, so a pinch while no
        // camera is open only moves zoomLevel.
        scaleDetector = ScaleGestureDetector(context, object: ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector) : Boolean {
                // Each scale event moves one step, whatever the gesture's magnitude.
                if (detector.scaleFactor > 1 && zoomLevel < maxZoom)
                    zoomLevel += 1
                else if (detector.scaleFactor < 1 && zoomLevel > 0)
                    zoomLevel -= 1

                // zoomLevel stays within 0..maxZoom: from 6 with max 8, three zoom-in events give
                // 7, 8 and 8.
                setCameraParameters(zoomLevel, torchOn, negativeOn)
                return true
            }
        })
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both store items go through StoreLauncher with a package name, this app's own or the
            // ad-free app's.
            R.id.rate_app_button -> StoreLauncher.openStore(context, context.packageName)
            R.id.remove_ads_button -> StoreLauncher.openStore(context, "com.dorviria.magnifyadfree")
            R.id.privacy_policy_button -> {
                val intent = Intent(Intent.ACTION_VIEW)
                // NEW_DOCUMENT with MULTIPLE_TASK opens the page in a task of its own each time,
                // and NO_HISTORY drops it once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                intent.data = Uri.parse("http://www.maker.example/magnify/privacypolicy.html")
                try {
                    // Throws when no installed activity can show the link, which the catch turns
                    // into a toast.
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(context, "Error: No browser found.", Toast.LENGTH_LONG).show()
                }
            }
        }
        // Every item counts as handled, including ids not matched above.
        return true
    }

    /**
     * Sets zoom, flash and colour effect together on the open camera. It does nothing while no
     * camera is open.
     */
    private fun setCameraParameters(zoom: Int, torchOn: Boolean, negativeOn: Boolean) {
        try {
            // A fresh parameter object is read each time, so values set by openCamera, such as
            // preview size and focus, are written back unchanged.
            val parameters = camera?.parameters ?: return
            if (zoomAvailable) {
                parameters.zoom = zoom
            }
            if (torchAvailable) {
                parameters.flashMode = if (torchOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            }
            if (negativeAvailable) {
                parameters.colorEffect = if (negativeOn) Camera.Parameters.EFFECT_NEGATIVE else Camera.Parameters.EFFECT_NONE
            }
            // setParameters throws a RuntimeException when the driver rejects a value; it is only
            // logged.
            camera!!.parameters = parameters
        }
        catch (e: RuntimeException) {
            Timber.e(e)
        }
    }

    private fun startSave() {
        // Disabled first so repeated taps cannot queue a second save.
        disableView(requireView().findViewById<ImageButton>(R.id.save_button))

        // With the permission held the task starts at once. Otherwise the answer arrives in
        // onRequestPermissionsResult, and after a denial the save button stays disabled until
        // pause is toggled off and on again.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // execute runs onPreExecute right here on the UI thread, so the frame is taken at the
            // tap even if the screen is left before the background work runs.
            SaveImageTask().execute()
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Defaults.storagePermissionRequestCode)
        }
    }

    private fun togglePause() {
        // Reached only from the pause button.
        paused = !paused
        requireView().findViewById<ToggleButton>(R.id.pause_button).isChecked = paused
        val pausedImageView = requireView().findViewById<ImageView>(R.id.paused_imageview)

        if (paused) {
            // TextureView.getBitmap copies the current preview frame into a new bitmap for the
            // image view.
            pausedImageView.setImageBitmap(requireView().findViewById<TextureView>(R.id.preview_textureview).bitmap)
            pausedImageView.visibility = View.VISIBLE

            enableView(requireView().findViewById<ImageButton>(R.id.save_button))
            disableView(requireView().findViewById<ToggleButton>(R.id.torch_button))
            disableView(requireView().findViewById<ToggleButton>(R.id.negative_button))

            // After 5 s in pause the torch is switched off.
            handler.postDelayed({ if (torchOn) toggleTorch() }, 5000)
        } else {
            pausedImageView.setImageBitmap(null)
            pausedImageView.visibility = View.INVISIBLE

            disableView(requireView().findViewById<ImageButton>(R.id.save_button))
            enableView(requireView().findViewById<ToggleButton>(R.id.torch_button))
            enableView(requireView().findViewById<ToggleButton>(R.id.negative_button))

            // Cancels a pending torch-off, so a pause shorter than five seconds leaves the torch
            // as the user set it; the null token clears every callback, which here is only that
            // one.
            handler.removeCallbacksAndMessages(null)
        }
    }

    private fun toggleTorch() {
        torchOn = !torchOn
        // Keeps the button in step when the toggle comes from code, as in onResume and the delayed
        // torch-off.
        requireView().findViewById<ToggleButton>(R.id.torch_button).isChecked = torchOn
        setCameraParameters(zoomLevel, torchOn, negativeOn)
    }

    private fun toggleNegative() {
        negativeOn = !negativeOn
        requireView().findViewById<ToggleButton>(R.id.negative_button).isChecked = negativeOn
        setCameraParameters(zoomLevel, torchOn, negativeOn)
    }

    private fun disableView(view: View) {
        // Disabled controls are dimmed, not hidden, so they keep their place in the layout.
        view.alpha = 0.2f
        view.isEnabled = false
    }

    private fun enableView(view: View) {
        view.alpha = 1.0f
        view.isEnabled = true
    }

    /**
     * Without this, a torch-off still pending after the view is gone would call requireView in
     * toggleTorch and throw.
     */
    override fun onDestroyView() {
        // The delayed torch-off needs the view.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * An inner class so onPreExecute can reach the fragment's view; the later steps use
     * App.instance instead, so they still work after the fragment has been removed.
     */
    private inner class SaveImageTask: AsyncTask<Void, Void, Boolean>() {
        /**
         * Set before writing, so onPostExecute can hand the path to the media scanner.
         */
        private var savedFile: File? = null
        private var bitmap: Bitmap? = null

        override fun onPreExecute() {
            // The bitmap is taken on the UI thread from the paused image view, that is, the frozen
            // frame.
            val capturedImageView = requireView().findViewById<ImageView>(R.id.paused_imageview)
            capturedImageView.buildDrawingCache(true)
            // Copied because destroyDrawingCache on the next line frees the cache's own bitmap. A
            // null cache leaves bitmap null, which makes doInBackground fail and onPostExecute
            // show the save error.
            bitmap = capturedImageView.getDrawingCache(true)?.copy(Bitmap.Config.ARGB_8888, false)
            capturedImageView.destroyDrawingCache()
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            var success = false
            var outputStream: FileOutputStream? = null
            try {
                // Pictures/<app name> in shared storage; if the folder cannot be made,
                // createNewFile throws and the save counts as failed.
                val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), App.instance.resources.getString(R.string.app_name))
                if (!folder.exists()) {
                    folder.mkdirs()
                }

                // Second resolution in the default time zone: two saves in the same second share a
                // name, createNewFile then returns false, and the stream overwrites that file.
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().time)
                val newImage = File(folder, "IMG_" + timeStamp + ".jpg")
                savedFile = newImage

                newImage.createNewFile()
                outputStream = FileOutputStream(newImage)

                // JPEG quality 90 of 100.
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                outputStream.flush()
                success = true
            }
            catch (e: Exception) {
                Timber.e(e)
            }
            finally {
                // Closed on every path; the stream is null only when opening it failed.
                outputStream?.close()
            }
            return success
        }

        override fun onPostExecute(success: Boolean) {
            if (!success) {
                // The application context is used because the toast may show after the fragment
                // has gone.
                Toast.makeText(App.instance.applicationContext, App.instance.resources.getString(R.string.save_error), Toast.LENGTH_LONG).show()
            }
            else {
                // The scan registers the file with the media store. Its URI is then opened in a
                // viewer that is kept out of history and recents.
                MediaScannerConnection.scanFile(App.instance.applicationContext, arrayOf(savedFile!!.absolutePath), null) { _, uri ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "image/jpeg")
                    // NEW_TASK is required when starting an activity from the application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    App.instance.startActivity(intent)
                }
            }
        }
    }
}
