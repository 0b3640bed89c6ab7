package com.evnolin.mobilescanpro.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.evnolin.mobilescanpro.ScanLib

import kotlinx.coroutines.CoroutineScope

class ByteDecodeScanTask(private val bytes: ByteArray) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Load the decoded bitmap into a new Bitmap variable
        val bitmap: Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

        val width = bitmap.width
        val height = bitmap.height
        // One ARGB int per pixel, in rows of width. A 640x480 image needs 307200 entries.
        val rgbbuffer = IntArray(width * height)

        //get the bitmap's pixel's color
        bitmap.getPixels(rgbbuffer, 0, width, 0, 0, width, height)

        ScanLib.saveRGBData(rgbbuffer, width, height)
    }

}
