/*
 * Turns exposure seek bar changes into an exposure time, shows it in the scan menu and applies it
 * to the camera right away.
 */
package com.evnolin.mobilescanpro

import android.widget.SeekBar
import com.evnolin.mobilescanpro.utils.format

class ScanExposureListener(
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener
{
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Offset by 2, so progress 0 gives 2 and progress 10 gives 12.
        activity.scanExposureTime = progress + 2
        activity.binding.scanMenuExposureValue.text = format(activity.scanExposureTime, 2)
        activity.cameraFragment?.setManualExposure(200, activity.scanExposureTime, 40)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
