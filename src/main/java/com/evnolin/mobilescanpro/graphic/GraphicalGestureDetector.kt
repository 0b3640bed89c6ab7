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
        // The listener sees each event first. When it consumes one (only a down of a second or
        // later pointer), the base detector never gets that event.
        return (listener?.onTouchEvent(ev) ?: false) || super.onTouchEvent(ev)
    }
}
