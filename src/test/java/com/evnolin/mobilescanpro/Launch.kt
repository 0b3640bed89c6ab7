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

fun MainActivity.tip() = binding.mainTips.text.toString()

fun MainActivity.text(id: Int, vararg args: Any) = getString(id, *args)
