/*
 * Sets the left laser, then the right, to the given states.
 */
package com.evnolin.mobilescanpro

suspend fun MainActivity.setLasers(left: Boolean, right: Boolean) {
    toggleLeftLaser(left)
    toggleRightLaser(right)
}
