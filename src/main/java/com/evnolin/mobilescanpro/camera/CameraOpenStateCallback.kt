/*
 * Bridges the camera2 open callback to a suspended coroutine. An opened device resumes the
 * continuation with that device. An error resumes it with a RuntimeException carrying the camera
 * id, error code and a readable label. A disconnect only logs and finishes the hosting activity,
 * leaving the continuation unresumed.
 */
package com.evnolin.mobilescanpro.camera

import android.hardware.camera2.CameraDevice
import android.util.Log

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

class CameraOpenStateCallback(
    private val cont: CancellableContinuation<CameraDevice>,
    private val cameraId: String,
    private val fragment: CameraFragment
) : CameraDevice.StateCallback(){
    override fun onOpened(device: CameraDevice) = cont.resume(device)

    override fun onDisconnected(device: CameraDevice) {
        Log.w("CameraFragment", "Camera $cameraId has been disconnected")
        fragment.requireActivity().finish()
    }

    override fun onError(device: CameraDevice, error: Int) {
        // Maps each listed StateCallback error code to a short label; any other code gives
        // Unknown.
        val msg = when (error) {
            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
            CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
            CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
            else -> "Unknown"
        }
        val exc = RuntimeException("Camera $cameraId error: ($error) $msg")
        Log.e("CameraFragment", exc.message, exc)
        // onOpened may already have resumed the continuation, or it may be cancelled, and resuming
        // twice throws, so it is resumed only while still active.
        if (cont.isActive) cont.resumeWithException(exc)
    }
}
