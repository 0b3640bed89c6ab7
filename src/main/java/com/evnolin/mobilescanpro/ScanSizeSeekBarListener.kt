/*
 * Copies the scan size seekbar's progress into scanBeanSize and shows it in the size label,
 * formatted with 2. Touch start and stop are ignored.
 */
package com.evnolin.mobilescanpro

import android.widget.SeekBar
import com.evnolin.mobilescanpro.utils.format

/**
 * Listener to process scan size seekbar.
 */
class ScanSizeSeekBarListener(private val activity : MainActivity) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

        activity.scanBeanSize = progress
        activity.binding.scanMenuSizeValue.text = format(activity.scanBeanSize, 2)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) { }

    override fun onStopTrackingTouch(seekBar: SeekBar?) { }
}
