/*
 * Runs the back camera through Camera2 as a headless, retained fragment and feeds its frames into
 * ScanLib's scan pipeline. onResume starts a HandlerThread and initCamera, which picks a camera
 * and sizes, builds a YUV preview reader and a JPEG photo reader, and starts a repeating preview
 * request. onPause closes all of it under cameraOpenCloseLock and then stops the thread. Each
 * preview frame is copied into a YUV buffer and handed to ScanLib; in calibration or scan mode the
 * gray image then enters imageChannel, and the three coroutines started in onCreate chain the
 * work: processImage feeds beanChannel, processBean feeds accChannel, and processAcc ends in
 * ScanLib.buildNormals. Every send uses trySend on a five-slot channel, so a stage that falls
 * behind loses items instead of blocking the stage before it.
 */
package com.evnolin.mobilescanpro.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.ImageReader
import android.media.MediaActionSound
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.Surface
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

import com.evnolin.mobilescanpro.MainActivity
import com.evnolin.mobilescanpro.ScanLib
import com.evnolin.mobilescanpro.utils.Constants
import com.evnolin.mobilescanpro.utils.ImageHelper

import java.util.ArrayDeque

import kotlin.coroutines.suspendCoroutine
import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.onClosed
import kotlinx.coroutines.sync.Semaphore

class CameraFragment : Fragment() {
    /**
     * Created lazily on first use; onDestroy releases it.
     */
    private val mediaActionSound: MediaActionSound by lazy { MediaActionSound() }
    private val cameraManager: CameraManager by lazy {
        requireContext().applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
    /**
     * Set by initOutputSizes to the smallest JPEG size that is at least half the largest one in
     * both dimensions; it sizes the photo reader.
     */
    private var photoSize: Size? = null
    private var exposureStep = 0.0f                 // exposure compensation setting
    private var exposureCorrectionMinValue = 0.0f   // exposure compensation setting
    private var exposureCorrectionMaxValue = 0.0f   // exposure compensation setting
    private var exposureCorrectionValue = 0.0f      // exposure compensation setting
    private var flashSupported = false
    private var dualCamera: DualCamera?=null
    private var exposureCorrectionSupported = false
    private var previewSize: Size? = null
    /**
     * Zoom factors indexed by zoomIndex, in ascending order; each column of previewSizeList holds
     * the preview size for one of them.
     */
    private val scanZooms = arrayOf(1.0f, 1.5f, 2.0f, 3.0f, 4.0f)
    /**
     * Scan resolutions indexed by hdIndex; the one chosen becomes scanSize, which changeImageSize
     * passes to ScanLib.
     */
    private val scanSizeList = arrayOf(Size(960, 540), Size(1280,720), Size(1920,1080))
    /**
     * One row per scan size and one nullable entry per zoom, filled by initOutputSizes; a null
     * entry means no YUV output size is large enough for that zoom.
     */
    private val previewSizeList = ArrayList<ArrayList<Size?>>()
    private var scanSize: Size? = null
    /**
     * Empty until findCameraId succeeds; initCamera searches again on every call while it stays
     * empty.
     */
    private var cameraId = ""
    /**
     * Stored only after the session and its repeating request have started, and cleared in
     * unInitCamera; both preview-change methods return at once while it is null.
     */
    internal var cameraDevice: CameraDevice? = null
    private val isCameraOn: Boolean
        get() = cameraDevice != null
    /**
     * Serialises opening in initCamera against closing in unInitCamera; it is a coroutine
     * Semaphore, so acquire suspends rather than blocking the main thread.
     */
    private val cameraOpenCloseLock = Semaphore(1)
    /**
     * changeCameraPreview and changeCameraPreviewFast release this on each return path but never
     * acquire it, so it must already be held when either is called.
     */
    val previewChangingLock = Semaphore(1)
    private var cameraThread: HandlerThread? = null
    internal var cameraHandler: Handler? = null
        private set
    /**
     * Written only through setUpPreviewOutput and unInitCamera; other classes in the module may
     * read it.
     */
    internal var previewReader: ImageReader? = null
        private set
    private var photoReader: ImageReader? = null
    /**
     * Every control method rebuilds this from the one shared previewBuilder, so settings
     * accumulate: a torch switched on stays on in the request built by a later focus change.
     */
    internal var previewRequest: CaptureRequest? = null
    internal var previewBuilder: CaptureRequest.Builder? = null
    internal var captureSession: CameraCaptureSession? = null
    private var imageJob: Job? = null
    /**
     * Capacity 5 for each of the three channels: producers use trySend, so an item arriving while
     * five are pending is dropped rather than queued.
     */
    private var imageChannel = Channel<CombinedImageData>(5)
    private var beanJob: Job? = null
    private var beanChannel = Channel<CombinedBeanData>(5)
    private var accJob: Job? = null
    private var accChannel = Channel<CombinedAccData>(5)

    /**
     * timeStamp carries the source frame's Image.timestamp through every stage of the pipeline.
     */
    private data class CombinedImageData(val data: ByteArray, val timeStamp: Long)
    internal data class CombinedBeanData(val data: FloatArray, val stats: FloatArray, val timeStamp: Long)
    private data class CombinedAccData(val data: FloatArray, val timeStamp: Long)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // retainInstance = true so that this fragment
        // and its state will not be destroyed on config changes
        retainInstance = true

        // The consumers start once per fragment instance and keep running across pause and resume;
        // only onDestroy stops them.
        accJob = processAcc()
        beanJob = processBean()
        imageJob = processImage()
    }

    override fun onResume() {
        super.onResume()
        // The thread must exist before initCamera runs, because the readers' listeners and the
        // camera state callbacks are posted to cameraHandler.
        startCameraThread()
        lifecycleScope.launch(Dispatchers.Main) {
            initCamera()
        }
    }

    override fun onPause() {
        // The device and readers are closed before the thread that delivers their callbacks is
        // stopped; the coroutine is dispatched after onPause has returned.
        lifecycleScope.launch(Dispatchers.Main) {
            unInitCamera()
            stopCameraThread()
        }
        super.onPause()
    }

    override fun onDestroy() {
        lifecycleScope.launch(Dispatchers.Default) {
            // Consumers are cancelled and joined first so the draining loops below do not race
            // them; each loop discards leftovers until tryReceive fails on an empty channel.
            imageJob?.cancelAndJoin()
            beanJob?.cancelAndJoin()
            accJob?.cancelAndJoin()
            while (true) {
                if (imageChannel.tryReceive().isFailure) break
            }
            while (true) {
                if (beanChannel.tryReceive().isFailure) break
            }
            while (true) {
                if (accChannel.tryReceive().isFailure) break
            }
            imageJob = null
            beanJob = null
            accJob = null
        }
        // This runs at once, while the cleanup coroutine above may still be running.
        mediaActionSound.release()
        super.onDestroy()
    }

    /**
     * Returns the id of the first back-facing camera for which initOutputSizes finds usable sizes
     * and records that camera's flash and exposure compensation data, or an empty string if none
     * qualifies. initOutputSizes rewrites previewSizeList and photoSize even for cameras it then
     * rejects. Example: a compensation range of -12..12 with a step of 1/6 gives a min of -2.0 and
     * a max of 2.0.
     */
    private fun findCameraId(): String {
        cameraManager.cameraIdList
            .map { Pair(cameraManager.getCameraCharacteristics(it), it) }
            .filter { it.first.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK }
            .forEach {
                val scalerMap = it.first.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                if (scalerMap != null && initOutputSizes(scalerMap, scanZooms)) {
                    flashSupported = it.first.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
                    val correction = it.first.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
                    exposureStep = it.first.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat() ?: 0.0f
                    // A zero step leaves exposureCorrectionSupported false and the min and max
                    // values untouched.
                    if(correction != null && exposureStep != 0.0f) {
                        exposureCorrectionMinValue = correction.lower * exposureStep
                        exposureCorrectionMaxValue = correction.upper * exposureStep
                        exposureCorrectionSupported = true
                    }
                    // Returns from findCameraId itself, not just from the forEach lambda.
                    return it.second
                }
            }
        return ""
    }

    /**
     * Fills previewSizeList and photoSize from one camera's stream map and reports whether that
     * camera is usable: true only when a JPEG size exists and at least one row holds a preview
     * size.
     */
    private fun initOutputSizes(map: StreamConfigurationMap, zooms: Array<Float>): Boolean {
        val choices = map.getOutputSizes(ImageFormat.YUV_420_888)
        // The rows of a camera tried before are dropped
        previewSizeList.clear()
        scanSizeList.forEach { size ->
            val sizeList = zooms.mapTo(ArrayList<Size?>()) { null }
            previewSizeList.add(sizeList)
            val previewSizes = choices.toMutableList()
            // Zooms are tried from largest to smallest. Each pick is the smallest-area YUV size
            // covering the scan size times the zoom, and then every size that covered that target
            // is removed, so a smaller zoom never reuses the size of a larger zoom or anything
            // above it. For 1280x720, zoom 4 needs 5120x2880; if nothing is that large, nothing is
            // removed. Zoom 3 needs 3840x2160, and if that size exists, it and everything larger
            // are gone before zoom 2 looks for 2560x1440.
            zooms.reversedArray().forEachIndexed { index, scale ->
                val scaledW = ceil(size.width * scale).toInt()
                val scaledH = ceil(size.height * scale).toInt()
                val best = previewSizes.filter { it.width >= scaledW && it.height >= scaledH }.minByOrNull { it.width * it.height }
                if(best != null) {
                    // index counts through the reversed array, so lastIndex - index puts the pick
                    // back at its position in scanZooms.
                    sizeList[sizeList.lastIndex - index] = best
                    previewSizes.removeIf { size -> size.width >= scaledW && size.height >= scaledH }
                }
            }
        }
        val photoSizes = map.getOutputSizes(ImageFormat.JPEG)
        // find largest jpeg size
        val largest = photoSizes.maxByOrNull { it.width * it.height } ?: return false
        // half of the largest size
        val half = Size(largest.width / 2, largest.height / 2)
        // smallest jpeg size not below half of the largest
        return photoSizes
            .filter { it.width >= half.width && it.height >= half.height }
            .minByOrNull { it.width * it.height } ?.let {
                // photoSize is set even when the method then returns false because no row holds a
                // preview size.
                photoSize = it
                previewSizeList.any { resList ->
                    resList.filterNotNull().isNotEmpty()
                }
            } ?: false
    }

    /**
     * Returns null without creating a reader if previewSize is unset; the reader buffers two
     * images and delivers its callbacks on cameraHandler.
     */
    private fun setUpPreviewOutput() = previewSize?.let {
        previewReader = ImageReader.newInstance(it.width, it.height, ImageFormat.YUV_420_888, 2).apply {
            setOnImageAvailableListener(previewAvailableListener, cameraHandler)
        }
    }

    private fun setUpPhotoOutput() = photoSize?.let {
        photoReader = ImageReader.newInstance(it.width, it.height, ImageFormat.JPEG, 2).apply {
            setOnImageAvailableListener(photoAvailableListener, cameraHandler)
        }
    }

    /**
     * The point size grows with display width relative to scan height: a 1080-pixel-wide display
     * with a scan height of 540 gives ceil(4.0) = 4, and with 720 gives ceil(3.0) = 3. If the
     * activity or its display is missing, ScanLib is not called.
     */
    private fun setUpPointSize() = scanSize?.let { currentScanSize ->
        val activity = activity ?: return@let
        val dm = DisplayMetrics()
        var size = 0.0f
        if (Build.VERSION.SDK_INT >= 30) { // R
            activity.display?.getRealMetrics(dm) ?: return@let
            size = ceil(2.0f * dm.widthPixels / currentScanSize.height)
        } else {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getRealMetrics(dm)
            size = ceil(2.0f * dm.widthPixels / currentScanSize.height)
        }
        ScanLib.setPointSize(size)
    }

    /**
     * A new scanSize reaches ScanLib only when this runs.
     */
    private fun changeImageSize() = scanSize?.let {
        ScanLib.changeImageSize(it.width, it.height)
    }

    /**
     * Chooses previewSize and scanSize without touching the camera, so the readers and session
     * must be rebuilt before the change takes effect. An out-of-range hdIndex falls back to the
     * first row with any size and an out-of-range zoomIndex to the first non-null size in the row,
     * while an in-range zoomIndex whose entry is null fails. Example: (-1, -1) gives the first
     * usable scan size at its lowest available zoom.
     */
    fun changeScanSize(hdIndex: Int, zoomIndex: Int): Boolean {
        // previewSizeList has no rows until initOutputSizes has run, so this also rejects calls
        // made before a camera was searched for.
        if(previewSizeList.size != scanSizeList.size) return false
        val i = if (hdIndex in previewSizeList.indices) hdIndex else previewSizeList.indexOfFirst { it.filterNotNull().isNotEmpty() }
        if(i == -1) return false
        val p = previewSizeList[i]
        val pp = if (zoomIndex in p.indices) p[zoomIndex] ?: return false else p.filterNotNull().firstOrNull() ?: return false
        previewSize = pp
        scanSize = scanSizeList[i]
        return true
    }

    /**
     * The camera search and the default sizes are done only while cameraId is empty, new readers
     * are created on every call, and the device is opened and the preview started under
     * cameraOpenCloseLock.
     */
    private suspend fun initCamera() {
        val activity = activity as MainActivity
        // The new preview request uses continuous autofocus, so an earlier focus lock cannot last
        // through a reopen; the flags are cleared and a tip is shown.
        if(activity.focusLocked) {
            activity.focusLocked = false
            activity.calibrated = false
            lifecycleScope.launch(Dispatchers.Main) {
                FocusUnlockedTip(activity, this@CameraFragment)(this)
            }
        }
        if(cameraId.isEmpty()) {
            cameraId = findCameraId()
            // Setup goes on past this tip and stops below only if changeScanSize fails.
            if (cameraId.isEmpty()) withContext(Dispatchers.Main) { NoCameraTip(activity, this@CameraFragment)(this) }
            if (!changeScanSize(-1, -1)) {
                Log.e(TAG, "initCamera(): change scan and preview size failed")
                return
            }
            activity.camPreviewList = previewSizeList
        }
        // set up outputSurfaces

        setUpPreviewOutput()
        setUpPhotoOutput()
        setUpPointSize()
        changeImageSize()
        val outputSurfaces = ArrayList<Surface>()
        // Without both readers no device is opened and no session is built.
        val preview = previewReader ?: return
        outputSurfaces.add(preview.surface)
        val photo = photoReader ?: return
        outputSurfaces.add(photo.surface)

        var camera: CameraDevice? = null
        cameraOpenCloseLock.acquire()
        try {
            // Both calls suspend until their state callbacks answer; if either throws,
            // cameraDevice and captureSession keep their previous values.
            camera = openCamera(cameraManager, cameraId, cameraHandler)
            val session = createCaptureSession(camera, outputSurfaces, cameraHandler)
            // Only the preview surface is a target of the repeating request; the photo surface
            // belongs to the session but gets no frames from this request.
            previewBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { previewReader?.surface?.let { addTarget(it) } }
            previewBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            previewBuilder?.let { setNoFlash(it) }
            previewRequest = previewBuilder?.build()?.also {
                session.setRepeatingRequest(it, null, cameraHandler)
            }
            // The fields are assigned only after the repeating request is running, and
            // changeCameraPreview polls for exactly that.
            cameraDevice = camera
            captureSession = session
        } catch (e: CameraAccessException) {
            Log.e(TAG, "initCamera()", e)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "initCamera()", e)
        } catch (e: RuntimeException) {
            Log.e(TAG, "initCamera()", e)
        } finally {
            // A device that opened but got no running preview is not stored, so it is closed here
            if (camera != null && cameraDevice !== camera) camera.close()
            cameraOpenCloseLock.release()
        }
    }

    /**
     * The continuation is handed to CameraOpenStateCallback, so the result is whatever that
     * callback resumes it with; the use of suspendCancellableCoroutine lets the caller's
     * cancellation end the wait.
     */
    private suspend fun openCamera(manager: CameraManager, cameraId: String, handler: Handler? = null): CameraDevice
            = suspendCancellableCoroutine { cont ->
        manager.openCamera(cameraId, CameraOpenStateCallback(cont, cameraId, this), handler)
    }

    /**
     * This continuation is not cancellable, so the caller waits until CaptureSessionStateCallback
     * resumes it.
     */
    private suspend fun createCaptureSession(
        device: CameraDevice,
        targets: List<Surface>,
        handler: Handler? = null
    ): CameraCaptureSession = suspendCoroutine { cont ->
        device.createCaptureSession(targets, CaptureSessionStateCallback(cont, device), handler)
    }

    /**
     * Closes in dependency order: the session, then the device that owns it, then the readers
     * whose surfaces were its outputs. Each field is nulled, so the next initCamera starts from
     * scratch.
     */
    private suspend fun unInitCamera() {
        cameraOpenCloseLock.acquire()
        try {
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
            previewReader?.close()
            previewReader = null
            photoReader?.close()
            photoReader = null
        } catch (e: InterruptedException) {
            Log.e(TAG, "unInitCamera(): Interrupted while trying to acquire lock for camera closing", e)
        }
        cameraOpenCloseLock.release()
    }

    /**
     * Full switch that closes and reopens the camera at the new sizes. It returns early, releasing
     * the lock, when an index lies outside either list, when no camera is open, or when the
     * requested sizes already match the current ones.
     */
    fun changeCameraPreview(hdIndex: Int, zoomIndex: Int) = lifecycleScope.launch(Dispatchers.Main) {
        val activity = activity as MainActivity
        if (hdIndex !in scanSizeList.indices) { previewChangingLock.release(); return@launch }
        if (hdIndex !in previewSizeList.indices) { previewChangingLock.release(); return@launch }
        if (zoomIndex !in previewSizeList[hdIndex].indices) { previewChangingLock.release(); return@launch }
        if (cameraDevice == null) { previewChangingLock.release(); return@launch }
        if (previewSizeList[hdIndex][zoomIndex] == previewSize && scanSizeList[hdIndex] == scanSize) {
            previewChangingLock.release()
            return@launch
        }
        lifecycleScope.launch { CalibChangeZoomTip(activity, this@CameraFragment)(this) }
        // uninit camera
        unInitCamera()
        // init camera
        changeScanSize(hdIndex, zoomIndex)
        initCamera()
        // Polls every 200 ms until initCamera has stored both the device and the session; only
        // then is the lock released and the finished tip shown.
        while (true) {
            if (cameraDevice == null || captureSession == null) { delay(200) }
            else break
        }
        previewChangingLock.release()
        lifecycleScope.launch { CalibZoomChangedTip(activity, this@CameraFragment)(this) }
    }

    /**
     * Faster switch that keeps the open CameraDevice and replaces only the readers and the
     * session. It stops the repeating request, closes the old readers, and polls every 50 ms until
     * all three channels are empty, so items queued at the old size are consumed before
     * changeImageSize. Unlike changeCameraPreview, it does not skip a request for the current
     * sizes.
     */
    fun changeCameraPreviewFast(hdIndex: Int, zoomIndex: Int) = lifecycleScope.launch(Dispatchers.Main) {
        if (hdIndex !in scanSizeList.indices) { previewChangingLock.release(); return@launch }
        if (hdIndex !in previewSizeList.indices) { previewChangingLock.release(); return@launch }
        if (zoomIndex !in previewSizeList[hdIndex].indices) { previewChangingLock.release(); return@launch }
        if (cameraDevice == null) { previewChangingLock.release(); return@launch }
        captureSession?.stopRepeating()
        previewReader?.close()
        photoReader?.close()
        while (true) {
            if (imageChannel.isEmpty && beanChannel.isEmpty && accChannel.isEmpty) break
            else delay(50)
        }
        // The result is not checked; on failure the old sizes stay, and the readers are rebuilt at
        // those sizes.
        changeScanSize(hdIndex, zoomIndex)
        setUpPreviewOutput()
        setUpPhotoOutput()
        setUpPointSize()
        changeImageSize()
        val outputSurfaces = ArrayList<Surface>()
        previewReader?.let {
            outputSurfaces.add(it.surface)
        }
        photoReader?.let {
            outputSurfaces.add(it.surface)
        }
        // A session needs both readers; the lock is still released when one is missing.
        if (outputSurfaces.size != 2) { previewChangingLock.release(); return@launch }

        try {
            // A new session on the same device closes the previous one, as Camera2 does;
            // cameraDevice was checked to be non-null above.
            captureSession = createCaptureSession(cameraDevice!!, outputSurfaces, cameraHandler)
            previewBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)?.apply { previewReader?.surface?.let { addTarget(it) } }
            previewBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            previewBuilder?.let { setNoFlash(it) }
            previewRequest = previewBuilder?.build()?.apply {
                captureSession?.setRepeatingRequest(this, null, cameraHandler)
            }
        } catch (e: CameraAccessException) {
            Log.e(TAG, "changeCameraPreviewFast()", e)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "changeCameraPreviewFast()", e)
        }
        previewChangingLock.release()
    }

    /**
     * Does anything only on API 28 or later with dualCamera set, and passes the current reader
     * surfaces to createDualCameraSession.
     */
    private fun initDualCamera() = lifecycleScope.launch(Dispatchers.Main) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return@launch
        val dc = dualCamera ?: return@launch
        val outputSurfaces = ArrayList<Surface>()
        previewReader?.let {
            outputSurfaces.add(it.surface)
        }
        photoReader?.let {
            outputSurfaces.add(it.surface)
        }
        if (outputSurfaces.isEmpty()) return@launch
        val surfaceId = Triple(null, outputSurfaces, null)
        try {
            createDualCameraSession(cameraManager, dc, surfaceId, cameraHandler!!, DualCameraSessionCallback(this@CameraFragment))
        } catch (e: CameraAccessException) {
            Log.e(TAG, "openDualCamera()", e)
        } catch (e: NullPointerException) {
            Log.e(TAG, "openDualCamera()", e)
        } catch (e: RuntimeException) {
            Log.e(TAG, "openDualCamera()", e)
        }
    }

    /**
     * Looks up a camera pair through findMainCameraPair and sizes the outputs from the first
     * physical camera's stream map. A pair whose sizes fail becomes null. On success, flash and
     * exposure values come from the pair helpers, and compensation counts as supported only when
     * both min and max are non-zero.
     */
    private fun findDualCameraId(): DualCamera? {
        var dc = findMainCameraPair(cameraManager, 1)
        if (dc != null) {
            Log.d(TAG, "Found dual camera: ${dc.logicalId}, ${dc.physicalId1}, ${dc.physicalId2}")
            val scalerMap = cameraManager.getCameraCharacteristics(dc.physicalId1).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return null
            if (initOutputSizes(scalerMap, scanZooms)) {
                flashSupported = getDualCameraFlashSupport(cameraManager, dc)
                val (step, min, max) = getDualCameraExposureValue(cameraManager, dc)
                exposureStep = step
                exposureCorrectionMinValue = min
                exposureCorrectionMaxValue = max
                exposureCorrectionSupported = (min != 0.0f && max != 0.0f)
            } else { dc = null }
        }
        return dc
    }

    /**
     * Switches the shared builder between single-shot autofocus (AF_MODE_AUTO) and continuous
     * autofocus. The return inside also leaves the function, so true means a request was built and
     * handed to captureSession, and false means there was no builder or a camera error was caught.
     */
    fun toggleFocusLock(lockOn: Boolean): Boolean {
        try {
            previewRequest = previewBuilder?.apply {
                set(CaptureRequest.CONTROL_AF_MODE, if (lockOn) CaptureRequest.CONTROL_AF_MODE_AUTO else CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            }?.build()?.also {
                captureSession?.setRepeatingRequest(it, null, cameraHandler)
                Log.d(TAG, "toggleFocusLock(): ${if (lockOn) "On" else "Off"}")
                return true
            }
        } catch (e: CameraAccessException) {
            Log.e(TAG, "toggleFocusLock()", e)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "toggleFocusLock()", e)
        }
        return false
    }

    /**
     * Each flash helper does nothing on a camera without a flash unit, so the requests stay valid
     * there.
     */
    private fun setAutoFlash(requestBuilder: CaptureRequest.Builder) {
        if (flashSupported) requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
    }

    private fun setAlwaysOnFlash(requestBuilder: CaptureRequest.Builder) {
        if (flashSupported) requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
    }

    /**
     * Plain auto-exposure; initCamera and changeCameraPreviewFast apply this to every new preview
     * builder.
     */
    internal fun setNoFlash(requestBuilder: CaptureRequest.Builder) {
        if (flashSupported) requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
    }

    /**
     * Uses torch mode on the repeating preview request; the result follows the same rule as
     * toggleFocusLock.
     */
    fun toggleFlash(flashOn: Boolean): Boolean {
        if (!flashSupported) return false
        try {
            previewRequest = previewBuilder?.apply {
                set(CaptureRequest.FLASH_MODE, if (flashOn) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
            }?.build()?.also {
                captureSession?.setRepeatingRequest(it, null, cameraHandler)
                Log.d(TAG, "toggleFlash(): ${if (flashOn) "On" else "Off"}")
                return true
            }
        } catch (e: CameraAccessException) { Log.e(TAG, "toggleFlash()", e)
        } catch (e: IllegalStateException) { Log.e(TAG, "toggleFlash()", e) }
        return false
    }

    /**
     * exposure is multiplied by 150,000 ns and duration is taken in milliseconds, so exposure 100
     * with duration 33 gives a 15 ms exposure in a 33 ms frame. AE is switched off so that the
     * sensor uses these values directly.
     */
    fun setManualExposure(iso: Int, exposure: Int, duration: Int): Boolean {
        try {
            previewRequest = previewBuilder?.apply {
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
                set(CaptureRequest.SENSOR_SENSITIVITY, iso)
                set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposure * 150000L)
                set(CaptureRequest.SENSOR_FRAME_DURATION, duration * 1000000L)
            }?.build()?.also {
                captureSession?.setRepeatingRequest(it, null, cameraHandler)
                Log.d(TAG, "setManualExposure(): iso = $iso, exp = $exposure, dur = $duration")
                return true
            }
        } catch (e: CameraAccessException) { Log.e(TAG, "setManualExposure()", e)
        } catch (e: IllegalStateException) { Log.e(TAG, "setManualExposure()", e) }
        return false
    }

    /**
     * Only the AE mode is reset; the manual sensor values stay in the builder, and Camera2 ignores
     * them while AE is on.
     */
    fun setAutoExposure(): Boolean {
        try {
            previewRequest = previewBuilder?.apply {
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            }?.build()?.also {
                captureSession?.setRepeatingRequest(it, null, cameraHandler)
                Log.d(TAG, "setAutoExposure(): success")
                return true
            }
        } catch (e: CameraAccessException) { Log.e(TAG, "setAutoExposure()", e)
        } catch (e: IllegalStateException) { Log.e(TAG, "setAutoExposure()", e) }
        return false
    }

    /**
     * Each call makes a new thread; stopCameraThread, run from onPause, ends it.
     */
    private fun startCameraThread() {
        cameraThread = HandlerThread("CameraThread").apply { start() }
        cameraHandler = Handler(cameraThread!!.looper)
    }

    /**
     * quitSafely lets messages already queued run and join waits for them; the fields are cleared
     * only when join completes, so an interrupted join leaves them set.
     */
    private fun stopCameraThread() {
        cameraThread?.let { thread ->
            thread.quitSafely()
            try {
                thread.join()
                cameraThread = null
                cameraHandler = null
            } catch (e: InterruptedException) { Log.e(TAG, "stopCameraThread()", e) }
        }
    }

    /**
     * The first frame logs a time difference of 0. Only calibration and scan mode
     * frames are processed.
     */
    private fun processImage() = lifecycleScope.launch(Dispatchers.Default) {
        // lastStamp and timeDiff persist across frames; timeDiff is in Image.timestamp
        // nanoseconds, so frames 33 ms apart log about 33,000,000.
        var lastStamp = 0L
        var timeDiff = 0L
        while (true) {
            val combinedData = imageChannel.receive()
            // Read for each item: the retained fragment outlives an activity a configuration
            // change replaces
            val activity = activity as MainActivity
            // Empty arrays are skipped without updating lastStamp.
            if(combinedData.data.isNotEmpty()) {
                if(lastStamp == 0L) {
                    lastStamp = combinedData.timeStamp
                } else {
                    timeDiff = combinedData.timeStamp - lastStamp
                    lastStamp = combinedData.timeStamp
                }
                Log.d(TAG, "imageChannel.receive(), $timeDiff")
                when (activity.mode) {
                    MainActivity.MODE_CALIB -> processCalib(combinedData.data, combinedData.timeStamp)
                    MainActivity.MODE_SCAN -> processScan(combinedData.data, combinedData.timeStamp)
                }
            }
        }
    }

    // called in dispatcher default thread
    private fun processCalib(image: ByteArray, timeStamp: Long) {
        // camZoomIndex selects how many tags the current zoom needs; tags are searched on every
        // frame in any stage except NONE, before the stage is examined.
        val activity = activity as MainActivity
        if (activity.stage == MainActivity.STAGE_NONE) return
        val tagsNeed = Constants.CALIB_NUM_TAG_FOUND[activity.camZoomIndex]
        val tagsFound = ScanLib.findTags(image)
        val idx = ScanLib.getDetectorIndex()
        when(activity.stage) {
            MainActivity.STAGE_CALIB_FINDING -> { // NOTE: call in dispatcher default thread
                Log.d(TAG, "processCalib(): found $tagsFound tags, idx = $idx")
                lifecycleScope.launch { CalibFindingTip(activity, this@CameraFragment, idx, tagsFound)(this) }
            }
            MainActivity.STAGE_CALIB_CAPTURE -> {
                // A frame with too few tags only reports the counts; with enough tags, the corners
                // are offered to ScanLib, and a null result shows nothing.
                if(tagsFound >= tagsNeed) {
                    val accepted = ScanLib.acceptCalibCorners(image, timeStamp)
                    if(accepted != null) {
                        val numSets = ScanLib.getNumOfCalib()
                        lifecycleScope.launch { ProcessCalibCaptureInfoWithCalib(activity, this@CameraFragment, idx, tagsNeed, tagsFound, accepted, numSets).run() }
                    }
                } else {
                    lifecycleScope.launch { ProcessCalibCaptureInfo(activity, this@CameraFragment, idx, tagsNeed, tagsFound).run() }
                }
            }
        }
    }

    /**
     * Beans are extracted only in the scan stage, and only a positive count is passed on.
     */
    private fun processScan(image: ByteArray, timeStamp: Long){
        val activity = activity as MainActivity
        if (activity.stage == MainActivity.STAGE_NONE) return
        if (activity.stage == MainActivity.STAGE_SCAN) {
            // beanStats[0] is read as the bean count; a frame with no beans sends nothing on.
            val beanStats = ScanLib.extractBeans(image, timeStamp)
            if (beanStats != null) {
                val numBeans = beanStats[0].toInt()
                Log.d(TAG, "extractBeans(), $numBeans")
                if (numBeans > 0) ScanLib.getBeans()?.let {
                    // onClosed rethrows, so a closed channel ends the call with an exception,
                    // while a full channel only logs a failure and drops the beans.
                    val result = beanChannel
                        .trySend(CombinedBeanData(it, beanStats, timeStamp))
                        .onClosed { cause -> throw cause ?: ClosedSendChannelException("Channel was closed normally") }
                    if (result.isSuccess)
                        Log.d(TAG, "beanChannel.trySend(), ${it.size / 2}, success")
                    else
                        Log.d(TAG, "beanChannel.trySend(), ${it.size / 2}, failed")
                }
            }
        }
    }

    /**
     * Mode and stage are checked again for each item, since they may have changed while it was
     * waiting in the channel.
     */
    private fun processBean() = lifecycleScope.launch(Dispatchers.Default) {
        while (true) {
            val combinedData = beanChannel.receive()
            val activity = activity as MainActivity
            if(combinedData.data.isNotEmpty()) {
                Log.d(TAG, "beanChannel.receive(), ${combinedData.data.size}")
                if(activity.mode == MainActivity.MODE_SCAN && activity.stage == MainActivity.STAGE_SCAN) {
                    val buildPointStats = ScanLib.buildPoints(combinedData.data, combinedData.timeStamp)
                    if (buildPointStats != null) {
                        Log.d(TAG, "buildPoints(), ${buildPointStats[0]}, ${buildPointStats[1]}, ${buildPointStats[2]}" +
                                ", ${buildPointStats[3]}, ${buildPointStats[4]}, ${buildPointStats[5]}")
                        // The stats tip is posted to the main thread for every built frame,
                        // whether or not accumulators are sent on.
                        lifecycleScope.launch(Dispatchers.Main) { BeanStatsTip(activity, buildPointStats, this@CameraFragment, combinedData)(this) }
                        // buildPointStats[0] must be positive for the accumulators to be queued
                        // for processAcc.
                        if (buildPointStats[0] > 0) ScanLib.getAccumulators()?.let {
                            val result = accChannel
                                .trySend(CombinedAccData(it, combinedData.timeStamp))
                                .onClosed { cause -> throw cause ?: ClosedSendChannelException("Channel was closed normally") }
                            if (result.isSuccess)
                                Log.d(TAG, "accChannel.trySend(), ${it.size}, success")
                            else
                                Log.d(TAG, "accChannel.trySend(), ${it.size}, failed")
                        }
                    }
                }
            }
        }
    }

    /**
     * Each accepted item records an FPS time stamp before buildNormals, so the rate shown counts
     * the frames that reach this last stage.
     */
    private fun processAcc() = lifecycleScope.launch(Dispatchers.Default) {
        while (true) {
            val combinedData = accChannel.receive()
            val activity = activity as MainActivity
            if(combinedData.data.isNotEmpty()) {
                Log.d(TAG, "accChannel.receive(), ${combinedData.data.size}")
                if (activity.mode == MainActivity.MODE_SCAN && activity.stage == MainActivity.STAGE_SCAN) {
                    showScanFPS()
                    ScanLib.buildNormals(combinedData.data, combinedData.timeStamp)
                }
            }
        }
    }

    /**
     * Runs on cameraHandler's thread for each JPEG: the single plane is copied out and the image
     * closed before decoding starts on the IO dispatcher, which frees the reader's slot at once.
     */
    private val photoAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)
        Log.d(TAG, "photoAvailableListener")
        val img = reader.acquireNextImage()
        val bufferWrap = img.planes[0].buffer
        val arr = ByteArray(bufferWrap.remaining())
        bufferWrap.get(arr)
        img.close()
        lifecycleScope.launch(Dispatchers.IO) { ByteDecodeScanTask(arr)(this) }
    }

    /**
     * Runs on cameraHandler's thread for each preview frame. acquireLatestImage discards older
     * queued images, so a slow listener skips frames instead of stalling the reader.
     */
    private val previewAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        val activity = activity as MainActivity
        val img = reader.acquireLatestImage() ?: return@OnImageAvailableListener
        // AssertionError and a closed imageChannel are caught and only logged, so neither escapes
        // onto the camera thread; a full channel just logs a warning and drops the frame.
        try {
            when (activity.mode) {
                // In the build and export modes the frame is released unused and ScanLib receives nothing.
                MainActivity.MODE_BUILD, MainActivity.MODE_EXPORT -> { img.close(); return@OnImageAvailableListener } // not call update()
            }
            val timeStamp = img.timestamp
            val width = img.width
            val height = img.height
            // YUV 4:2:0 needs one luma byte per pixel plus half as much chroma: 1920x1080 gives
            // 3,110,400 bytes.
            val yuv = ByteArray(width * height * 3 / 2)
            var format = ImageHelper.convertToYUVPlane(img, yuv, 1)
            if (format == 0) {
                // fall back to NV21
                ImageHelper.convertToNV21(img, yuv, 1)
                format = 2
            }
            // The image is closed before the ScanLib calls because its pixels have already been
            // copied into yuv. This frees one of the reader's two slots as early as possible.
            img.close()
            val currentScanSize = scanSize ?: return@OnImageAvailableListener
            // calibOffset is read as a percentage: 50 gives 0.5.
            val strength = activity.calibOffset / 100f
            ScanLib.putYUVData(yuv, format, width, height, currentScanSize.width, currentScanSize.height, strength)
            activity.updateView()
            // The idle and setting modes only refresh the view; no frame is queued.
            if (activity.mode == MainActivity.MODE_IDLE || activity.mode == MainActivity.MODE_SETTING) return@OnImageAvailableListener
            // frameIndex counts only the frames that get this far. With calibUseSpeed on and
            // calibSpeed 2 the interval is 3, so frames 0, 3, 6 and so on are queued; otherwise
            // every frame is.
            val frameSkipIntervals = if (activity.calibUseSpeed) activity.calibSpeed + 1L else 1L
            if (frameIndex++ % frameSkipIntervals != 0L) return@OnImageAvailableListener
            ScanLib.getImageU8()?.let {
                val result = imageChannel
                    .trySend(CombinedImageData(it, timeStamp))
                    .onClosed { cause -> throw cause ?: ClosedSendChannelException("Gray channel was closed normally") }
                if (result.isSuccess)
                    Log.d(TAG, "imageChannel.trySend() success")
                else
                    Log.w(TAG, "imageChannel.trySend() failed")
            }
        } catch (e: AssertionError) {
            Log.e(TAG, "previewAvailableListener", e)
        } catch (e: ClosedSendChannelException) {
            Log.d(TAG, e.message, e)
        }
    }

    /**
     * Declared after the listener but read only when a frame arrives, by which time construction
     * has finished.
     */
    private var frameIndex = 0L

    /**
     * Wall-clock times, in milliseconds, of the last ten items that reached processAcc.
     */
    private val timeStamps = ArrayDeque<Long>()
    private fun addTimeStamp() {
        if (timeStamps.size == 10) timeStamps.removeFirst()
        timeStamps.add(System.currentTimeMillis())
    }
    private fun clearTimeStamps() { timeStamps.clear() }
    /**
     * Rate across the window: ten stamps spanning 900 ms give 9 * 1000 / 900 = 10 frames per
     * second; fewer than two stamps give 0.
     */
    internal fun estimateFPS(): Float {
        return if (timeStamps.size < 2) .0f
        else (timeStamps.size - 1) * 1000f / (timeStamps.last() - timeStamps.first())
    }

    /**
     * Called on the Default dispatcher; the stamp is recorded there and only the display task runs
     * on the main thread.
     */
    private fun showScanFPS() {
        val activity = activity as MainActivity
        addTimeStamp()
        lifecycleScope.launch(Dispatchers.Main) {
            ShowScanFpsTask(activity, this@CameraFragment).run()
        }
    }

    private fun showToast(text: String) = lifecycleScope.launch(Dispatchers.Main) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    fun takePhoto() {

    }

    companion object {
        private const val TAG = "CameraFragment"

        /**
         * Constructs [CameraFragment]
         */
        private fun newInstance(): CameraFragment = CameraFragment()

        /**
         * Attach the headless fragment to an activity if not already attached.
         */
        fun attach(fragmentManager: FragmentManager): CameraFragment {
            (fragmentManager.findFragmentByTag(TAG) as CameraFragment?)?.let { return it }
            // commit is asynchronous, so the fragment is not yet added when this returns, and
            // findFragmentByTag does not see it until the transaction has run.
            return newInstance().also {
                fragmentManager.beginTransaction().add(it, TAG).commit()
            }
        }
    }
}
