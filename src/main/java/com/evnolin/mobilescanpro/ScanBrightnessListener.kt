/*
 * Copies each brightness seek bar change, whether made by the user or by code, into the activity's
 * scanBrightness and shows it formatted in the scan menu label.
 */
package com.evnolin.mobilescanpro

import android.widget.SeekBar
import com.evnolin.mobilescanpro.utils.format

class ScanBrightnessListener(
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener
{
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        activity.scanBrightness = progress
        activity.binding.scanMenuBrightnessValue.text = format(activity.scanBrightness, 2)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
