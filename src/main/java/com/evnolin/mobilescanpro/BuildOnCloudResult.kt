/*
 * Stores the downloaded model bytes on the activity only when the shared success flag is set;
 * otherwise modelRawData is left untouched and a failure tip shows.
 */
package com.evnolin.mobilescanpro

import kotlin.jvm.internal.Ref

class BuildOnCloudResult(private val success: Ref.BooleanRef, private val activity: MainActivity, private val raw: ByteArray) {
    suspend operator fun invoke() {
        if (success.element) {
            activity.modelRawData = raw

            activity.setMainTips(activity.getString(R.string.main_tips_build_success))
        } else {
            activity.setMainTips(activity.getString(R.string.main_tips_build_set_failed))
        }
    }
}
