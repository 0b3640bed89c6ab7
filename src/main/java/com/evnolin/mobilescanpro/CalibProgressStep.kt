/*
 * Advances the progress bar one step, launched on the main thread within the activity lifecycle.
 */
package com.evnolin.mobilescanpro

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun MainActivity.calibProgressStep() {
    lifecycleScope.launch(Dispatchers.Main)
    {
        incProgressBarPos(1)
    }
}
