/*
 * Puts the calibration zoom-changed text into the main tip when run as a coroutine block; like the
 * change-zoom tip, it checks no stage.
 */
package com.evnolin.mobilescanpro.camera

import com.evnolin.mobilescanpro.MainActivity
import com.evnolin.mobilescanpro.R

import kotlinx.coroutines.CoroutineScope

class CalibZoomChangedTip(private val activity: MainActivity, private val fragment: CameraFragment) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        activity.setMainTips(fragment.getString(R.string.main_tips_calib_zoom_changed))
    }
}
