package com.evnolin.mobilescanpro

import android.util.Log
import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a model (format 0 STL, 1 OBJ, 2 PLY) or a point cloud (format 255) to the host in its
 * transfer encoding; the host answers the command byte once it has stored the data.
 */
suspend fun MainActivity.exportModelToHost(raw: ByteArray, fmt: Int) {
    withContext(Dispatchers.Main) { showExportingTip() }
    val data = if (fmt == 255) transferPointCloud(raw) else transferModelData(raw)
    val command = commandModelData(data, fmt)
    val socket = try {
        Socket(hostIpAddress, hostPortNumber.toInt())
    } catch (e: IOException) {
        Log.e("MainActivity", "exportModel()", e)
        withContext(Dispatchers.Main) {
            finishExport(false)
            showNoHostTip()
        }
        return
    }
    val success = try {
        socket.use {
            it.getOutputStream().write(command)
            it.getInputStream().read() == command[0].toInt()
        }
    } catch (e: IOException) {
        Log.e("MainActivity", "exportModel()", e)
        false
    }
    withContext(Dispatchers.Main) { finishExport(success) }
}
