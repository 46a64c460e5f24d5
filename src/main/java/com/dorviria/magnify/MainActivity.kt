/*
 * Shows a camera preview fragment once the camera permission is held. If the permission is
 * missing, it asks for it and waits for the result callback. The request code comes from Defaults
 * and is matched again in that callback. The fragment that replaces the content view is chosen by
 * whether the old camera class is present.
 */
package com.dorviria.magnify

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.widget.Toast
import timber.log.Timber

class MainActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Stops the screen from dimming while the preview is showing.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      showCameraPreview()
    } else {
      // onRequestPermissionsResult checks for the same request code.
      ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), Defaults.cameraPermissionRequestCode)
    }
  }

  override fun onRequestPermissionsResult(
      requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    if (requestCode == Defaults.cameraPermissionRequestCode) {
      // Any denial shows a toast and closes the activity.
      if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
        Toast.makeText(this, getString(R.string.camera_permission), Toast.LENGTH_LONG).show()
        finish()
      } else {
        showCameraPreview()
      }
    } else {
      // Results for other request codes go to the superclass, so fragments still receive their
      // own.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
  }

  @SuppressLint("NewApi")
  private fun showCameraPreview() {
    if (isCamera1Available()) {
      // Replacing android.R.id.content puts the fragment at the root of the window, with no layout
      // file.
      supportFragmentManager.beginTransaction()
          .replace(android.R.id.content, CameraFragment())
          .commit()
    } else {
      supportFragmentManager.beginTransaction()
          .replace(android.R.id.content, MagnifyFragment())
          .commit()
    }
  }

  /** Use the Camera1 API if it is available. */
  @Suppress("DEPRECATION")
  private fun isCamera1Available(): Boolean {
    // At API 25 or lower the class is taken as present; above that it is looked up by reflection,
    // and if it is missing the MagnifyFragment path is used.
    return if (Build.VERSION.SDK_INT <= 25) {
      Timber.d("Using Camera1 API")
      true
    } else {
      try {
        Class.forName("android.hardware.Camera")
        Timber.d("Using Camera1 API")
        true
      } catch (e: ClassNotFoundException) {
        Timber.d("Using Camera2 API")
        false
      }
    }
  }
}
