/*
 * Advances the progress bar by one step, then shows the build zip success tip.
 */
package com.evnolin.mobilescanpro

class BuildOnCloudZipSuccess(private val activity: MainActivity) {
    suspend operator fun invoke() {
        activity.incProgressBarPos(1)
        activity.setMainTips(activity.getString(R.string.main_tips_build_zip_success))
    }
}
