package com.evnolin.mobilescanpro

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.delay

suspend fun runBleSetupCommands(activity: MainActivity, feedRate: Float, posRate: Int) {
    // reset reply
    activity.bleCommandList.clear()
    activity.bleReplyList.clear()
    activity.bleReplyIndex = 0

    // Waits 2 s after clearing the command and reply lists, before sending commands.
    delay(MainActivity.BLE_WR_START_WAIT)
    // reset position
    activity.resetPosition()

    // turn on both lasers
    activity.toggleLeftLaser(true)
    activity.toggleRightLaser(true)

    // set default speed
    activity.setFeedRate(feedRate)

    // rotate turn table back and forth
    activity.rotateTurnTable(-10 * posRate)
    // With posRate 5 this turns -50 then +50, ending where it started.
    activity.rotateTurnTable(10 * posRate)

    // turn off both lasers
    activity.toggleLeftLaser(false)
    activity.toggleRightLaser(false)

    // check ble reply, display error message
    val replyOk = activity.checkBleReply()
    if (!replyOk) {
        Log.e("MainActivity", "setUpCharacteristic(), initial commands execution have error")
        Toast.makeText(activity, activity.getText(R.string.toast_ble_init_error), Toast.LENGTH_LONG).show()
    }

    // Set even when replies failed; a failure only shows a toast.
    activity.bleInitialized = true

    // if serial no is known, enable menu and set tips to ready
    if (activity.serialNo != null) {
        // The menu stays disabled until the serial number is known.
        activity.enableTopMenus(true)
        activity.setMainTips(activity.getString(R.string.main_tips_ready))
    }
}
