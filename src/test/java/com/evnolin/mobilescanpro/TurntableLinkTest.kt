package com.evnolin.mobilescanpro

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.view.View
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowToast
import stubs.phone.Phone
import stubs.turntable.Turntable

/** Turntable link, the lasers of the menus and quit, against the turntable stand-in. */
@RunWith(RobolectricTestRunner::class)
class TurntableLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val setup = listOf("G50", "M71T1", "M71T4", "G1F3.433", "G1X-10", "G1X0", "M70T1", "M70T4")

    private fun connect(turntable: Turntable = Turntable()) = connectApp(turntable) to turntable

    @Test
    fun startReachesTheReadyTipThroughTheSetupCommands() {
        val (activity, turntable) = connect()
        assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_ready) })
        // the first reply also homes the turntable once more
        assertEquals("G50", turntable.commands.first())
        assertEquals(setup.drop(1), turntable.commands.drop(1).filter { it != "G50" })
        assertEquals(View.VISIBLE, activity.binding.topMenuScan.visibility)
        assertTrue(activity.bleReady && activity.bleInitialized)
        assertEquals(activity.bleCommandList.size, activity.bleReplyList.size)
        assertFalse(turntable.leftLaser || turntable.rightLaser)
    }

    @Test
    fun aReplyThatIsNotOkShowsTheInitErrorToast() {
        val (activity, _) = connect(object : Turntable() {
            override fun answer(line: String) = if (line.startsWith("G1F")) "busy" else super.answer(line)
        })
        assertTrue(Phone.until { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(activity.text(R.string.toast_ble_init_error), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.bleInitialized)
    }

    @Test
    fun noDeviceWithinTheScanPeriodShowsTheNoDeviceToast() {
        Phone.grantAll(app)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setState(BluetoothAdapter.STATE_ON)
        val activity = launchApp("serial_no" to "SERIAL0123456789")
        Phone.run(19_000)
        assertNull(ShadowToast.getTextOfLatestToast())
        Phone.run(1_500)
        assertEquals(activity.text(R.string.toast_ble_no_device, "Ble-Uno"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDisconnectClearsTheListsAndReconnects() {
        val (activity, turntable) = connect()
        assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_ready) })
        val sent = turntable.commands.size
        turntable.disconnect()
        Phone.run(100)
        assertTrue(activity.bleCommandList.isEmpty() && activity.bleReplyList.isEmpty())
        assertFalse(activity.bleInitialized)
        assertTrue(Phone.until { turntable.commands.size == sent + setup.size + 1 })
        assertEquals(setup.drop(1), turntable.commands.drop(sent).filter { it != "G50" })
    }

    @Test
    fun aDisconnectWhoseReconnectFailsFindsTheTurntableAgain() {
        val (activity, turntable) = connect()
        assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_ready) })
        Phone.run(20_000)
        val lost = turntable.gatt!!
        val sent = turntable.commands.size
        turntable.disconnect()
        // the old link can't be taken up again
        Shadow.extract<ShadowBluetoothGatt>(lost).gattCallback = null
        assertTrue(Phone.until { turntable.commands.size == sent + setup.size + 1 })
        assertTrue(turntable.gatt !== lost && Shadow.extract<ShadowBluetoothGatt>(lost).isClosed)
        assertTrue(activity.bleReady && activity.bleInitialized)
    }

    @Test
    fun theCalibAndScanMenusSwitchTheLasers() {
        val (activity, turntable) = connect()
        assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_ready) })
        val binding = activity.binding
        binding.topMenuScan.performClick()
        assertTrue(Phone.until { turntable.leftLaser && turntable.rightLaser })
        binding.calibMenuQuit.performClick()
        assertTrue(Phone.until { !turntable.leftLaser && !turntable.rightLaser })
        binding.topMenuScan.performClick()
        binding.calibMenuNext.performClick()
        assertEquals(View.VISIBLE, binding.scanMenu.visibility)
        assertTrue(Phone.until { turntable.leftLaser && turntable.rightLaser })
        binding.scanMenuQuit.performClick()
        assertTrue(Phone.until { !turntable.leftLaser && !turntable.rightLaser })
        assertEquals(View.VISIBLE, binding.topMenu.visibility)
    }

    private class ExitCalled : SecurityException("the app ended the process")

    @Test
    fun quitClosesTheLinkAndFinishes() {
        val (activity, turntable) = connect()
        assertTrue(Phone.until { activity.tip() == activity.text(R.string.main_tips_ready) })
        val service = activity.bleService!!
        var exitStatus: Int? = null
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) { }
            override fun checkExit(status: Int) { exitStatus = status; throw ExitCalled() }
        })
        try {
            activity.binding.topMenuQuit.performClick()
            Phone.until { exitStatus != null }
        } finally {
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
        assertEquals(0, exitStatus)
        assertTrue(activity.isFinishing)
        assertNull(service.bluetoothGatt)
        assertTrue(Shadow.extract<org.robolectric.shadows.ShadowBluetoothGatt>(turntable.gatt).isClosed)
    }
}
