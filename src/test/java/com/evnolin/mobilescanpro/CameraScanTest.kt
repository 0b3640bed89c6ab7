/*
 * Runs calibration and scanning in MainActivity with the BackCamera, Turntable and Cloud classes
 * and the scan engine. calibMenu connects the app, waits for the ready tip and opens the
 * calibration menu. The tests then click through the binding while Phone.run drives the clock and
 * samples the tip into a set, because tips change during a run and only their presence can be
 * checked. Turntable commands are counted before an action, so the assertions see only the
 * commands that action sent. ScanLib's sheet count is compared before and after each scan.
 */
package com.evnolin.mobilescanpro

import android.content.Context
import android.hardware.camera2.CaptureRequest
import android.util.Size
import android.view.View
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.camera.BackCamera
import stubs.cloud.Cloud
import stubs.phone.Phone
import stubs.turntable.Turntable

/** Calibration and scan, with the camera, turntable and scan engine stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CameraScanTest {
    private fun calibMenu(turntable: Turntable = Turntable(), camera: BackCamera = BackCamera()): MainActivity {
        val activity = connectApp(turntable, camera)
        // If Phone.until does not report the ready tip, the helper fails before any menu is
        // clicked.
        assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_ready) })
        activity.binding.topMenuScan.performClick()
        Phone.run(1000)
        return activity
    }

    /**
     * Null while the fragment has no preview reader; throws if there is no camera fragment.
     */
    private fun MainActivity.previewWidth() = cameraFragment!!.previewReader?.width

    @Test
    fun calibSettingsShowWhatTheCameraOffersAndAreKept() {
        val activity = calibMenu()
        val b = activity.binding
        // LD has no size for 1.5x; it is taken at 1x (960x540)
        assertEquals(0, activity.camHdIndex)
        assertEquals(0, activity.camZoomIndex)
        assertEquals(View.GONE, b.calibMenuRatio15.visibility)
        assertEquals(960, activity.previewWidth())
        // HD makes the 1.5x ratio available and raises the preview width from 960 to 1280.
        b.calibMenuHd.performClick()
        assertEquals(View.VISIBLE, b.calibMenuRatio15.visibility)
        assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_calib_zoom_changed) })
        assertEquals(1280, activity.previewWidth())
        b.calibMenuRatio2.performClick()
        // At HD, ratio 2 gives a 2880-wide preview; the width is awaited with until rather than
        // read at once.
        assertTrue(Phone.until { activity.previewWidth() == 2880 })

        // Marked calibrated by hand so the offset bar can be seen to clear it.
        activity.calibrated = true
        activity.updateCalibUI()
        b.calibMenuOffset.progress = 30
        assertFalse(activity.calibrated)
        assertEquals("30", b.calibMenuOffsetValue.text.toString())
        assertEquals(View.VISIBLE, b.calibMenuCalib.visibility)

        b.calibMenuAdvanced.performClick()
        assertEquals(View.VISIBLE, b.calibMenuLayoutUseSpeed.visibility)
        assertEquals(View.GONE, b.calibMenuLayoutSpeed.visibility)
        b.calibMenuUseSpeedOn.performClick()
        assertEquals(View.VISIBLE, b.calibMenuLayoutSpeed.visibility)
        b.calibMenuSpeed.progress = 3
        // A second Advanced click hides the offset row, and Quit then stores the use-speed choice
        // and the speed as strings.
        b.calibMenuAdvanced.performClick()
        assertEquals(View.GONE, b.calibMenuLayoutOffset.visibility)
        b.calibMenuQuit.performClick()
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        assertEquals("yes", prefs.getString("turntable_use_speed", null))
        assertEquals("3", prefs.getString("turntable_speed", null))
    }

    @Test
    fun aBackCameraWithoutFittingSizesIsPassedOverForOneThatHasThem() {
        // Camera "0" offers only 320x240, so the preview can reach 960 only through camera "1",
        // and it must do so within 5 s.
        BackCamera("0", yuvSizes = listOf(Size(320, 240))).install(RuntimeEnvironment.getApplication())
        val activity = launchApp(camera = BackCamera("1"))
        assertTrue(Phone.until(5_000) { activity.previewWidth() == 960 })
    }

    @Test
    fun calibrationFindsTheBoardCapturesBothSidesAndCalibratesOnTheCloud() {
        // A fresh directory for the Cloud on each run; finally closes the Cloud even when an
        // assertion fails.
        val cloud = Cloud(File("target/cloud-calib").apply { deleteRecursively() })
        try {
            val turntable = Turntable()
            val activity = calibMenu(turntable)
            // Commands sent before the calibration starts are left out of the comparison below.
            val sent = turntable.commands.size
            val tips = mutableSetOf<String>()
            activity.binding.calibMenuCalib.performClick()
            // Runs 116 s of clock in 200 ms steps and adds each tip seen.
            Phone.run(116_000, step = 200) { tips += activity.tip() }
            assertTrue(Phone.await(40) { activity.binding.calibMenu.visibility == View.VISIBLE })
        assertTrue(activity.calibrated)

            assertTrue(tips.any { it.startsWith("Detector 1:") })
            assertTrue(tips.any { it.startsWith("Side A") } && tips.any { it.startsWith("Side B") })
            assertEquals(listOf("M70T1", "M70T4", "G1F3.433", "G1X-30", "M71T1", "M71T4", "G1X360", "M70T1", "M70T4"),
                turntable.commands.drop(sent))
            // The first int counts corner records and the second counts captured images, one for
            // each side.
            val params = ByteBuffer.wrap(activity.calibData!!).order(ByteOrder.LITTLE_ENDIAN)
            assertTrue(params.int > 0)   // corner records
            assertEquals(2, params.int)  // an image of each side
            assertEquals(View.VISIBLE, activity.binding.calibMenuNext.visibility)
        } finally {
            cloud.close()
        }
    }

    @Test
    fun withNoBoardTheCalibrationStops() {
        // With the laserOnly scene, the camera shows no board.
        val camera = BackCamera().apply { scene = BackCamera::laserOnly }
        val activity = calibMenu(camera = camera)
        val tips = mutableSetOf<String>()
        activity.binding.calibMenuCalib.performClick()
        Phone.run(10_000) { tips += activity.tip() }
        assertTrue(activity.text(R.string.main_tips_calib_no_board) in tips)
        // With no board found, the finding-info tip must appear with -1 and "000" as its
        // arguments.
        assertTrue(activity.text(R.string.main_tips_calib_finding_info, -1, "000") in tips)
        assertEquals(View.VISIBLE, activity.binding.calibMenu.visibility)
        assertFalse(activity.calibrated)
    }

    @Test
    fun scanSettingsSetWhatStartUsesAndReachTheCamera() {
        val activity = calibMenu()
        val b = activity.binding
        b.calibMenuNext.performClick()
        // A local function, so each assertion reads the builder as it is at that moment.
        fun request() = activity.cameraFragment!!.previewBuilder!!
        // The request's exposure time is in nanoseconds; at the start it is 8 * 150000 = 1,200,000
        // ns.
        assertEquals(8 * 150000L, request().get(CaptureRequest.SENSOR_EXPOSURE_TIME))
        b.scanMenuExposure.progress = 10
        // Progress 10 gives an exposure of 12, so the request becomes 12 * 150000 = 1,800,000 ns.
        assertEquals(12, activity.scanExposureTime)
        assertEquals("12", b.scanMenuExposureValue.text.toString())
        assertEquals(12 * 150000L, request().get(CaptureRequest.SENSOR_EXPOSURE_TIME))
        // Auto exposure is off in the scan menu and back on after Quit.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, request().get(CaptureRequest.CONTROL_AE_MODE))
        b.scanMenuSize.progress = 9
        b.scanMenuBrightness.progress = 5
        b.scanMenuSharpness.progress = 20
        assertEquals(listOf(9, 5, 20), listOf(activity.scanBeanSize, activity.scanBrightness, activity.scanSharpness))
        // The size label has two digits, so 9 shows as 09.
        assertEquals("09", b.scanMenuSizeValue.text.toString())
        b.scanMenuBoth.performClick()
        b.scanMenuLightOn.performClick()
        // Both lasers sets the laser value to 2, and Light on sets the light value to 1.
        assertEquals(2, activity.laserOnScan)
        assertEquals(1, activity.lightOnScan)
        b.scanMenuQuit.performClick()
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, request().get(CaptureRequest.CONTROL_AE_MODE))
        assertEquals(View.VISIBLE, b.topMenu.visibility)
    }

    /**
     * Returns the tips seen and whether the top-right info ever held text during the run.
     */
    private fun scan(activity: MainActivity, seconds: Long): Pair<Set<String>, Boolean> {
        val tips = mutableSetOf<String>()
        var fps = false
        // Next opens the scan menu from the calibration menu, and Start begins the scan there.
        activity.binding.calibMenuNext.performClick()
        activity.binding.scanMenuStart.performClick()
        Phone.run(seconds * 1000, step = 200) {
            tips += activity.tip()
            fps = fps || activity.binding.topRightInfo.text.isNotEmpty()
        }
        return tips to fps
    }

    @Test
    fun aLeftLaserScanBuildsASheetAndOpensTheBuildMenu() {
        val turntable = Turntable()
        val activity = calibMenu(turntable)
        val sheets = ScanLib.getNumOfSheets()
        val sent = turntable.commands.size
        val (tips, fps) = scan(activity, 120)
        // Tips starting with "Points" must appear during the scan, and the top-right info must
        // show text at some point.
        assertTrue(tips.any { it.startsWith("Points") })
        assertTrue(fps)
        assertEquals(View.VISIBLE, activity.binding.buildMenu.visibility)
        assertEquals(activity.text(R.string.main_tips_build_hint), activity.tip())
        assertEquals(sheets + 1, ScanLib.getNumOfSheets())
        // The scan ends with these four commands and sends eight in all, counted from before it
        // started.
        assertEquals(listOf("M71T1", "G1F3.433", "G1X390", "M70T1"), turntable.commands.takeLast(4))
        assertEquals(8, turntable.commands.size - sent)
    }

    @Test
    fun aBothLaserScanRunsTwoRounds() {
        val turntable = Turntable()
        val activity = calibMenu(turntable)
        val sheets = ScanLib.getNumOfSheets()
        activity.binding.calibMenu.visibility = View.GONE
        activity.binding.scanMenuBoth.performClick()
        scan(activity, 240)
        assertEquals(View.VISIBLE, activity.binding.buildMenu.visibility)
        // Two rounds add two sheets, and the run ends with different commands than the
        // single-laser scan.
        assertEquals(sheets + 2, ScanLib.getNumOfSheets())
        assertEquals(listOf("M71T4", "G1X780", "M70T4"), turntable.commands.takeLast(3))
    }

    @Test
    fun aReplyThatIsNotOkDuringTheScanGivesTheScanMenu() {
        val faulty = object : Turntable() {
            // Any command starting with G1X3 gets "error" in place of the usual answer; the
            // single-laser scan sends G1X390, so its first round fails.
            override fun answer(line: String) = if (line.startsWith("G1X3")) "error" else super.answer(line)
        }
        val failing = calibMenu(faulty)
        scan(failing, 120)
        assertEquals(View.VISIBLE, failing.binding.scanMenu.visibility)
        assertEquals(failing.text(R.string.main_tips_scan_failed), failing.tip())
        // The toast names the round that failed.
        assertEquals(failing.text(R.string.toast_ble_scan_rotation_error, "first round"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }
}
