package com.evnolin.mobilescanpro

import android.widget.SeekBar
import com.evnolin.mobilescanpro.utils.format

/**
 * Listener to process calibration offset seekbar.
 */
class CalibOffsetSeekBarListener(private val activity : MainActivity) : SeekBar.OnSeekBarChangeListener {

    /**
     * To read the change of the calibration offset seekBar.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // fromUser is ignored, so programmatic progress changes also clear calibration.
        activity.calibOffset = progress
        activity.binding.calibMenuOffsetValue.text = format(activity.calibOffset, 2)

        activity.calibrated = false
        activity.updateCalibUI()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) { }

    override fun onStopTrackingTouch(seekBar: SeekBar?) { }
}
