/*
 * Turns raw touches and GestureDetector callbacks into ScanLib calls. A single tap becomes
 * clickDetermine at the stored down point, a one-pointer double tap becomes fitZoom, a long press
 * starts a one-point manipulation, and scrolls start and feed one- or two-pointer manipulations.
 * Each of these is followed by activity.updateView. onTouchEvent runs first on every event: it
 * counts pointers, records where the second pointer started, and resets the gesture state on the
 * final up or cancel. The base detector's callbacks then read that state. A main-looper Handler
 * fires delayed TAP or DOUBLE_TAP messages for second-pointer downs.
 */
package com.evnolin.mobilescanpro.graphic

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.evnolin.mobilescanpro.MainActivity
import com.evnolin.mobilescanpro.ScanLib
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.sqrt

class GraphicalOnGestureListener( private val activity: MainActivity) : GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener  {
    /**
     * Delivers the delayed TAP and DOUBLE_TAP messages on the activity's main thread.
     */
    private val gestureHandler: GestureHandler = GestureHandler(this, activity.mainLooper)

    /**
     * A private copy of the event, recycled before each replacement. onDown stores the first
     * finger's down and onMultiDown stores the second pointer's, so in both index 0 is the primary
     * contact.
     */
    private var lastDownEvent: MotionEvent? = null
    /**
     * Stays true until a scroll starts a manipulation, and is reset on every first down and final
     * up.
     */
    private var isFirstMoving = true
    private var isLongPress = false
    private var numOfPointersDown = 0
    /**
     * The pointer count the current manipulation was started with; manip is only called while
     * events carry this many pointers.
     */
    private var numOfMovingPointers = 0
    private var calibIndex = -1

    // primary contact coordinates on ACTION_DOWN
    private var primStartX = 0f
    private var primStartY = 0f

    /**
     * Set when the first finger goes down, and moved when a second pointer lands within 50 ms of
     * it.
     */
    private var downTimestamp = SystemClock.uptimeMillis()

    // secondary contact coordinates on ACTION_POINTER_DOWN
    private var secStartX = 0f
    private var secStartY = 0f

    /**
     * The spacing of the two contacts at the second down, used as the baseline for the pinch
     * check.
     */
    private var primSecStartDistance = 0.0f

    private val viewScaledTouchSlop: Float = ViewConfiguration.get(activity).scaledTouchSlop.toFloat()
    /**
     * The squared slop lets isMoveGesture compare squared lengths without a square root.
     */
    private val viewScaledTouchSlop2: Float = viewScaledTouchSlop*viewScaledTouchSlop

    override fun onShowPress(e: MotionEvent) {}

    /**
     * Returning true makes the base detector deliver the rest of the gesture.
     */
    override fun onDown(e: MotionEvent): Boolean {
        lastDownEvent?.recycle()
        lastDownEvent = MotionEvent.obtain(e)
        primStartX = e.x
        primStartY = e.y
        return true
    }

    /**
     * Clicks at the stored down position, not the up position. After a second-pointer down, that
     * position is the primary's spot in the multi-pointer event.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean { return true.also {
            if (lastDownEvent != null) {
                ScanLib.clickDetermine(lastDownEvent!!.x, lastDownEvent!!.y)
            }
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        if (!gestureHandler.hasMessages(TAP)) {
            if (lastDownEvent?.pointerCount ?: 0 == e.pointerCount) {
                Log.d(TAG, "onSingleTapConfirmed() ptrs: " + e.pointerCount)
            }
        }
        // When the handler calls this after a second-pointer down, the stored event has two
        // pointers; a count of one means a finger lifted before the timeout.
        if (numOfPointersDown == 1 && (lastDownEvent?.pointerCount ?: 0) == 2) {
            Log.d(TAG, "onSingleTapConfirmed(): One finger down, one finger tap")
        }
        return true
    }

    // on double tap default zoom action
    override fun onDoubleTap(e: MotionEvent): Boolean { return true.also {
        // Multi-pointer double taps leave the zoom unchanged.
        if (e.pointerCount == 1) {
            ScanLib.fitZoom()
            activity.updateView()
        }
    }

    }

    /**
     * Reached only from the handler, when a second pointer lands again while a TAP message is
     * still pending.
     */
    fun onDoubleTapConfirmed(e: MotionEvent?): Boolean {
        Log.d(TAG, "onDoubleTapConfirmed() ptrs: " + e?.pointerCount)
        if (numOfPointersDown == 1) {
            Log.d(TAG, "onDoubleTapConfirmed(): tap and a half")
        }
        return true
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean { return true }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean { return true }

    override fun onLongPress(e: MotionEvent) {
        isLongPress = true
        // The secondary point is zero and the count is -1. isLongPress then sends the following
        // moves to onLongPressMove.
        ScanLib.startManip(floatArrayOf(primStartX,primStartY),floatArrayOf(0f, 0f), -1)
        activity.updateView()
    }

    /**
     * Returns true only when the move was used: one pointer during a long press.
     */
    private fun onLongPressMove(event : MotionEvent): Boolean {
        if(isLongPress && event.pointerCount == 1) {
            ScanLib.manip (floatArrayOf(event.getX(0),event.getY(0)),floatArrayOf(0f, 0f))
            activity.updateView()
            return true
        }
        return false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        val move = isMoveGesture(distanceX, distanceY)
        Log.d(TAG, "onScroll() ptrs: e1: ${e1?.pointerCount}, e2: ${e2.pointerCount}, ptrCnt: $numOfPointersDown, move = $move")

        // A real move drops a pending TAP so the second-pointer down is not reported as a tap. A
        // pending DOUBLE_TAP is left alone.
        if (move) removeAllPending()

        // A manipulation starts in two cases. The first is the first real move of a gesture with
        // one or two pointers. The second is when a one-pointer manipulation now sees two
        // pointers: the old one is ended and a two-pointer one restarts from the stored primary
        // position and the second pointer's start. Three or more pointers never start one.
        if( isFirstMoving && move && e2.pointerCount < 3 || !isFirstMoving && numOfMovingPointers == 1 && e2.pointerCount == 2) {
            val lastMovePoint = floatArrayOf(primStartX, primStartY)
            if(!isFirstMoving) {
                lastMovePoint[0] = lastDownEvent!!.getX(0)
                lastMovePoint[1] = lastDownEvent!!.getY(0)
                ScanLib.endManip()
            }
            ScanLib.startManip(lastMovePoint,floatArrayOf(secStartX, secStartY), e2.pointerCount)
            isFirstMoving = false
            numOfMovingPointers = e2.pointerCount
        }
        // Example: after one of two manipulating fingers lifts, pointerCount is 1, not 2, so moves
        // are ignored until the final up.
        if (!isFirstMoving && (e2.pointerCount == numOfMovingPointers)) {
            val sec = floatArrayOf(0f, 0f)
            // For one pointer the secondary point stays (0, 0).
            if (e2.pointerCount > 1) {
                sec[0] = e2.getX(1)
                sec[1] = e2.getY(1)
            }
            ScanLib.manip(floatArrayOf(e2.getX(0), e2.getY(0)), sec)
            activity.updateView()
        }
        return true
    }

    private fun removeAllPending() {
        if (gestureHandler.hasMessages(TAP)) gestureHandler.removeMessages(TAP)
    }

    /**
     * This runs before the base detector sees the event. numOfPointersDown relies on every down
     * being matched by an up, or by a cancel that ends them all.
     */
    fun onTouchEvent(ev : MotionEvent):Boolean {
        // The when arms only update state, except POINTER_DOWN, whose result
        // GraphicalGestureDetector ORs into its own return.
        val actionMasked = ev.actionMasked // ev.actionIndex contains the pointer involved in the action
        var result = false

        when(actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // NOTE! OnGestureDetectors DOWN and DOUBLE_TAP are only supported
                // for the first finger.
                numOfPointersDown++
                isFirstMoving = true
                downTimestamp = SystemClock.uptimeMillis()
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                numOfPointersDown++
                result = onMultiDown(ev)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                numOfPointersDown--
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // DOWN and UP Must be balanced! A cancelled gesture ends here too, with all its
                // pointers.
                numOfPointersDown = 0
                isFirstMoving = true
                numOfMovingPointers = 0
                // This runs on every final up or cancel, even when no manipulation was started.
                ScanLib.endManip()
                // Redraws once the long press has ended.
                if(isLongPress) {
                    isLongPress = false
                    activity.updateView()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if(isLongPress) {
                    onLongPressMove(ev)
                }
            }
        }
        return result
    }

    /**
     * Index 1 is always the second pointer in the event, even when a third one lands. A pointer
     * landing within 50 ms of the last down counts as simultaneous: no message is sent and the
     * timestamp moves forward. Example: first finger at 1000 ms, second at 1120 ms (120 > 50), so
     * TAP is scheduled. If that finger lifts and lands again at 1300 ms while TAP is pending, TAP
     * is swapped for DOUBLE_TAP.
     */
    private fun onMultiDown(ev: MotionEvent) : Boolean {
        // With fewer than two pointers nothing is recorded and the event is not consumed.
        return if (ev.pointerCount < 2) false else {
            secStartX = ev.getX(1)
            secStartY = ev.getY(1)
            primSecStartDistance = distance(ev,0,1)
            lastDownEvent?.recycle()
            lastDownEvent = MotionEvent.obtain(ev)
            if(SystemClock.uptimeMillis()-downTimestamp > 50)
                if (gestureHandler.hasMessages(TAP) ) {
                    gestureHandler.removeMessages(TAP)
                    gestureHandler.sendEmptyMessageDelayed(DOUBLE_TAP, DOUBLE_TAP_TIMEOUT)
                } else gestureHandler.sendEmptyMessageDelayed(TAP, DOUBLE_TAP_TIMEOUT)
            else downTimestamp = SystemClock.uptimeMillis()
            true
        }
    }

    /**
     * Euclidean spacing, or 0 with fewer than two pointers; for example (0,0) and (3,4) give 5.
     */
    private fun distance(event: MotionEvent, first: Int, second: Int) : Float {
        return if (event.pointerCount < 2) {
            0f
        } else {
            val x = event.getX(first) - event.getX(second)
            val y = event.getY(first) - event.getY(second)
            sqrt(x * x  + y * y)
        }
    }

    /**
     * A pinch is when the spacing changed by more than the slop since the second down and the
     * fingers moved in opposite or zero directions on both axes. Example: slop 8, start 100, now
     * 120, x offsets -10 and +10 give a product of -100 ≤ 0.
     */
    private fun isPinchGesture(e : MotionEvent) : Boolean {
        if(e.pointerCount != 2) return false
        val dist = distance(e,0,1)
        val x1Offset = e.getX(0) - primStartX
        val y1Offset = e.getY(0) - primStartY
        val x2Offset = e.getX(1) - secStartX
        val y2Offset = e.getY(1) - secStartY
        return (
            abs(dist - primSecStartDistance) > viewScaledTouchSlop &&
            x1Offset*x2Offset <= 0 && y1Offset*y2Offset <= 0
        )
    }

    /**
     * One pointer must travel vertically beyond the slop. Two pointers must both move vertically
     * the same way, each beyond the slop. Any other count is not a scroll.
     */
    private fun isScrollGesture(e : MotionEvent) : Boolean {
        if(e.pointerCount == 1) {
            if (abs(e.getY(0)-primStartY) <= viewScaledTouchSlop) return false
        } else if (e.pointerCount == 2) {
            val y1Offset = e.getY(0) - primStartY
            val y2Offset = e.getY(1) - secStartY
            if(y1Offset*y2Offset <= 0) return false
            if( abs(y1Offset) <= viewScaledTouchSlop || abs(y2Offset) <= viewScaledTouchSlop) return false
        } else {
            return false
        }
        return true
    }

    private fun isMoveGesture(distanceX: Float, distanceY: Float) : Boolean {
        return distanceX*distanceX + distanceY*distanceY > viewScaledTouchSlop2
    }

    companion object {
        private const val TAG = "GraphicalOnGestureListener"

        private const val TAP = 0
        private const val DOUBLE_TAP = 1

        /**
         * Read once, when the companion object is initialised.
         */
        private val DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout().toLong()

        /**
         * Maps a masked action to a label, and any other action to an empty string.
         */
        private fun actionToString(action : Int) : String {
            return when(action) {
                MotionEvent.ACTION_DOWN -> "*Down"
                MotionEvent.ACTION_UP -> "*Up"
                MotionEvent.ACTION_MOVE -> "*Move"
                MotionEvent.ACTION_CANCEL -> "*Cancel"
                MotionEvent.ACTION_OUTSIDE -> "*Outside"
                MotionEvent.ACTION_POINTER_DOWN -> "*Pointer Down"
                MotionEvent.ACTION_POINTER_UP -> "*Pointer Up"
                else -> ""
            }
        }
    }

    /**
     * The weak reference keeps queued delayed messages from holding the listener. A message is
     * dropped if the listener is gone or no down event was stored.
     */
    private class GestureHandler : Handler {
        private val weakReference: WeakReference<GraphicalOnGestureListener>

        internal constructor(listener: GraphicalOnGestureListener, mainLooper: Looper) : super(mainLooper) {
            weakReference = WeakReference(listener)
        }

        override fun handleMessage(msg: Message) {
            val listener = weakReference.get() ?: return
            val event = listener.lastDownEvent ?: return
            when (msg.what) {
                TAP -> listener.onSingleTapConfirmed(event)
                DOUBLE_TAP -> listener.onDoubleTapConfirmed(event)
                else -> throw RuntimeException("Unknown message $msg") //never
            }
        }
    }
}
