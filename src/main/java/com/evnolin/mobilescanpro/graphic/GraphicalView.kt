/*
 * A GLSurfaceView that asks for an RGBA8888 surface with a 24-bit depth buffer and an OpenGL ES 3
 * context, and passes drawing, resizing and setup to ScanLib through an inner renderer. It draws
 * only when a render is requested. It keeps its EGL context across pause where the device allows.
 */
package com.evnolin.mobilescanpro.graphic

import android.content.Context
import android.content.res.AssetManager
import android.graphics.PixelFormat
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import com.evnolin.mobilescanpro.ScanLib
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class GraphicalView(context: Context?, private val assetManager: AssetManager?) : GLSurfaceView(context) {
    private var renderer: GraphicalRenderer? = null

    /**
     * The config chooser and client version must be set before setRenderer, which GLSurfaceView
     * enforces.
     */
    init {
        holder.setFormat(PixelFormat.RGBA_8888)
        setEGLConfigChooser(8, 8, 8, 8, 24, 0)
        setEGLContextClientVersion(3)
        renderer = GraphicalRenderer()
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
        preserveEGLContextOnPause = true
    }

    private inner class GraphicalRenderer : Renderer {
        override fun onDrawFrame(unused: GL10?) {
            ScanLib.render()
        }

        override fun onSurfaceChanged(unused: GL10, width: Int, height: Int) {
            // The GL viewport and ScanLib both get the full surface size.
            GLES30.glViewport(0, 0, width, height)
            ScanLib.resize(width, height)
        }

        override fun onSurfaceCreated(unused: GL10, config: EGLConfig) {
            GLES30.glClearColor(0.3f, 0.4f, 0.3f, 1.0f)
            // Without an AssetManager, ScanLib.init is skipped; it gets a fixed 960 by 540 size
            // until onSurfaceChanged reports the real one.
            if (assetManager != null) {
                ScanLib.init(assetManager, getStoragePath(), 960, 540)
            }
        }

        private fun getStoragePath(): String {
            // Uses the app's external files directory, or an empty string when it is unavailable.
            val dir = context.getExternalFilesDir(null)
            return if (dir != null) dir.absolutePath else ""
        }
    }

    companion object {
        private const val TAG = "GraphicalView"
    }
}
