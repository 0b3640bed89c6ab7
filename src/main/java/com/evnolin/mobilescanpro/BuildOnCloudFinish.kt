/*
 * Ends a cloud build run by hiding the progress bar, clearing the top-right info, then branching
 * on the shared success flag. On failure the build menu returns with the camera enabled. On
 * success the activity enters export mode, with fineness options shown and point-cloud export off.
 */
package com.evnolin.mobilescanpro

import android.view.View
import kotlin.jvm.internal.Ref

class BuildOnCloudFinish(private val activity: MainActivity, private val success: Ref.BooleanRef) {
    suspend operator fun invoke() {
        activity.enableProgressBar(false)
        activity.setTopRightInfo("")
        // The flag is a shared mutable holder, so this reads its value at invoke time, not at
        // construction.
        if (!success.element) {
            activity.binding.buildMenu.visibility = View.VISIBLE

            // Enable the camera again
            ScanLib.enableCamera(true)
        } else {
            activity.binding.exportMenu.visibility = View.VISIBLE
            activity.mode = MainActivity.MODE_EXPORT

            activity.binding.exportMenuLayoutFineness.visibility = View.VISIBLE
            activity.exportPointCloud = false

            // Hide sheets, show the model and enable the camera
            ScanLib.enableShowSheets(false)
            ScanLib.enableShowModel(true)
            ScanLib.enableCamera(true)

            activity.updateView()
            activity.setMainTips(activity.getString(R.string.main_tips_export_hint))
        }
    }
}
