/*
 * Builds the main_tips_calib_capture_info text from the board side, detector index and tag counts,
 * then shows it through the activity's setMainTips.
 */
package com.evnolin.mobilescanpro.camera

import com.evnolin.mobilescanpro.MainActivity
import com.evnolin.mobilescanpro.R
import com.evnolin.mobilescanpro.utils.format

class ProcessCalibCaptureInfo(
    private val activity: MainActivity,
    private val fragment: CameraFragment,
    private val idxOfDetector: Int,
    private val minNumOfTags: Int,
    private val numOfTags: Int,
) {
    fun run() {
        // Board side 1 shows as "B" and any other value as "A"; the last two slots are fixed at
        // "000", where ProcessCalibCaptureInfoWithCalib fills them from counts.
        val msg = fragment.getString(
            R.string.main_tips_calib_capture_info,
            if (activity.boardSide == 1) "B" else "A",
            idxOfDetector,
            minNumOfTags,
            numOfTags.format(3),
            "000",
            "000"
        )
        activity.setMainTips(msg)
    }
}
