/*
 * Waits 200 ms, then switches the activity to fullscreen.
 */
package com.evnolin.mobilescanpro

import kotlinx.coroutines.delay

suspend fun setFullscreenAfterResume(activity: MainActivity) {
    delay(200)
    activity.setFullscreen()
}
