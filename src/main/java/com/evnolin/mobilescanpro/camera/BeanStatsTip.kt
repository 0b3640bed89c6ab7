package com.evnolin.mobilescanpro.camera

import com.evnolin.mobilescanpro.MainActivity
import com.evnolin.mobilescanpro.R
import com.evnolin.mobilescanpro.utils.format

import kotlinx.coroutines.CoroutineScope

internal class BeanStatsTip(
    private val activity: MainActivity,
    private val pointStats: IntArray,
    private val fragment: CameraFragment,
    private val beans: CameraFragment.CombinedBeanData
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // A positive count in pointStats[0] shows the stats from beans. Zero or a negative count
        // shows the plain scanning tip. Stats index 4 is never shown. A tip that comes after the
        // scan stage ended would hide the routine's closing tip, so it is not shown.
        if (activity.stage != MainActivity.STAGE_SCAN) return
        activity.setMainTips(
            if (pointStats[0] > 0) fragment.getString(
                R.string.main_tips_scan_build_points_info,
                pointStats[0].format(3),
                beans.stats[0].toInt().format(3),
                beans.stats[1].toInt().format(3),
                beans.stats[2].toInt().format(3),
                beans.stats[3].toInt().format(3),
                beans.stats[5].format(1)
            ) else fragment.getString(R.string.main_tips_scan_scanning)
        )
    }
}
