/*
 * Copies each seekbar position, whether set by the user or in code, into the activity's calibSpeed
 * and shows it in the calibration menu's speed label, zero-padded to at least one digit.
 */
package com.evnolin.mobilescanpro

import android.widget.SeekBar
import com.evnolin.mobilescanpro.utils.format

/**
 * Listener to process calibration speed seekbar.
 */
class CalibSpeedSeekBarListener(private val activity : MainActivity) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        activity.calibSpeed = progress
        activity.binding.calibMenuSpeedValue.text = format(activity.calibSpeed, 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) { }

    override fun onStopTrackingTouch(seekBar: SeekBar?) { }
}
