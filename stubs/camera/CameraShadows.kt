/*
 * Part of the back camera stand-in (see README): the two shadows that let frames reach the app.
 * Robolectric's capture session records nothing of the repeating request, and its ImageReader
 * images have no planes; these record the request's target surfaces and build real YUV planes
 * over the frame the camera delivered to that surface.
 */
package stubs.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.ImageReader
import android.os.Handler
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** One YUV_420_888 frame: a Y plane and interleaved chroma (pixel stride 2), as most phones give. */
class YuvFrame(val timestamp: Long, val y: ByteArray, val u: ByteArray, val v: ByteArray, val width: Int)

object CameraState {
    @Volatile var repeatingRequest: CaptureRequest? = null
    /** The frame last delivered to each surface, built for the reader's size: (w, h) -> frame. */
    val frames = ConcurrentHashMap<Surface, (Int, Int) -> YuvFrame>()

    fun reset() { repeatingRequest = null; frames.clear() }
}

@Implements(CameraCaptureSessionImpl::class)
class RecordingCaptureSessionShadow : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        CameraState.repeatingRequest = request
        return super.setRepeatingRequest(request, callback, handler)
    }

    /** A closed session delivers nothing more. */
    @Implementation
    override fun close() {
        CameraState.repeatingRequest = null
        super.close()
    }
}

@Implements(className = "android.media.ImageReader\$SurfaceImage")
class YuvSurfaceImageShadow : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject private lateinit var real: Any
    private var frame: YuvFrame? = null

    private fun frame(): YuvFrame? {
        if (frame == null) {
            val reader = ReflectionHelpers.getField<ImageReader>(real, "this\$0")
            frame = CameraState.frames[reader.surface]?.invoke(reader.width, reader.height)
        }
        return frame
    }

    @Implementation
    protected fun getTimestamp(): Long = frame()?.timestamp ?: ReflectionHelpers.getField<Long>(real, "mTimestamp")

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, usage: Long): Any? {
        val f = frame() ?: return null
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane", false, real.javaClass.classLoader)
        fun plane(bytes: ByteArray, rowStride: Int, pixelStride: Int): Any =
            ReflectionHelpers.callConstructor(planeClass,
                ClassParameter(real.javaClass, real),
                ClassParameter.from(Int::class.javaPrimitiveType, rowStride),
                ClassParameter.from(Int::class.javaPrimitiveType, pixelStride),
                ClassParameter.from(ByteBuffer::class.java, ByteBuffer.wrap(bytes)))
        return java.lang.reflect.Array.newInstance(planeClass, 3).also {
            java.lang.reflect.Array.set(it, 0, plane(f.y, f.width, 1))
            java.lang.reflect.Array.set(it, 1, plane(f.u, f.width, 2))
            java.lang.reflect.Array.set(it, 2, plane(f.v, f.width, 2))
        }
    }
}
