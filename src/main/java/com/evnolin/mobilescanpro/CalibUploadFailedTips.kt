/*
 * Shows the calibration-upload-failed text through setMainTips.
 */
package com.evnolin.mobilescanpro

suspend fun MainActivity.showCalibUploadFailedTips() {
    setMainTips(getString(R.string.main_tips_calib_upload_failed))
}
