/*
 * Runs a timed calibration pass by driving the activity and ScanLib from a coroutine. It turns the
 * lasers off, counts down 3-2-1 and sets the finding stage. It then reads the detector index, and
 * stops if no board was found. Otherwise it locks focus and rotates the turntable with the lasers
 * on. During the capture stage it switches detector index and board side at times scaled by
 * timeRate, then sends any corner data for cloud calibration.
 */
package com.evnolin.mobilescanpro

import android.util.Log
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.delay

class CalibMenuSequence(
    private val activity: MainActivity,
    private val feedRate: Float,
    private val posRate: Int,
    private val timeRate: Float)
{
    suspend fun execute() {

        activity.toggleLeftLaser(false)
        activity.toggleRightLaser(false)

        delay(1000)

        activity.setCenterInfo("3")
        activity.enableCenterInfo(true)
        delay(1000)

        activity.setCenterInfo("2")
        delay(1000)

        activity.setCenterInfo("1")
        delay(1000)

        activity.setCenterInfo("")
        activity.enableCenterInfo(false)
        activity.stage = MainActivity.STAGE_CALIB_FINDING
        delay(1000)

        activity.stage = MainActivity.STAGE_NONE
        val curDetectIdx = ScanLib.getDetectorIndex()
        // The detector index before the current one, floored at 0: current 3 gives 2, current 0
        // gives 0.
        val preDetectIdx = if (0 < curDetectIdx) (curDetectIdx - 1) else 0
        // A detector index of -1 means no board was found, so only a tip is shown before the final
        // cleanup.
        if(curDetectIdx == -1) {
            activity.setMainTips(activity.getString(R.string.main_tips_calib_no_board))
        } else {

            activity.cameraFragment?.toggleFocusLock(true)
            activity.focusLocked = true
            activity.setTopCenterInfo("")

            activity.setFeedRate(feedRate)
            // Both turns scale with posRate: with posRate 10 this is -300, then 3900 below.
            activity.rotateTurnTable(-30 * posRate)
            activity.toggleLeftLaser(true)
            activity.toggleRightLaser(true)

            // A failed BLE reply only logs and shows a toast; the sequence still goes on.
            if (!activity.checkBleReply()) {
                Log.e(
                    "MainActivity",
                    "calibMenuCalib.onClick(), prepare rotation execution have error"
                )
                Toast.makeText(
                    activity, activity.getText(R.string.toast_ble_prepare_rotation_error),
                    Toast.LENGTH_LONG
                )
                    .show()
            }

            activity.rotateTurnTable(390 * posRate)
            activity.toggleLeftLaser(false)
            activity.toggleRightLaser(false)
            // The waits are in milliseconds scaled by timeRate. With timeRate 1.0 the previous
            // board is selected 34 s after this point, the current board 86 s after, and the stage
            // is reset 110 s after.
            delay((2000 * timeRate).toLong())
            activity.stage = MainActivity.STAGE_CALIB_CAPTURE

            //capture pre-board image
            delay((32000 * timeRate).toLong())
            ScanLib.setDetectorIndex(preDetectIdx)
            // ScanLib's board side and activity.boardSide are set together so both keep the same
            // value.
            ScanLib.setBoardSide(1)
            activity.boardSide = 1

            //capture current-board image
            delay((52000 * timeRate).toLong())
            ScanLib.setDetectorIndex(curDetectIdx)
            ScanLib.setBoardSide(0)
            activity.boardSide = 0

            delay((24000 * timeRate).toLong())
            activity.stage = MainActivity.STAGE_NONE
            if(!activity.checkBleReply())
            {
                Log.e(
                    "MainActivity",
                    "calibMenuCalib.onClick(), calibration rotation execution have error"
                )
                Toast.makeText(
                    activity, activity.getText(R.string.toast_ble_calib_rotation_error),
                    Toast.LENGTH_LONG
                )
                    .show()
            }

            // Cloud calibration runs only when corner data is non-null.
            val cornerData = activity.getCornerData()
            if(null != cornerData)
                activity.calibOnCloud(cornerData)

        }
        // This runs whether or not a board was found, so the calibration menu always reappears.
        activity.cameraFragment?.toggleFlash(false)
        activity.binding.calibMenu.visibility = View.VISIBLE
    }
}
