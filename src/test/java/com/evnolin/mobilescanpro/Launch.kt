package com.evnolin.mobilescanpro

import android.content.Context
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubs.camera.BackCamera

const val PREFS = "com.evnolin.mobilescanpro.Setting"

/** Launches MainActivity as the phone would, with the back camera in place and [prefs] set. */
fun launchApp(vararg prefs: Pair<String, String>): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    BackCamera().install(app)
    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .apply { prefs.forEach { (key, value) -> putString(key, value) } }.commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun MainActivity.tip() = binding.mainTips.text.toString()

fun MainActivity.text(id: Int, vararg args: Any) = getString(id, *args)
