/*
 * Stand-in for the phone's back camera (camera2), on Robolectric's camera shadows (see README).
 * It offers one back-facing camera with flash and exposure compensation, YUV sizes that fill the
 * LD, HD and FHD rows of the app's preview list, and JPEG sizes for its photo reader. While the
 * phone runs, it delivers a frame of its [scene] to the surfaces of the app's repeating request at
 * each step (in Robolectric's LEGACY graphics mode; NATIVE mode refuses them, so it sends none).
 * The default scene is what the scan engine stand-in answers from: a calibration board of
 * 16x16 black tags on a dark background, and a bright laser line down the middle.
 */
package stubs.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Range
import android.util.Rational
import android.util.Size
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import stubs.phone.Phone

class BackCamera(
    val id: String = "0",
    val yuvSizes: List<Size> = listOf(Size(960, 540), Size(1280, 720), Size(1920, 1080), Size(2880, 1620), Size(3840, 2160)),
    val jpegSizes: List<Size> = listOf(Size(4000, 3000), Size(1920, 1080)),
) {
    /** Gray level seen at (x, y) of a width x height frame. */
    var scene: (x: Int, y: Int, width: Int, height: Int) -> Int = ::board
    private var timestamp = 1_000_000_000L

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
        CameraState.reset()
        Phone.attach("camera") { deliverFrame() }
    }

    /** One frame of the scene to every surface of the repeating request. */
    fun deliverFrame() {
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) return
        val targets = CameraState.repeatingRequest?.targets ?: return
        timestamp += 33_333_333L
        val t = timestamp
        for (surface in targets) {
            CameraState.frames[surface] = { w, h ->
                val chroma = ByteArray(w * h / 2 - 1) { 0x80.toByte() }
                YuvFrame(t, ByteArray(w * h) { scene(it % w, it / w, w, h).toByte() }, chroma, chroma, w)
            }
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
        }
    }

    companion object {
        const val HAL_PIXEL_FORMAT_BLOB = 0x21

        /** A checkered board of 48 black tags around the centre, on gray 60, and a laser line of 250. */
        fun board(x: Int, y: Int, width: Int, height: Int): Int {
            val cx = x - (width / 2 / 16 - 6) * 16
            val cy = y - (height / 2 / 16 - 4) * 16
            return when {
                x == width / 2 -> 250
                cx in 0 until 12 * 16 && cy in 0 until 8 * 16 && (cx / 16 + cy / 16) % 2 == 0 -> 0
                else -> 60
            }
        }

        /** No board: only the laser line. */
        fun laserOnly(x: Int, y: Int, width: Int, height: Int) = if (x == width / 2) 250 else 60
    }
}
