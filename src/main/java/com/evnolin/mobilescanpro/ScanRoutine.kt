/*
 * Runs a turntable scan on MainActivity: a countdown, a laser sweep while the table turns, and,
 * when laserOnScan is 2, a second sweep with the right laser. Each round rotates the table, waits,
 * holds the ScanLib capture window open for a timed span, checks the BLE reply and builds a sheet
 * off the main thread. The outcome selects either build mode or the scan menu.
 */
package com.evnolin.mobilescanpro

import android.util.Log
import android.view.View
import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun MainActivity.runScanRoutine(feedRate: Float, posRate: Int, timeRate: Float)
{
    // Both lasers go off before the countdown, so only the chosen laser is switched on during
    // rotation.
    toggleLeftLaser(false)
    toggleRightLaser(false)
    delay(1000)
    // count down
    setCenterInfo("3"); enableCenterInfo(true); delay(1000)
    setCenterInfo("2"); delay(1000)
    setCenterInfo("1"); delay(1000)
    setCenterInfo(""); enableCenterInfo(false)

    // Only set when getImageU8C3 returns an image.
    ScanLib.getImageU8C3()?.let { ScanLib.setScanTexture(it) }
    if (lightOnScan == 0) cameraFragment?.toggleFlash(false)

    var scanSuccess = true
    // do scan rotation
    if (laserOnScan == 1) {
        toggleRightLaser(true)
        ScanLib.setLaserIndex(1, 0) // laser right
    }
    else if (laserOnScan == 0 || laserOnScan == 2) {
        toggleLeftLaser(true)
        ScanLib.setLaserIndex(0, 0) // laser left
    }
    setFeedRate(feedRate)
    // posRate scales the rotation, so posRate 2 gives 780.
    rotateTurnTable(posRate * 390)
    if (laserOnScan == 1) toggleRightLaser(false)
    else if (laserOnScan == 0 || laserOnScan == 2) toggleLeftLaser(false)
    // Waits scale with timeRate: 0.5 gives 1000 ms here and 54000 ms for the capture window below.
    delay((2000 * timeRate).toLong())
    ScanLib.enableScan(true); stage = MainActivity.STAGE_SCAN
    delay((108000 * timeRate).toLong())
    ScanLib.enableScan(false); stage = MainActivity.STAGE_NONE
    // A failed reply skips sheet building and the second round.
    if (! checkBleReply()) {
        Log.e("MainActivity", "scanMenuScan.onClick(), scan rotation first round have error")
        Toast.makeText(this, getString(R.string.toast_ble_scan_rotation_error, "first round"), Toast.LENGTH_LONG).show()
        scanSuccess = false
    }
    else {
        // The sheet task reports success through the BooleanRef, whose element is read after
        // execute() returns.
        scanSuccess = withContext (Dispatchers.Default) { Ref.BooleanRef().also { AddScanSheetAt0(it).execute() }.element }
        // do second round scan
        if (laserOnScan == 2) {
            ScanLib.rewindScan()
            toggleRightLaser(true)
            ScanLib.setLaserIndex(1, 1) // laser right
            rotateTurnTable(posRate * 390)
            toggleRightLaser(false)
            delay((2000 * timeRate).toLong())
            ScanLib.enableScan(true); stage = MainActivity.STAGE_SCAN
            delay((108000 * timeRate).toLong())
            ScanLib.enableScan(false); stage = MainActivity.STAGE_NONE
            if (! checkBleReply()) {
                Log.e("MainActivity", "scanMenuScan.onClick(), scan rotation second round have error")
                Toast.makeText(this, getString(R.string.toast_ble_scan_rotation_error, "second round"), Toast.LENGTH_LONG).show()
                scanSuccess = false
            }
            else {
                // This overwrites the first-round result, so overall success depends on this
                // sheet.
                scanSuccess = withContext (Dispatchers.Default) { Ref.BooleanRef().also { AddScanSheetAt30(it).execute() }.element }
            }
        }
    }

    // ----- scan rotation finish
    if (lightOnScan > 0) cameraFragment?.toggleFlash(false)
    if (scanSuccess) {
        binding.buildMenu.visibility = View.VISIBLE
        mode = MainActivity.MODE_BUILD
        ScanLib.enableYUV(false)
        ScanLib.enableShowSheets(true)
        ScanLib.enableCamera(true)
        ScanLib.fitZoom()
        updateView()
        setMainTips(getString(R.string.main_tips_build_hint))
    }
    else {
        binding.scanMenu.visibility = View.VISIBLE
        setMainTips(getString(R.string.main_tips_scan_failed))
    }
    // Cleared whether or not the scan succeeded.
    setTopRightInfo("")
}
