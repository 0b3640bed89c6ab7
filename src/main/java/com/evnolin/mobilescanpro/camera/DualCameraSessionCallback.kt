/*
 * Sets up a newly configured capture session as a continuous-autofocus preview. It builds a
 * preview request aimed at the fragment's preview reader surface, applies the fragment's no-flash
 * settings, starts the request repeating on the camera handler, and then stores the device and
 * session on the fragment. Camera access and illegal state errors are only logged, so a failed
 * start leaves the device and session fields unchanged.
 */
package com.evnolin.mobilescanpro.camera

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.util.Log

class DualCameraSessionCallback(private val cameraFragment: CameraFragment): (CameraCaptureSession)->Unit {
    override operator fun invoke(session: CameraCaptureSession) {
        try {
            // Create default request builder
            cameraFragment.previewBuilder =
                session.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                    .apply { cameraFragment.previewReader?.let { addTarget(it.surface) } }

            cameraFragment.previewRequest = cameraFragment.previewBuilder?.let {
                it.set(
                    CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                )
                // The no-flash settings are applied after the AF mode and before build, so they
                // are part of the repeating request.
                cameraFragment.setNoFlash(it)
                it.build()?.also {
                    session.setRepeatingRequest(
                        it, null, cameraFragment.cameraHandler
                    )
                }
            }

            // Store device/session reference for later
            cameraFragment.cameraDevice = session.device
            // These are stored only after the repeating request has started, so they are set only
            // for a session that is already streaming.
            cameraFragment.captureSession = session
        } catch (e: CameraAccessException) {
            Log.e("CameraFragment", "dualCameraSession()", e)
        } catch (e: IllegalStateException) {
            Log.e("CameraFragment", "dualCameraSession()", e)
        }
    }
}
