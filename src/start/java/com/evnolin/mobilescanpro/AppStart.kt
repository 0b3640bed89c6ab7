/*
 * Launches the app once under Robolectric with the Host, Cloud, BackCamera, Turntable and BLE
 * service objects running, then reports what it showed. The set-up order matters: permissions,
 * camera, turntable and BLE service go onto the application before MainActivity is built. The
 * Host's address and port are written into the app's preferences before launch, so the activity
 * finds them when it starts. Phone.run then drives the app's clock, and each step compares the tip
 * and the toast count with what was last printed. After the run the window is drawn to a PNG and
 * both servers are closed.
 */
package com.evnolin.mobilescanpro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import com.evnolin.mobilescanpro.service.BleService
import stubs.camera.BackCamera
import stubs.cloud.Cloud
import stubs.host.Host
import stubs.phone.Phone
import stubs.turntable.Turntable

/**
 * The start (no test): MainActivity launched in Robolectric with the stand-ins up. It prints each
 * main tip and toast the app shows while it runs (start.seconds of its clock, 20 by default) and
 * saves a screenshot of its window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Phone.grantAll(app)
        BackCamera().install(app)
        val turntable = Turntable().apply { install(app) }
        Phone.serve(app, BleService::class.java)
        // The host.port and host.serial system properties override these defaults, and the printed
        // port is read back from the Host rather than from the property.
        val host = Host(System.getProperty("host.port", "0").toInt(),
            System.getProperty("host.serial", "MSP-STANDIN-0001"), File("target/host"))
        println("host stand-in on 127.0.0.1:${host.port}")
        val cloud = Cloud(File("target/cloud"))
        println("cloud and update FTP stand-in on 127.0.0.1:21")
        // commit() writes synchronously, so both values are stored before buildActivity runs.
        app.getSharedPreferences("com.evnolin.mobilescanpro.Setting", Context.MODE_PRIVATE).edit()
            .putString("server_ip", "127.0.0.1")
            .putString("server_port", host.port.toString())
            .commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The launch tip is printed once here, so the loop prints only later changes.
        var tip = activity.binding.mainTips.text.toString().also { println("tip: $it") }
        var toasts = 0
        Phone.run(1000L * (System.getProperty("start.seconds") ?: "20").toInt()) {
            activity.binding.mainTips.text.toString().takeIf { it != tip }?.let { tip = it; println("tip: $it") }
            // Only a count above the last one seen prints, and only the latest toast's text is
            // read, so two toasts within one step print just the later one.
            ShadowToast.shownToastCount().takeIf { it > toasts }?.let {
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
                toasts = it
            }
        }

        val decor = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which comes from the landscape
        // qualifier in @Config.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        println("serial number: ${activity.serialNo}")
        println("turntable commands: ${turntable.commands}")
        host.close()
        cloud.close()
    }
}
