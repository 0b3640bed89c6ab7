/*
 * Waits for any laser job, stops timer and Bluetooth, then kills the process.
 */
package com.evnolin.mobilescanpro

import kotlin.system.exitProcess

suspend fun exitApplication(activity: MainActivity) {
    activity.topLaserJob?.join()
    activity.stopTimer()
    activity.unInitBluetooth()
    activity.finishAffinity()
    exitProcess(0)
}
