package com.evnolin.mobilescanpro.camera

import com.evnolin.mobilescanpro.MainActivity
import com.evnolin.mobilescanpro.R
import com.evnolin.mobilescanpro.utils.format

import kotlinx.coroutines.CoroutineScope

class CalibFindingTip(
    private val activity: MainActivity,
    private val fragment: CameraFragment,
    private val idxOfDetector: Int,
    private val numOfTags: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // numOfTags goes through format(3), while idxOfDetector is passed as a plain Int. A tip that
        // comes after the finding stage ended would hide the no-board tip, so it is not shown.
        if (activity.stage != MainActivity.STAGE_CALIB_FINDING) return
        activity.setMainTips(
            fragment.getString(
                R.string.main_tips_calib_finding_info,
                idxOfDetector,
                numOfTags.format(3)
            )
        )
    }
}
