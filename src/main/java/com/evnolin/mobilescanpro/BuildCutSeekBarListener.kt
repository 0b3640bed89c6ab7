package com.evnolin.mobilescanpro

import android.widget.SeekBar
import android.widget.TextView
import com.evnolin.mobilescanpro.utils.format

/**
 * Listener to process a build cut seekbar (bottom, top or diameter): keeps the value through
 * [keep], shows it in [label] and hands the cut cylinder to the scan library.
 */
class BuildCutSeekBarListener(
    private val activity : MainActivity,
    private val label : TextView,
    private val keep : (Int) -> Unit
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        keep(progress)
        label.text = format(progress, 3)
        ScanLib.setCylinderPose(activity.buildCutBottom, activity.buildCutTop, activity.buildCutDiameter)
        activity.updateView()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) { }

    override fun onStopTrackingTouch(seekBar: SeekBar?) { }
}
