/*
 * Drives MainActivity's build menu and its 3D view through ScanLib and reads back what the engine
 * holds. buildMenu launches the app with a serial number and a server address, gives it three
 * bytes of calibration data, feeds one scan, leaves exactly one sheet and opens the build menu.
 * The tests then click buttons and set seek bars through the binding. cylinder and buildParts
 * decode the engine's cylinder pose and the activity's build data as little-endian ints. The
 * gesture test sends touch events one at a time and compares the calls written to the trace file.
 */
package com.evnolin.mobilescanpro

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.evnolin.mobilescanpro.graphic.GraphicalFragment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.phone.Phone

/** Build menu settings and the 3D view's gestures, through the scan engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class BuildViewTest {
    private fun buildMenu() = launchApp("serial_no" to "SERIAL0123456789", "server_ip" to "127.0.0.1", "server_port" to "1").apply {
        calibData = byteArrayOf(1, 2, 3)
        feedScan()
        // Removing all sheets before adding one makes the sheet count exactly 1, whatever feedScan
        // left.
        ScanLib.removeAllSheets()
        ScanLib.addScanSheet(0f)
        showBuildMenu()
    }

    /**
     * Three little-endian ints: once the bars are set to 30, 150 and 80, they read back as those
     * values.
     */
    private fun cylinder() = ByteBuffer.wrap(ScanLib.getCylinderPose()).order(ByteOrder.LITTLE_ENDIAN).let { listOf(it.int, it.int, it.int) }

    /** The fineness and the size of the cut part in the build data. */
    private fun MainActivity.buildParts(): Pair<Int, Int> = ByteBuffer.wrap(getBuildData()!!).order(ByteOrder.LITTLE_ENDIAN).let {
        // Skips a block whose length is the first int; a leading 8, for example, moves the
        // position to 12, just past it.
        it.position(4 + it.int)
        val fineness = it.int
        val calibSize = it.int
        // Steps over the calibration bytes so that the next int is the cut part's size.
        it.position(it.position() + calibSize)
        fineness to it.int
    }

    @Test
    fun cutBarsToggleAndFinenessAreWhatTheBuildSends() {
        val activity = buildMenu()
        val b = activity.binding
        b.buildMenuCutBottom.progress = 30
        b.buildMenuCutTop.progress = 150
        b.buildMenuCutDiameter.progress = 80
        assertEquals(listOf(30, 150, 80), listOf(activity.buildCutBottom, activity.buildCutTop, activity.buildCutDiameter))
        // Labels are zero-padded to three digits, so 30 shows as 030.
        assertEquals(listOf("030", "150", "080"), listOf(b.buildMenuCutBottomValue, b.buildMenuCutTopValue, b.buildMenuCutDiameterValue).map { it.text.toString() })
        assertEquals(listOf(30, 150, 80), cylinder())
        // Fineness 1 and a 12-byte cut part while the cut is on; after Cut off and Fineness 3
        // below, this becomes 3 to 0.
        assertEquals(1 to 12, activity.buildParts())

        b.buildMenuAdvanced.performClick()
        assertEquals(View.VISIBLE, b.buildMenuLayoutCut.visibility)
        assertEquals(View.VISIBLE, b.buildMenuLayoutBottom.visibility)
        b.buildMenuCutOff.performClick()
        assertEquals(View.GONE, b.buildMenuLayoutTop.visibility)
        b.buildMenuFineness3.performClick()
        assertEquals(3 to 0, activity.buildParts())
        b.buildMenuCutOn.performClick()
        assertEquals(View.VISIBLE, b.buildMenuLayoutDiameter.visibility)

        b.buildMenuPoints.performClick()
        assertEquals(View.VISIBLE, b.exportMenu.visibility)
        assertEquals(View.GONE, b.exportMenuLayoutFineness.visibility)
        assertTrue(activity.exportPointCloud)
        assertEquals(activity.text(R.string.main_tips_export_points), activity.tip())
    }

    @Test
    fun quitAsksAndGoesBackToTheScanMenuWithoutTheSheetsOrStays() {
        val activity = buildMenu()
        val b = activity.binding
        b.buildMenuQuit.performClick()
        assertEquals(View.VISIBLE, b.popupInfo.visibility)
        assertEquals(activity.text(R.string.popup_info_quit_build), b.popupInfoText.text.toString())
        // While the quit popup is open these clicks change nothing: fineness stays 1 and the build
        // menu stays up.
        b.buildMenuFineness0.performClick()
        b.buildMenuPoints.performClick()
        assertEquals(1, activity.buildParts().first)
        assertEquals(View.VISIBLE, b.buildMenu.visibility)
        b.popupInfoCancel.performClick()
        assertEquals(View.GONE, b.popupInfo.visibility)
        assertEquals(View.VISIBLE, b.buildMenu.visibility)
        // Cancel keeps the one sheet; only Confirm removes the sheets, as the 0 below shows.
        assertEquals(1, ScanLib.getNumOfSheets())

        b.buildMenuQuit.performClick()
        b.popupInfoConfirm.performClick()
        assertEquals(View.VISIBLE, b.scanMenu.visibility)
        assertEquals(View.GONE, b.buildMenu.visibility)
        assertEquals(MainActivity.MODE_SCAN, activity.mode)
        assertEquals(0, ScanLib.getNumOfSheets())
        assertEquals(activity.text(R.string.main_tips_scan_hint), activity.tip())
    }

    /**
     * Read after the gestures, and deleted before them, so it holds only this test's calls.
     */
    private val trace = File("target/scanlib-trace.txt")
    /**
     * Set at each ACTION_DOWN so that every later event of the gesture carries the same down time.
     */
    private var downTime = 0L

    private fun event(view: View, action: Int, vararg points: Pair<Float, Float>) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        // Each pointer's id equals its index, 0 or 1, so a two-finger gesture keeps the same ids
        // across its events.
        val properties = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second; pressure = 1f; size = 1f } }
        // Meta state, button state, device, edge flags, source and flags are all 0, and both
        // precisions are 1.
        val e = MotionEvent.obtain(downTime, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        view.dispatchTouchEvent(e)
        // The event goes back to the pool after dispatch and must not be used again.
        e.recycle()
        // Runs the clock 20 ms in 10 ms steps after each event, before the next one is sent.
        Phone.run(20, step = 10)
    }

    @Test
    fun gesturesOnTheViewReachTheScanLibraryInOrder() {
        val activity = buildMenu()
        // single() requires exactly one GraphicalFragment, and its view must exist once the build
        // menu is shown.
        val view = activity.supportFragmentManager.fragments.filterIsInstance<GraphicalFragment>().single().graphicalView!!
        // Waiting longer than the double-tap timeout keeps one tap from pairing with the next; the
        // 60 ms gap below is short enough to make a double tap.
        val pause = ViewConfiguration.getDoubleTapTimeout() + 100L
        trace.delete()
        val (down, up, move) = Triple(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE)

        event(view, down, 100f to 200f); event(view, up, 100f to 200f); Phone.run(pause)
        event(view, down, 300f to 300f); event(view, up, 300f to 300f); Phone.run(60)
        event(view, down, 300f to 300f); event(view, up, 300f to 300f); Phone.run(pause)
        event(view, down, 400f to 300f); event(view, move, 400f to 350f); event(view, move, 400f to 400f); event(view, up, 400f to 400f)
        Phone.run(pause)
        // Holding past the long-press timeout makes the following move a long-press drag, which is
        // traced with -1 as its last number.
        event(view, down, 200f to 200f); Phone.run(ViewConfiguration.getLongPressTimeout() + 100L)
        event(view, move, 250f to 250f); event(view, up, 250f to 250f); Phone.run(pause)
        event(view, down, 100f to 100f)
        // Pointer index 1 is packed into the action bits, which marks this as the second finger
        // going down.
        event(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f to 100f, 200f to 100f)
        event(view, move, 100f to 150f, 200f to 150f)
        event(view, move, 100f to 200f, 200f to 200f)
        event(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f to 200f, 200f to 200f)
        event(view, up, 100f to 200f); Phone.run(pause)
        event(view, down, 100f to 100f)
        event(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f to 100f, 200f to 100f)
        event(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f to 100f, 200f to 100f)
        event(view, up, 100f to 100f); Phone.run(pause)
        event(view, down, 200f to 200f); Phone.run(ViewConfiguration.getLongPressTimeout() + 100L)
        // A cancel with no up still ends the long press's manipulation.
        event(view, MotionEvent.ACTION_CANCEL, 200f to 200f)

        assertEquals(listOf(
            // the listener sees each event before the detector: an up ends a move before a tap
            "endManip", "clickDetermine 100 200",
            "endManip", "clickDetermine 300 300", "fitZoom", "endManip",
            "startManip 400 300 0 0 1", "manip 400 350 0 0", "manip 400 400 0 0", "endManip",
            "startManip 200 200 0 0 -1", "manip 250 250 0 0", "endManip",
            "startManip 100 100 200 100 2", "manip 100 150 200 150", "manip 100 200 200 200", "endManip",
            // a two-finger tap is no click; a cancelled long press ends its manipulation
            "endManip",
            "startManip 200 200 0 0 -1", "endManip",
        ), trace.readLines())
        // None of the gestures finishes the activity.
        assertFalse(activity.isFinishing)
    }
}
