package com.evnolin.mobilescanpro

import android.view.View
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.cloud.Cloud
import stubs.phone.Phone

/** Cloud calibration, cloud build and update check, against the FTP stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private val root = File("target/cloud-test").apply { deleteRecursively() }
    private var cloud: Cloud? = null

    @After fun tearDown() { cloud?.close() }

    private fun start(worker: Boolean = true) = Cloud(root, worker = worker).also { cloud = it }

    private fun app() = launchApp("serial_no" to "SERIAL0123456789", "server_ip" to "127.0.0.1", "server_port" to "1")

    @Test
    fun calibrationDataComesBackAsCameraParameters() {
        val cloud = start()
        val activity = app()
        activity.focusLocked = true
        val capture = activity.getCornerData()!!
        activity.lifecycleScope.launch { activity.calibOnCloud(capture) }
        assertTrue(Phone.await(40) { activity.tip() == activity.text(R.string.main_tips_calib_success) })
        assertArrayEquals(capture, Cloud.unzip(cloud.server.listFiles()!!.single().readBytes()))
        assertArrayEquals(Cloud.cameraParameters(capture), activity.calibData)
        assertTrue(activity.calibrated)
        assertEquals(View.VISIBLE, activity.binding.calibMenuNext.visibility)
        assertEquals(View.GONE, activity.binding.bottomProgressbar.visibility)
    }

    @Test
    fun focusLostDuringTheRunOrNoServerFailTheCalibration() {
        start()
        val activity = app()
        activity.focusLocked = false
        activity.lifecycleScope.launch { activity.calibOnCloud(activity.getCornerData()!!) }
        assertTrue(Phone.await(40) { activity.tip() == activity.text(R.string.main_tips_calib_lost_focus_lock) })
        assertFalse(activity.calibrated)

        cloud!!.close()
        cloud = null
        activity.focusLocked = true
        activity.lifecycleScope.launch { activity.calibOnCloud(activity.getCornerData()!!) }
        assertTrue(Phone.await(20) { activity.tip() == activity.text(R.string.main_tips_calib_upload_failed) })
        assertFalse(activity.calibrated)
    }

    private fun buildMenu() = app().apply {
        calibData = Cloud.cameraParameters(getCornerData()!!)
        feedScan()
        showBuildMenu()
    }

    @Test
    fun buildUploadsTheScanAndOpensTheExportMenuWithTheModel() {
        val cloud = start()
        val activity = buildMenu()
        activity.binding.buildMenuBuild.performClick()
        assertTrue(Phone.await(40) { activity.binding.exportMenu.visibility == View.VISIBLE })
        val build = Cloud.unzip(cloud.server.listFiles()!!.single().readBytes())
        assertArrayEquals(activity.getBuildData(), build)
        assertArrayEquals(Cloud.model(build), activity.modelRawData)
        // 48 beans at fineness 1: every third one is a vertex
        assertEquals(16, java.nio.ByteBuffer.wrap(activity.modelRawData!!).order(java.nio.ByteOrder.LITTLE_ENDIAN).int)
        assertEquals(MainActivity.MODE_EXPORT, activity.mode)
        assertEquals(activity.text(R.string.main_tips_export_hint), activity.tip())
    }

    @Test
    fun aModelThatDoesNotUnzipGivesItsTipAndTheBuildMenu() {
        val cloud = start(worker = false)
        val activity = buildMenu()
        activity.binding.buildMenuBuild.performClick()
        assertTrue(Phone.await(20) { cloud.server.list()!!.isNotEmpty() })
        val upload = cloud.server.list()!!.single()
        File(cloud.client, "model-" + upload.removePrefix("scan-")).writeText("not a zip")
        assertTrue(Phone.await(40) { activity.binding.buildMenu.visibility == View.VISIBLE })
        assertEquals(activity.text(R.string.main_tips_build_unzip_failed), activity.tip())
        assertEquals(null, activity.modelRawData)
    }

    @Test
    fun updateCheckDownloadsOnlyANewerVersion() {
        val cloud = start()
        val activity = app()
        File(cloud.updates, "mobilescanpro-0.9.0-release.apk").writeText("old")
        File(cloud.updates, "mobilescanpro-1.0.1-release.apk").writeText("newer")
        activity.binding.topMenuSetting.performClick()
        activity.binding.settingMenuUpdate.performClick()
        assertTrue(Phone.await(20) { activity.binding.bottomProgressbar.visibility == View.GONE })
        assertEquals(activity.text(R.string.main_tips_updated, activity.expandVersionName("1.0.1")), activity.tip())
        assertEquals("newer", File(activity.getExternalFilesDir(null), "update/mobilescanpro-1.0.1-release.apk").readText())

        File(cloud.updates, "mobilescanpro-1.0.1-release.apk").delete()
        File(cloud.updates, "mobilescanpro-1.0.0-release.apk").writeText("same")
        activity.binding.settingMenuUpdate.performClick()
        assertTrue(Phone.await(20) { activity.binding.bottomProgressbar.visibility == View.GONE })
        assertEquals(activity.text(R.string.main_tips_no_update, "1.0.0"), activity.tip())

        // a newer file that can't be saved is no update
        File(cloud.updates, "mobilescanpro-1.0.2-release.apk").writeText("newest")
        File(activity.getExternalFilesDir(null), "update/mobilescanpro-1.0.2-release.apk").mkdirs()
        activity.binding.settingMenuUpdate.performClick()
        assertTrue(Phone.await(20) { activity.binding.bottomProgressbar.visibility == View.GONE })
        assertEquals(activity.text(R.string.main_tips_no_update, "1.0.0"), activity.tip())

        cloud.close()
        this.cloud = null
        activity.binding.settingMenuUpdate.performClick()
        assertTrue(Phone.await(20) { activity.binding.bottomProgressbar.visibility == View.GONE })
        assertEquals(activity.text(R.string.main_tips_offline), activity.tip())
    }
}
