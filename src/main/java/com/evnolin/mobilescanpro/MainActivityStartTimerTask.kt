/*
 * Timer task that shows the time elapsed since startTime in the activity's top-right info, posting
 * each update to the main thread.
 */
package com.evnolin.mobilescanpro

import androidx.lifecycle.lifecycleScope
import com.evnolin.mobilescanpro.utils.format
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Used by [MainActivity.startTimer]
 */
class MainActivityStartTimerTask(private val startTime: Long, private val activity: MainActivity) : TimerTask() {
    override fun run() {
        // Integer division drops the milliseconds: 125400 ms elapsed gives 125 seconds.
        val sec = ((System.currentTimeMillis() - startTime) / 1000).toInt()
        val min = sec / 60
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // Under a minute only the seconds show; 125 s shows as 2 plus a colon plus format(5,
            // 2).
            activity.setTopRightInfo(
                if (min > 0) {
                    "$min:${format(sec % 60, 2)}"
                } else
                    sec.toString()
            )
        }
    }
}
