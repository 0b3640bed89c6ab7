/*
 * Each call creates a new MediaActionSound with the shutter click already loaded.
 */
package com.evnolin.mobilescanpro.camera

import android.media.MediaActionSound

object MediaSoundLoader: ()-> MediaActionSound {
    override operator fun invoke(): MediaActionSound = MediaActionSound().apply{ load(MediaActionSound.SHUTTER_CLICK) }
}
