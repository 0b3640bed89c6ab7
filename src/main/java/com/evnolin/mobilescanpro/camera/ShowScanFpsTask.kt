/*
 * Writes the fragment's FPS estimate, passed through format(1), to the activity's top-right info,
 * only while the activity is in scan mode.
 */
package com.evnolin.mobilescanpro.camera

import com.evnolin.mobilescanpro.MainActivity
import com.evnolin.mobilescanpro.utils.format

class ShowScanFpsTask(
    private val activity: MainActivity,
    private val fragment: CameraFragment
) {
    fun run() {
        // FPS is only shown in the scan mode
        if (activity.mode == MainActivity.MODE_SCAN) {
            val fpsMsg = fragment.estimateFPS().format(1)
            // In any other mode the top-right info keeps whatever it last showed.
            activity.setTopRightInfo(fpsMsg)
        }
    }
}
