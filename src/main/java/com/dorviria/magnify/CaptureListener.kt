/*
 * Capture callback whose completion handler discards every result; each rebuilt preview repeating
 * request gets a new instance.
 */
package com.dorviria.magnify

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

class CaptureListener internal constructor() : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {}
}
