/*
 * Stand-in for the phone that runs the app (see README): Robolectric's loopers and clock, stepped
 * forward together, while the app's IO threads run on the wall clock.
 */
package stubs.phone

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

object Phone {
    private val devices = java.util.concurrent.ConcurrentHashMap<String, () -> Unit>()

    /** A device that does its part at each step of the phone (a camera delivers a frame). */
    fun attach(name: String, step: () -> Unit) { devices[name] = step }

    /** Gives the app every permission it asks for, as a user who says yes. */
    fun grantAll(context: Context) {
        val app = context.applicationContext as android.app.Application
        val info = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions.orEmpty())
    }

    /** Lets the app bind [service], which the phone creates as Android would. */
    fun <T : Service> serve(context: Context, service: Class<T>): T {
        val created = Robolectric.buildService(service).create().get()
        val app = context.applicationContext as android.app.Application
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, service),
            created.onBind(Intent(app, service)))
        return created
    }

    /** Runs the app for [millis] of its clock, in [step]s, calling [each] after every step. */
    fun run(millis: Long, step: Long = 50, each: () -> Unit = {}) {
        var elapsed = 0L
        while (elapsed < millis) {
            step(step)
            each()
            elapsed += step
        }
    }

    /** Runs the app until [done] holds, for at most [millis] of its clock; returns [done]. */
    fun until(millis: Long = 30_000, step: Long = 50, done: () -> Boolean): Boolean {
        var elapsed = 0L
        while (!done() && elapsed < millis) {
            step(step)
            elapsed += step
        }
        return done()
    }

    /** Runs the app until [done] holds, for at most [seconds] of the wall clock; returns [done]. */
    fun await(seconds: Long, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < deadline) {
            step(10)
            Thread.sleep(20)
        }
        return done()
    }

    private fun step(millis: Long) {
        devices.values.forEach { it() }
        ShadowLooper.getAllLoopers()
            .filter { it != Looper.getMainLooper() && it.thread.isAlive }
            .forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        Thread.sleep(2)
    }
}
