/*
 * Hands straight off to the activity's BLE device scan.
 */
package com.evnolin.mobilescanpro

fun scanLeDeviceAfterPermission(activity: MainActivity) {
    activity.scanLeDevice()
}
