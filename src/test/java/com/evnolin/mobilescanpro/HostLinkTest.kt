package com.evnolin.mobilescanpro

import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.host.Host
import stubs.phone.Phone

/** Serial number, export to the host and settings, against the host stand-in. */
@RunWith(RobolectricTestRunner::class)
class HostLinkTest {
    private val outDir = File("target/host-test").apply { deleteRecursively() }
    private val host = Host(0, "SERIAL0123456789", outDir)

    @After fun tearDown() = host.close()

    private fun hostPrefs(port: Int = host.port) = arrayOf("server_ip" to "127.0.0.1", "server_port" to "$port")

    /** A loopback server that answers each connection with [reply] after reading [read] bytes. */
    private fun oddHost(read: Int, reply: ByteArray): ServerSocket =
        ServerSocket(0, 8, InetAddress.getLoopbackAddress()).also { server ->
            thread(isDaemon = true) {
                while (true) {
                    val socket = try { server.accept() } catch (e: Exception) { break }
                    socket.use { it.getInputStream().readNBytes(read); it.getOutputStream().write(reply) }
                }
            }
        }

    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun serialIsAskedStoredAndUnlocksTheMenuOnceBleIsReady() {
        val activity = launchApp(*hostPrefs())
        assertTrue(Phone.until { activity.serialNo != null })
        assertEquals("SERIAL0123456789", activity.serialNo)
        assertEquals("SERIAL0123456789", activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("serial_no", null))
        assertEquals(activity.text(R.string.main_tips_init), activity.tip())

        activity.bleReady = true
        activity.bleInitialized = true
        activity.lifecycleScope.launch(Dispatchers.IO) { activity.acquireSerialNo() }
        assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_ready) })
        assertEquals(View.VISIBLE, activity.binding.topMenuScan.visibility)
    }

    @Test
    fun shortSerialAnswerAndNoHostGiveTheirTips() {
        oddHost(1, "SHORT".toByteArray()).use { odd ->
            val activity = launchApp(*hostPrefs(odd.localPort))
            assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_no_serial) })
            assertEquals(null, activity.serialNo)
        }
        val activity = launchApp(*hostPrefs(closedPort()))
        assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_no_host) })
    }

    private fun rawModel(vertices: Int, patches: Int): ByteArray =
        ByteBuffer.allocate(8 + vertices * 24 + patches * 12).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(vertices)
            repeat(vertices * 6) { putFloat(it * 0.5f - 3f) }
            putInt(patches)
            repeat(patches * 3) { putInt(it % vertices) }
        }.array()

    private fun modelExportMenu(port: Int, model: ByteArray?): MainActivity =
        launchApp("serial_no" to "SERIAL0123456789", *hostPrefs(port)).apply {
            binding.topMenu.visibility = View.GONE
            binding.exportMenu.visibility = View.VISIBLE
            mode = MainActivity.MODE_EXPORT
            modelRawData = model
        }

    @Test
    fun modelAndPointCloudReachTheHostDecoded() {
        val model = rawModel(5, 7)
        val activity = modelExportMenu(host.port, model)
        activity.binding.exportMenuObj.performClick()
        activity.binding.exportMenuExport.performClick()
        assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_export_success) })
        assertEquals(View.VISIBLE, activity.binding.exportMenu.visibility)
        assertEquals("export-1.obj", host.saved.single().name)
        assertArrayEquals(model, host.saved.single().readBytes())

        activity.binding.exportMenu.visibility = View.GONE
        activity.binding.buildMenu.visibility = View.VISIBLE
        activity.binding.buildMenuPoints.performClick()
        activity.binding.exportMenuExport.performClick()
        assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_export_points_success) })
        assertEquals("export-2.points", host.saved[1].name)
        assertArrayEquals(ScanLib.archiveSheets(), host.saved[1].readBytes())
    }

    @Test
    fun failedNoModelAndNoHostExportsGiveTheirTips() {
        oddHost(6, ByteArray(0)).use { odd ->
            val activity = modelExportMenu(odd.localPort, rawModel(4, 4))
            activity.binding.exportMenuExport.performClick()
            assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_export_failed) })
            activity.exportPointCloud = true
            activity.binding.exportMenuExport.performClick()
            assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_export_points_failed) })
        }
        val activity = modelExportMenu(closedPort(), null)
        activity.binding.exportMenuExport.performClick()
        assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_export_no_model) })
        activity.modelRawData = rawModel(4, 4)
        activity.binding.exportMenuExport.performClick()
        assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_no_host) })
        assertEquals(View.VISIBLE, activity.binding.exportMenu.visibility)
    }

    @Test
    fun quitFromPointsGoesBackAndFromAModelAsksFirst() {
        val activity = modelExportMenu(host.port, rawModel(4, 4))
        val binding = activity.binding
        binding.exportMenuQuit.performClick()
        assertEquals(View.VISIBLE, binding.popupInfo.visibility)
        binding.popupInfoCancel.performClick()
        assertEquals(View.VISIBLE, binding.exportMenu.visibility)
        binding.exportMenuQuit.performClick()
        binding.popupInfoConfirm.performClick()
        assertEquals(View.GONE, binding.popupInfo.visibility)
        assertEquals(View.VISIBLE, binding.buildMenu.visibility)

        binding.buildMenuPoints.performClick()
        binding.exportMenuQuit.performClick()
        assertEquals(View.GONE, binding.popupInfo.visibility)
        assertEquals(View.VISIBLE, binding.buildMenu.visibility)
        assertEquals(MainActivity.MODE_BUILD, activity.mode)
    }

    @Test
    fun settingMasksKeepGoodInputAndQuitSavesForTheNextStart() {
        val activity = launchApp("serial_no" to "SERIAL0123456789", *hostPrefs())
        val binding = activity.binding
        binding.topMenuSetting.performClick()
        binding.settingMenuIp.setText("127.0.0.2")
        binding.settingMenuIp.setText("127.0.0.256")
        binding.settingMenuIp.setText("127.0.0.x")
        assertEquals("127.0.0.2", binding.settingMenuIp.text.toString())
        binding.settingMenuPort.setText("40001")
        binding.settingMenuPort.setText("400012")
        binding.settingMenuPort.setText("4a")
        assertEquals("40001", binding.settingMenuPort.text.toString())
        binding.settingMenuIp.onEditorAction(EditorInfo.IME_ACTION_DONE)
        binding.settingMenuPort.onEditorAction(EditorInfo.IME_ACTION_DONE)
        binding.settingMenuQuit.performClick()
        assertEquals(View.VISIBLE, binding.topMenu.visibility)

        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("127.0.0.2", next.hostIpAddress)
        assertEquals("40001", next.binding.exportMenuPort.text.toString())

        next.binding.settingMenuAbout.performClick()
        assertEquals("Mobile Scan Pro, version 1.0.0", ShadowToast.getTextOfLatestToast())
    }
}
