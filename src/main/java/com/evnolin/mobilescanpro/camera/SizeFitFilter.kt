/*
 * Accepts sizes at least as wide and as tall as the given minimums; equal sizes pass.
 */
package com.evnolin.mobilescanpro.camera

import android.util.Size

class SizeFitFilter(private val width: Int, private val height: Int): (Size)->Boolean {
    override operator fun invoke(size: Size): Boolean = size.width >= width && size.height >= height
}
