/*
 * Fills the same tip text as ProcessCalibCaptureInfo, with the first two counts entries in its
 * last two slots, shows it as the main tip, then writes numOfCalib to the top-left info.
 */
package com.evnolin.mobilescanpro.camera

import com.evnolin.mobilescanpro.MainActivity
import com.evnolin.mobilescanpro.R
import com.evnolin.mobilescanpro.utils.format

class ProcessCalibCaptureInfoWithCalib(
    private val activity: MainActivity,
    private val fragment: CameraFragment,
    private val idxOfDetector: Int,
    private val minNumOfTags: Int,
    private val numOfTags: Int,
    private val counts: IntArray,
    private val numOfCalib: Int
) {
    /**
     * counts needs at least two entries, or reading counts[1] throws.
     */
    fun run() {
        val msg = fragment.getString(
            R.string.main_tips_calib_capture_info,
            if (activity.boardSide == 1) "B" else "A",
            idxOfDetector,
            minNumOfTags,
            numOfTags.format(3),
            counts[0].format(3),
            counts[1].format(3)
        )
        activity.setMainTips(msg)

        activity.setTopLeftInfo("$numOfCalib")
    }
}
