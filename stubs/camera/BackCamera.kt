/*
 * Stand-in for the phone's back camera (camera2), on Robolectric's camera shadows (see README).
 * It offers one back-facing camera with flash and exposure compensation, YUV sizes that fill the
 * LD, HD and FHD rows of the app's preview list, and JPEG sizes for its photo reader.
 */
package stubs.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Range
import android.util.Rational
import android.util.Size
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder

class BackCamera(
    val id: String = "0",
    val yuvSizes: List<Size> = listOf(Size(960, 540), Size(1280, 720), Size(1920, 1080), Size(2880, 1620), Size(3840, 2160)),
    val jpegSizes: List<Size> = listOf(Size(4000, 3000), Size(1920, 1080)),
) {
    fun install(context: Context) {
        val manager = context.getSystemService(CameraManager::class.java)!!
        if (id in manager.cameraIdList) return
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow: ShadowCameraCharacteristics = Shadow.extract(chars)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        val map = StreamConfigurationMapBuilder.newBuilder()
        yuvSizes.forEach { map.addOutputSize(ImageFormat.YUV_420_888, it) }
        // JPEG goes in as the HAL's BLOB format
        jpegSizes.forEach { map.addOutputSize(HAL_PIXEL_FORMAT_BLOB, it) }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
        Shadow.extract<ShadowCameraManager>(manager).addCamera(id, chars)
    }

    companion object {
        const val HAL_PIXEL_FORMAT_BLOB = 0x21
    }
}
