/*
 * Copies each sharpness seek bar change, whether made by the user or by code, into the activity's
 * scanSharpness and shows it formatted in the scan menu label.
 */
package com.evnolin.mobilescanpro

import android.widget.SeekBar
import com.evnolin.mobilescanpro.utils.format

class ScanSharpnessListener(
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener
{
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        activity.scanSharpness = progress
        activity.binding.scanMenuSharpnessValue.text = format(activity.scanSharpness, 2)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
