/*
 * Turns the outcome of setting up a capture session into a continuation result. A configured
 * session resumes it with that session, and a failed setup resumes it with a RuntimeException
 * naming the device id.
 */
package com.evnolin.mobilescanpro.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.util.Log

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class CaptureSessionStateCallback(
    private val cont: Continuation<CameraCaptureSession>,
    private val device: CameraDevice
) : CameraCaptureSession.StateCallback() {

    override fun onConfigured(session: CameraCaptureSession) = cont.resume(session)

    override fun onConfigureFailed(session: CameraCaptureSession) {
        val exc = RuntimeException("Camera ${device.id} session configuration failed")
        Log.e("CameraFragment", exc.message, exc)
        cont.resumeWithException(exc)
    }
}
