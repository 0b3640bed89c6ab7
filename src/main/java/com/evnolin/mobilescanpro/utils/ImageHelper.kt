package com.evnolin.mobilescanpro.utils

import android.media.Image
import java.nio.ByteBuffer

/** Copies a YUV_420_888 image into a width * height * 3 / 2 buffer. */
object ImageHelper {
    /**
     * Y, then U, then V (I420), when the chroma planes are planar (pixel stride 1). Returns
     * [format], or 0 when the planes are interleaved and nothing was copied.
     */
    fun convertToYUVPlane(image: Image, out: ByteArray, format: Int): Int {
        val planes = image.planes
        if (planes[1].pixelStride != 1 || planes[2].pixelStride != 1) return 0
        var pos = copyPlane(planes[0], image.width, image.height, out, 0, 1)
        pos = copyPlane(planes[1], image.width / 2, image.height / 2, out, pos, 1)
        copyPlane(planes[2], image.width / 2, image.height / 2, out, pos, 1)
        return format
    }

    /** Y, then V and U interleaved (NV21). Returns [format]. */
    fun convertToNV21(image: Image, out: ByteArray, format: Int): Int {
        val planes = image.planes
        val pos = copyPlane(planes[0], image.width, image.height, out, 0, 1)
        copyPlane(planes[2], image.width / 2, image.height / 2, out, pos, 2)
        copyPlane(planes[1], image.width / 2, image.height / 2, out, pos + 1, 2)
        return format
    }

    /** Copies a width x height plane, honouring its row and pixel strides, every [step] bytes. */
    private fun copyPlane(plane: Image.Plane, width: Int, height: Int, out: ByteArray, start: Int, step: Int): Int {
        val buffer: ByteBuffer = plane.buffer
        var pos = start
        for (row in 0 until height) {
            val rowStart = row * plane.rowStride
            for (col in 0 until width) {
                out[pos] = buffer.get(rowStart + col * plane.pixelStride)
                pos += step
            }
        }
        return pos
    }
}
