/*
 * Shows the focus-unlocked text in the top-center info area, then has the activity refresh its
 * calibration UI; no stage check applies.
 */
package com.evnolin.mobilescanpro.camera

import com.evnolin.mobilescanpro.MainActivity
import com.evnolin.mobilescanpro.R

import kotlinx.coroutines.CoroutineScope

class FocusUnlockedTip(private val activity: MainActivity, private val fragment: CameraFragment) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        activity.setTopCenterInfo(fragment.getString(R.string.top_center_tips_focus_unlocked))
        activity.updateCalibUI()
    }
}
