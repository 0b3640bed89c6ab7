/*
 * Handles a failed camera lookup by logging an error under the CameraFragment tag and then showing
 * the no-camera text as the main tip.
 */
package com.evnolin.mobilescanpro.camera

import android.util.Log

import com.evnolin.mobilescanpro.MainActivity
import com.evnolin.mobilescanpro.R

import kotlinx.coroutines.CoroutineScope

class NoCameraTip(private val activity: MainActivity, private val fragment: CameraFragment) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        Log.e("CameraFragment", "initCamera(): find camera failed")
        activity.setMainTips(fragment.getString(R.string.main_tips_no_camera))
    }
}
