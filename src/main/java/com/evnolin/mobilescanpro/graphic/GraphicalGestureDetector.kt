package com.evnolin.mobilescanpro.graphic

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * A null listener throws here at construction.
 */
class GraphicalGestureDetector(
    context: Context?,
    private val listener: GraphicalOnGestureListener?
) : GestureDetector(
    context,
    listener!!
) {
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The listener sees each event first. The base detector gets every event too, even one the
        // listener consumes (only a down of a second or later pointer), so it re-anchors and
        // cancels its taps.
        return (listener?.onTouchEvent(ev) ?: false) or super.onTouchEvent(ev)
    }
}
