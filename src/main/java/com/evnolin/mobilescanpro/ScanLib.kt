/*
 * Declares a Kotlin singleton whose members are all implemented in the native library "scan" and
 * reached through JNI. The library is loaded by the object's initializer, which runs on the first
 * access to ScanLib, so it is loaded before any external function can be called. No state is held
 * on the Kotlin side, and every argument and result passes straight to or from native code.
 */
package com.evnolin.mobilescanpro

import android.content.res.AssetManager

/**
 * None of the functions are marked JvmStatic, so each one is an instance method on the singleton's
 * INSTANCE. Its native counterpart receives that instance as its object argument.
 */
object ScanLib {
    init {
        // If the library cannot be found or loaded, this throws and the object fails to
        // initialize. Every later access to ScanLib then fails as well.
        System.loadLibrary("scan")
    }

    /**
     * This external function named init is an ordinary method, separate from the initializer block
     * above. JNI binds it by package, class and method name, so renaming or moving any member here
     * breaks its link to the native symbol.
     */
    external fun init(assetManager: AssetManager, storagePath: String, yuvWidth: Int, yuvHeight: Int)
    external fun resize(width: Int, height: Int)
    external fun render()
    external fun putYUVData(data: ByteArray, uStride: Int, width: Int, height: Int, yuvWidth: Int, yuvHeight: Int, offset: Float)
    external fun buildPoints(data: FloatArray, time: Long): IntArray
    external fun buildNormals(acc: FloatArray, time: Long): Boolean
    external fun getImageU8(): ByteArray
    external fun clickDetermine(cx: Float, cy: Float): Int
    external fun enableShowModel(enable: Boolean)
    external fun getBeans(): FloatArray
    external fun getPointAccumulators(): FloatArray
    external fun startManip(primPos: FloatArray, secPos: FloatArray, ptrNum: Int)
    external fun manip(primPos: FloatArray, secPos: FloatArray)
    external fun endManip()
    external fun enableDetectorAuto(enable: Boolean)
    external fun meshFromObj(data: ByteArray, index: Int): Boolean
    external fun meshFromRaw(data: ByteArray, index: Int): Boolean
    external fun meshToObj(index: Int): ByteArray
    external fun changeImageSize(width: Int, height: Int)
    external fun saveRGBData(data: IntArray, width: Int, height: Int)
    external fun archiveModel(): ByteArray
    external fun unarchiveModel(data: ByteArray): Boolean
    external fun setCameraParas(data: ByteArray): Boolean
    external fun removeModel()
    external fun setPointSize(pointSize: Float)
    external fun enableCamera(enable: Boolean)
    external fun setCornerDrift(drift: Float)
    external fun acceptCalibCorners(data: ByteArray, time: Long): IntArray
    external fun setBeansPerLine(n: Int)
    external fun setLaserIndex(laserIdx: Int, roundIdx: Int)
    external fun setScanTexture(data: ByteArray)
    external fun enableScan(enable: Boolean)
    external fun rewindScan()
    external fun extractBeans(data: ByteArray, time: Long): FloatArray
    external fun getNumOfSheets(): Int
    external fun popScanSheet()
    external fun clearScanBeans()
    external fun getScanBeans(): ByteArray
    external fun enableShowSheets(enable: Boolean)
    external fun setSheetColor(color: FloatArray)
    external fun setSheetBlend(blend: FloatArray)
    external fun removeAllSheets()
    external fun archiveSheets(): ByteArray
    external fun unarchiveSheets(data: ByteArray): Boolean
    external fun compressSheets(): ByteArray
    external fun enableYUV(enable: Boolean)
    external fun enableUseBrightness(enable: Boolean)
    external fun enableShowCylinder(enable: Boolean)
    external fun findTags(data: ByteArray): Int
    external fun setBoardSide(side: Int)
    external fun getCylinderPose(): ByteArray
    external fun setCylinderPose(bottom: Int, top: Int, diameter: Int)
    external fun getCutPlaneHeight(): Float
    external fun setCutPlaneHeight(height: Int)
    external fun getImageU8C3(): ByteArray
    external fun getScanTexture(): ByteArray
    external fun clearLaserBeans()
    external fun getLaserBeans(): ByteArray
    external fun getCalibImages(): ByteArray
    external fun getCalibCorners(): ByteArray
    external fun clearCalibCorners()
    external fun setYReference(data: ByteArray)
    external fun clearYReference()
    external fun getAccumulators(): FloatArray
    external fun getNumOfCalib(): Int
    external fun getMatrixAccumulators(): FloatArray
    external fun setMinBrightness(value: Float)
    external fun setYUVAlpha(alpha: Float)
    external fun addScanSheet(angle: Float): Boolean
    external fun setDetectorIndex(index: Int)
    external fun getDetectorIndex(): Int
    external fun loadScanDemo(data: ByteArray)
    external fun fitZoom()
    external fun setMinIntensity(value: Float)
    external fun setMinSharpness(value: Float)
    /**
     * Like every member here, this links to its native implementation only when it is first
     * called, so a missing symbol throws UnsatisfiedLinkError at that call rather than when the
     * library loads.
     */
    external fun setMaxBeanSize(size: Int)
}
