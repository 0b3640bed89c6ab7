/*
 * Resets and shows the progress bar for cloud calibration, sized as two fixed steps plus one per
 * try.
 */
package com.evnolin.mobilescanpro

class CalibOnCloudStart(private val activity: MainActivity, private val numOfTries: Int) {
    suspend operator fun invoke() {
        // For example, three tries give a maximum of 5.
        activity.setProgressBarMax(2 + numOfTries)
        activity.setProgressBarPos(0)
        activity.enableProgressBar(true)
        activity.setMainTips(activity.getString(R.string.main_tips_calib_on_cloud))
    }
}
