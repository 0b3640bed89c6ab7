package com.evnolin.mobilescanpro

import android.content.Context
import com.evnolin.mobilescanpro.service.BleService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubs.camera.BackCamera
import stubs.phone.Phone
import stubs.turntable.Turntable

const val PREFS = "com.evnolin.mobilescanpro.Setting"

/** Launches MainActivity as the phone would, with the back camera in place and [prefs] set. */
fun launchApp(vararg prefs: Pair<String, String>, camera: BackCamera = BackCamera()): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    camera.install(app)
    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .apply { prefs.forEach { (key, value) -> putString(key, value) } }.commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Launches MainActivity with the turntable in range and a known serial, as far as the ready tip. */
fun connectApp(turntable: Turntable = Turntable(), camera: BackCamera = BackCamera()): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    Phone.grantAll(app)
    turntable.install(app)
    Phone.serve(app, BleService::class.java)
    return launchApp("serial_no" to "SERIAL0123456789", "server_ip" to "127.0.0.1", "server_port" to "1", camera = camera)
}

/** Scan data as a scan round leaves it: a 64x48 frame with a laser line on column 20, one bean a row. */
fun feedScan() {
    ScanLib.setBeansPerLine(1)
    ScanLib.setMinBrightness(30f)
    ScanLib.enableUseBrightness(true)
    ScanLib.enableScan(true)
    ScanLib.rewindScan()
    ScanLib.clearScanBeans()
    val frame = ByteArray(64 * 48) { if (it % 64 == 20) 200.toByte() else 10 }
    ScanLib.putYUVData(frame + ByteArray(64 * 24), 1, 64, 48, 64, 48, 0.5f)
    ScanLib.extractBeans(ScanLib.getImageU8(), 1L)
    ScanLib.buildPoints(ScanLib.getBeans(), 1L)
    ScanLib.enableScan(false)
}

/** MainActivity shown at its build menu after a scan. */
fun MainActivity.showBuildMenu() {
    binding.topMenu.visibility = android.view.View.GONE
    binding.buildMenu.visibility = android.view.View.VISIBLE
    mode = MainActivity.MODE_BUILD
}

fun MainActivity.tip() = binding.mainTips.text.toString()

fun MainActivity.text(id: Int, vararg args: Any) = getString(id, *args)
