/*
 * Shows the calibration zip failure tip without advancing the progress bar.
 */
package com.evnolin.mobilescanpro

class BuildOnCloudCalibZipFailed(private val activity: MainActivity) {
    suspend operator fun invoke() {
        activity.setMainTips(activity.getString(R.string.main_tips_calib_zip_failed))
    }
}
