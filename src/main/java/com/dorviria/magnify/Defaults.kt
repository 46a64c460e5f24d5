package com.dorviria.magnify

/**
 * The request codes of the app's permission requests.
 */
object Defaults {
  /**
   * MainActivity's request for the camera.
   */
  private val CAMERA_PERMISSION_REQUEST_CODE = 0

  val cameraPermissionRequestCode: Int
    get() = CAMERA_PERMISSION_REQUEST_CODE

  /**
   * The fragments' request for writing to external storage. Only this object can change it;
   * everyone else can only read it.
   */
  var storagePermissionRequestCode = 1
    private set
}
