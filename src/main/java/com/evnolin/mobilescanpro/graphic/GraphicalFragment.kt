/*
 * Builds a GraphicalView as the fragment's content and, once the host activity exists, sends every
 * touch on that view through a GraphicalGestureDetector. The view is made in onCreateView but the
 * detector only later in onActivityCreated, so until then the touch listener is not set.
 */
package com.evnolin.mobilescanpro.graphic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evnolin.mobilescanpro.MainActivity

class GraphicalFragment : Fragment() {
    var graphicalView : GraphicalView? = null
        private set
    private var gestureDetector: GraphicalGestureDetector? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View {
        val view = GraphicalView(activity, activity?.assets)
        graphicalView = view
        return view
    }

    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast throws if the host is not a MainActivity, since the listener needs it for
        // ScanLib redraws.
        val activity = activity as MainActivity
        val listener = GraphicalOnGestureListener(activity)
        gestureDetector = GraphicalGestureDetector(activity, listener)
        // One listener object serves both the gesture and the double-tap callbacks, so they share
        // its per-gesture state.
        gestureDetector!!.setOnDoubleTapListener(listener)
        val view = graphicalView
        if (view != null) {
            // The return value tells the view whether the event was consumed; false lets the view
            // handle it itself.
            view.setOnTouchListener { _: View?, event: MotionEvent ->
                if (gestureDetector != null) {
                    return@setOnTouchListener gestureDetector!!.onTouchEvent(event)
                }
                false
            }
        }
    }
}
