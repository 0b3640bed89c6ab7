/*
 * Shows the build unzip failure tip without advancing the progress bar.
 */
package com.evnolin.mobilescanpro

class BuildOnCloudUnzipFailed(private val activity: MainActivity) {
    suspend operator fun invoke() {
        activity.setMainTips(activity.getString(R.string.main_tips_build_unzip_failed))
    }
}
