package com.evnolin.mobilescanpro

import android.util.Log
import java.io.IOException
import java.net.Socket
import java.net.UnknownHostException
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.acquireSerialNo() {
    try {
        Socket(hostIpAddress, hostPortNumber.toInt()).use { socket ->
            // A single zero byte asks the host for its 16-byte serial number
            val length = 1
            socket.getOutputStream().write(ByteBuffer.allocate(length).put(0x00.toByte()).array())
            val responseLen = 16
            val response = ByteArray(responseLen)
            // The reply may come in more than one read(), so reading goes on up to 16 bytes or the
            // end of stream; anything but exactly 16 shows the "no serial" tip.
            var resLen = 0
            while (resLen < responseLen) {
                val count = socket.getInputStream().read(response, resLen, responseLen - resLen)
                if (count == -1) break
                resLen += count
            }
            if (resLen == responseLen) {
                val serialNo = response.decodeToString()
                setSerialNoPref(serialNo)
                this.serialNo = serialNo
                // The serial is stored either way, but menus unlock only when BLE is also ready
                // and initialized.
                if (bleReady && bleInitialized) {
                    // UI updates are switched to Dispatchers.Main because the socket work may run
                    // on another dispatcher.
                    withContext(Dispatchers.Main) {
                        enableTopMenus(true)
                        setMainTips(getString(R.string.main_tips_ready))
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    setMainTips(getString(R.string.main_tips_no_serial))
                }
            }
            socket.close()
        }
    } catch (e: UnknownHostException) {
        Log.e("MainActivity", "acquireSerialNo()", e)
    } catch (e: IOException) {
        Log.e("MainActivity", "acquireSerialNo()", e)
        withContext(Dispatchers.Main) {
            setMainTips(getString(R.string.main_tips_no_host))
        }
    } catch (e: SecurityException) {
        Log.e("MainActivity", "acquireSerialNo()", e)
    } catch (e: IllegalArgumentException) {
        Log.e("MainActivity", "acquireSerialNo()", e)
    }
}
