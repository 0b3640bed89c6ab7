package com.evnolin.mobilescanpro.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.Surface
import androidx.annotation.RequiresApi
import java.util.concurrent.Executor

/**
 * The first logical camera facing [facing] that is made of at least two physical cameras, with
 * the first two of them.
 */
fun findMainCameraPair(manager: CameraManager, facing: Int): DualCamera? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
    return manager.cameraIdList.map { Pair(it, manager.getCameraCharacteristics(it)) }
        .filter { (_, c) ->
            c.get(CameraCharacteristics.LENS_FACING) == facing &&
                c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.contains(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) == true
        }
        .firstNotNullOfOrNull { (id, c) ->
            c.physicalCameraIds.toList().takeIf { it.size >= 2 }?.let { DualCamera(id, it[0], it[1]) }
        }
}

/** Flash of the logical camera of [dualCamera]. */
fun getDualCameraFlashSupport(manager: CameraManager, dualCamera: DualCamera): Boolean =
    manager.getCameraCharacteristics(dualCamera.logicalId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false

/** Exposure compensation step, and its lowest and highest value in EV; zeros when it has none. */
fun getDualCameraExposureValue(manager: CameraManager, dualCamera: DualCamera): Triple<Float, Float, Float> {
    val c = manager.getCameraCharacteristics(dualCamera.logicalId)
    val step = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat() ?: 0f
    val range = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) ?: return Triple(step, 0f, 0f)
    return Triple(step, range.lower * step, range.upper * step)
}

/**
 * Opens the logical camera of [dualCamera] and makes one session over [targets]: the surfaces of
 * the logical camera, of its first physical camera and of its second; [callback] gets the
 * configured session.
 */
@RequiresApi(Build.VERSION_CODES.P)
fun createDualCameraSession(
    manager: CameraManager,
    dualCamera: DualCamera,
    targets: Triple<List<Surface>?, List<Surface>?, List<Surface>?>,
    handler: Handler,
    callback: (CameraCaptureSession) -> Unit
) {
    val outputs = targets.first.orEmpty().map { OutputConfiguration(it) } +
        targets.second.orEmpty().map { OutputConfiguration(it).apply { setPhysicalCameraId(dualCamera.physicalId1) } } +
        targets.third.orEmpty().map { OutputConfiguration(it).apply { setPhysicalCameraId(dualCamera.physicalId2) } }
    val executor = Executor { handler.post(it) }
    manager.openCamera(dualCamera.logicalId, executor, object : CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
            device.createCaptureSession(SessionConfiguration(SessionConfiguration.SESSION_REGULAR, outputs, executor,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) = callback(session)
                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        Log.e("CameraFragment", "createDualCameraSession(): configuration failed")
                        device.close()
                    }
                }))
        }
        override fun onDisconnected(device: CameraDevice) = device.close()
        override fun onError(device: CameraDevice, error: Int) = device.close()
    })
}
