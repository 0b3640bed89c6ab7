package com.evnolin.mobilescanpro.utils

object Constants {
    /**
     * Turntable speed factor for each calibration speed 0-3; it equals the camera's frame skip
     * (calibSpeed + 1), so every speed sees the board at the same turntable steps.
     */
    val CALIB_SPEED_RATES = floatArrayOf(1f, 2f, 3f, 4f)

    /** Largest drift of a corner between frames, in pixels, for each zoom 1x, 1.5x, 2x, 3x, 4x. */
    val CALIB_MAX_CORNER_DRIFT = floatArrayOf(2f, 3f, 4f, 6f, 8f)

    /** Tags that must be found before the corners are taken, for each zoom 1x, 1.5x, 2x, 3x, 4x. */
    val CALIB_NUM_TAG_FOUND = intArrayOf(12, 10, 8, 6, 4)
}
