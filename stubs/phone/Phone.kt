/*
 * Stand-in for the phone that runs the app (see README): Robolectric's loopers and clock, stepped
 * forward together, while the app's IO threads run on the wall clock.
 */
package stubs.phone

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

object Phone {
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

    private fun step(millis: Long) {
        ShadowLooper.getAllLoopers()
            .filter { it != Looper.getMainLooper() && it.thread.isAlive }
            .forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        Thread.sleep(2)
    }
}
