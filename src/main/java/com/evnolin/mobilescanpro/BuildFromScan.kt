package com.evnolin.mobilescanpro

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hands the build data of the scan to the cloud build; without it (no calibration or no scan
 * data) the build menu comes back with the set-failed tip.
 */
suspend fun MainActivity.buildFromScan() {
    val data = getBuildData()
    if (data != null) {
        buildOnCloud(data)
    } else withContext(Dispatchers.Main) {
        BuildOnCloudFinish(this@buildFromScan, Ref.BooleanRef())()
        setMainTips(getString(R.string.main_tips_build_set_failed))
    }
}
