/*
 * Resets and shows the progress bar for a cloud build, sized as four fixed steps plus one per try.
 */
package com.evnolin.mobilescanpro

class BuildOnCloudStart(private val activity: MainActivity, private val numOfTries: Int) {
    suspend operator fun invoke() {
        // For example, three tries give a maximum of 7.
        activity.setProgressBarMax(4 + numOfTries)
        activity.setProgressBarPos(0)
        activity.enableProgressBar(true)
        activity.setMainTips(activity.getString(R.string.main_tips_build_on_cloud))
    }
}
