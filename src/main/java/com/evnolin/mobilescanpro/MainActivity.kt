/*
 * Drives a turntable 3D scanner app from one full-screen activity. A top menu leads into the
 * calibration, scan, build, export and settings menus. Each menu's buttons switch the `mode` field
 * and the visible menu, configure the native ScanLib detector and start coroutine sequences. A
 * Bluetooth LE device is found by name, its GATT service and characteristic are picked by
 * looked-up name, and text commands are written to it; a broadcast receiver collects the replies
 * so checkBleReply can match reply and command counts. Calibration corners and scan data are
 * packed into length-prefixed little-endian buffers for cloud processing, and the downloaded model
 * is unzipped and handed to ScanLib.
 */
package com.evnolin.mobilescanpro

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.util.Size
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.evnolin.mobilescanpro.camera.CameraFragment
import com.evnolin.mobilescanpro.databinding.ActivityMainBinding
import com.evnolin.mobilescanpro.graphic.GraphicalFragment
import com.evnolin.mobilescanpro.service.BleService
import com.evnolin.mobilescanpro.utils.Constants
import com.evnolin.mobilescanpro.utils.ErrorDialog
import com.evnolin.mobilescanpro.utils.RegexMaskTextWatcher
import com.evnolin.mobilescanpro.utils.Utils
import com.evnolin.mobilescanpro.utils.downloadBinaryData
import com.evnolin.mobilescanpro.utils.format
import com.evnolin.mobilescanpro.utils.getNowDate
import com.evnolin.mobilescanpro.utils.unzipData
import com.evnolin.mobilescanpro.utils.uploadBinaryData
import com.evnolin.mobilescanpro.utils.zipData

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Timer
import java.util.UUID

import kotlin.jvm.internal.Ref

import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "MainActivity"

        /**
         * Values for `mode`; each menu's entry, next and quit buttons set it to match the menu
         * they make visible.
         */
        const val MODE_IDLE = 0
        const val MODE_CALIB = 1
        const val MODE_SCAN = 2
        const val MODE_BUILD = 3
        const val MODE_EXPORT = 4
        const val MODE_SETTING = 5

        /**
         * Values for `stage`, which this class declares but never assigns itself.
         */
        const val STAGE_NONE = 0
        const val STAGE_CALIB_FINDING = 1
        const val STAGE_CALIB_CAPTURE = 2
        const val STAGE_SCAN = 3

        private const val FRAGMENT_DIALOG = "dialog"

        private const val MULTIPLE_PERMISSION_REQUEST_CODE = 1
        private const val BLE_PERMISSION_REQUEST_CODE = 2

        private const val BLE_DEVICE_NAME = "Ble-Uno"
        private const val BLE_GATT_SERVICE_NAME = "SK Service"
        private const val BLE_GATT_CHAR_NAME = "SK_KEYPRESSED"
        /**
         * Delays in milliseconds: each BLE command waits BLE_WR_CONT_WAIT before it is written,
         * and checkBleReply polls every BLE_WR_PEEK_WAIT. BLE_WR_START_WAIT is public and is not
         * read in this class.
         */
        const val BLE_WR_START_WAIT = 2000L
        private const val BLE_WR_CONT_WAIT = 500L
        private const val BLE_WR_PEEK_WAIT = 200L
    }

    lateinit var binding: ActivityMainBinding
    /**
     * Set only on the first creation; updateView asks its view to render.
     */
    private var graphicalFragment: GraphicalFragment? = null
    var cameraFragment: CameraFragment? = null
    /**
     * The timer that runs the elapsed-time task; startTimer replaces it on each start.
     */
    private var timer: Timer? = null
    /**
     * Holds the Job from enableLasers(false, false) when the calibration or scan menu quits back
     * to the top menu.
     */
    var topLaserJob: Job? = null

    var mode = MODE_IDLE
    var stage = STAGE_NONE

    /**
     * Null until read from preferences or acquired in the background; it is put into every upload
     * and download file name through a string template, which prints "null" while it is unset.
     */
    var serialNo: String? = null
    var calibrated = false
    var focusLocked = false
    /**
     * Selected resolution (0..2 for the LD, HD and FHD buttons) and zoom ratio (0..4 for the five
     * ratio buttons); -1 means none chosen, so the first click on any button passes its change
     * guard.
     */
    var camHdIndex = -1 ; private set
    var camZoomIndex = -1 ; private set
    var boardSide = 0 ; internal set
    /**
     * Index 0..3 into Constants.CALIB_SPEED_RATES, bounded by the speed seek bar and restored from
     * preferences; it is used only while calibUseSpeed is set.
     */
    var calibSpeed = 0 ; internal set
    var calibUseSpeed = false ; private set
    /**
     * Calibration offset in 0..99, the range of the offset seek bar.
     */
    var calibOffset = 50 ; internal set
    /**
     * Calibration result; getBuildData returns null while it is unset, so a build needs a finished
     * calibration.
     */
    var calibData: ByteArray? = null

    /**
     * Scan defaults that also seed the scan seek bars; brightness and sharpness are multiplied by
     * 10 when passed to ScanLib, and scanExposureTime runs from 2 to 20.
     */
    var scanBeanSize = 15
    var scanSharpness = 6
    var scanBrightness = 3
    private var scanUseBrightness = true
    var scanExposureTime = 8
    /**
     * laserOnScan is 0, 1 or 2 from the left, right and both buttons; lightOnScan is 0 or 1 from
     * the light off and on buttons.
     */
    var laserOnScan = 0
    var lightOnScan = 0

    /**
     * Cut limits from the three cut seek bars, with ranges 0..100, 0..200 and 0..120; buildCutOn
     * decides whether the cylinder pose goes into the build data.
     */
    var buildCutBottom = 0
    var buildCutTop = 200
    var buildCutDiameter = 120
    private var buildCutOn = true
    var exportPointCloud = false
    var modelRawData: ByteArray? = null

    /**
     * Menus are wired on every creation because the binding is new each time. Fragments, stored
     * preferences, the serial number lookup and Bluetooth are set up only on the first creation,
     * and permissions are checked every time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initTopMenu()
        initCalibMenu()
        initScanMenu()
        initBuildMenu()
        initExportMenu()
        initSettingMenu()

        if (savedInstanceState == null) {
            Log.d(TAG, "onCreate(), initialization")
            enableTopMenus(false)
            setMainTips(getString(R.string.main_tips_init))
            graphicalFragment = GraphicalFragment().also {
                supportFragmentManager.beginTransaction().add(R.id.main_content, it)
                    .commit()
            }
            cameraFragment = CameraFragment.attach(supportFragmentManager)
            // Stored server values replace the defaults only when present. Assigning them runs the
            // setters, which write into the IP and port fields of both menus, so this must stay
            // after the binding is inflated.
            getServerInfoPref().also {
                hostIpAddress = it[0] ?: hostIpAddress
                hostPortNumber = it[1] ?: hostPortNumber
            }
            getTurntableInfoPref().also {  prefs ->
                calibUseSpeed = prefs[0] == "yes"
                // initCalibMenu already set the seek bar from the default speed, so the restored
                // value is pushed to it by hand.
                calibSpeed = prefs[1]?.toInt() ?: calibSpeed
                binding.calibMenuSpeed.progress = calibSpeed
            }
            // With no stored serial number, the lookup runs on the IO dispatcher while serialNo is
            // set to null here.
            val serialNoPref = getSerialNoPref()
            if (serialNoPref == null) { startAcquireSerialNo() }
            serialNo = serialNoPref
            // initBluetooth may return early to ask for permissions; the permission result then
            // calls it again.
            initBluetooth()
        }
        requestAllRequiredPermissions()
    }

    override fun onResume() {
        super.onResume()
        // Fullscreen is applied at once, and setFullscreenAfterResume is also launched in the
        // lifecycle scope.
        setFullscreen()
        lifecycleScope.launch { setFullscreenAfterResume(this@MainActivity) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // back key is ignored, the app is left through the top menu
    }

    private fun startAcquireSerialNo() = lifecycleScope.launch(Dispatchers.IO) {
        this@MainActivity.acquireSerialNo()
    }

    /**
     * The scan entry leads to calibration first, with both lasers requested on; the tip depends on
     * whether a calibration is already held.
     */
    private fun initTopMenu() {
        binding.topMenuScan.setOnClickListener {
            binding.topMenu.visibility = View.GONE
            binding.calibMenu.visibility = View.VISIBLE
            mode = MODE_CALIB
            enableLasers(true, true)
            setMainTips(getString(
                if (calibrated) R.string.main_tips_calib_next else R.string.main_tips_calib_hint))
        }
        binding.topMenuSetting.setOnClickListener {
            binding.topMenu.visibility = View.GONE
            binding.settingMenu.visibility = View.VISIBLE
            mode = MODE_SETTING
        }
        binding.topMenuQuit.setOnClickListener { lifecycleScope.launch { exitApplication(this@MainActivity) } }
    }

    /**
     * Only the scan entry is hidden or shown; settings and quit stay reachable while the app is
     * still initializing.
     */
    fun enableTopMenus(enable: Boolean) {
        binding.topMenuScan.visibility = if (enable) View.VISIBLE else View.GONE
    }

    /**
     * Returns the launched Job so a caller can keep it, as the quit buttons do with topLaserJob.
     */
    private fun enableLasers(left: Boolean, right: Boolean) =
        lifecycleScope.launch(Dispatchers.Main) { setLasers(left, right) }

    private fun initCalibMenu() {
        // Positions 0..3 select an entry of CALIB_SPEED_RATES, so that table needs at least four
        // entries.
        binding.calibMenuSpeed.apply {
            max = 3
            progress = calibSpeed
            setOnSeekBarChangeListener(CalibSpeedSeekBarListener(this@MainActivity))
        }
        // The use-speed toggles act only on a real change, then recolor the pair and show or hide
        // the speed row.
        binding.calibMenuUseSpeedOff.setOnClickListener {
            if (calibUseSpeed) { calibUseSpeed = false; calibUseSpeedOnClick() }
        }
        binding.calibMenuUseSpeedOn.setOnClickListener {
            if (!calibUseSpeed) { calibUseSpeed = true; calibUseSpeedOnClick() }
        }
        binding.calibMenuOffset.apply {
            max = 99
            progress = calibOffset
            setOnSeekBarChangeListener(CalibOffsetSeekBarListener(this@MainActivity))
        }
        // Each resolution and ratio button acts only when it is not already the selected index, so
        // clicking the current choice does nothing.
        binding.calibMenuLd.setOnClickListener { if (camHdIndex != 0) { camHdIndex = 0; calibResolutionOnClick(it) }}
        binding.calibMenuHd.setOnClickListener { if (camHdIndex != 1) { camHdIndex = 1; calibResolutionOnClick(it) }}
        binding.calibMenuFhd.setOnClickListener { if (camHdIndex != 2) { camHdIndex = 2; calibResolutionOnClick(it) }}
        binding.calibMenuRatio1.setOnClickListener { if (camZoomIndex != 0) { camZoomIndex = 0; calibZoomOnClick(it) }}
        binding.calibMenuRatio15.setOnClickListener { if (camZoomIndex != 1) { camZoomIndex = 1; calibZoomOnClick(it) }}
        binding.calibMenuRatio2.setOnClickListener { if (camZoomIndex != 2) { camZoomIndex = 2; calibZoomOnClick(it) }}
        binding.calibMenuRatio3.setOnClickListener { if (camZoomIndex != 3) { camZoomIndex = 3; calibZoomOnClick(it) }}
        binding.calibMenuRatio4.setOnClickListener { if (camZoomIndex != 4) { camZoomIndex = 4; calibZoomOnClick(it) }}
        // Resets ScanLib's corner and laser data and sets fixed detector values for calibration,
        // then runs CalibMenuSequence with the turntable parameters computed below.
        binding.calibMenuCalib.setOnClickListener {
            binding.calibMenu.visibility = View.GONE
            cameraFragment?.toggleFlash(true)

            ScanLib.clearCalibCorners()
            ScanLib.clearLaserBeans()
            ScanLib.enableDetectorAuto(true)
            ScanLib.setDetectorIndex(-1)
            ScanLib.setBoardSide(0)
            ScanLib.setBeansPerLine(2)
            ScanLib.setMaxBeanSize(15)
            ScanLib.setMinSharpness(12f)
            ScanLib.setMinIntensity(16f)

            setMainTips(getString(R.string.main_tips_calib_finding_board))
            // With speed control there are 4 frames, maxAngle is the speed rate times 3.433228 and
            // revolution is 4 / rate; e.g. a rate of 2 gives maxAngle 6.866456 and revolution 2.
            // Without it: 1 frame, maxAngle 3.433228 and revolution 1. Scan start and BLE setup
            // repeat these formulas.
            val frames = if (calibUseSpeed) 4 else 1
            val maxAngle = (if (calibUseSpeed) Constants.CALIB_SPEED_RATES[calibSpeed] else 1f) * 3.433228f
            val revolution = if (calibUseSpeed) 4f / Constants.CALIB_SPEED_RATES[calibSpeed] else 1f
            lifecycleScope.launch(Dispatchers.Main) { CalibMenuSequence(this@MainActivity, maxAngle, frames, revolution).execute() }
        }
        // Next enters scan mode with manual exposure taken from scanExposureTime and stores the
        // turntable choice in preferences.
        binding.calibMenuNext.setOnClickListener {
            binding.calibMenu.visibility = View.GONE
            binding.scanMenu.visibility = View.VISIBLE
            mode = MODE_SCAN
            enableLasers(true, true)
            cameraFragment?.setManualExposure(200, scanExposureTime, 40)
            binding.scanMenuExposureValue.text = scanExposureTime.format(2)
            setMainTips(getString(R.string.main_tips_scan_hint))
            setTurntableInfoPref(if (calibUseSpeed) "yes" else "no", calibSpeed.format(1))
        }
        binding.calibMenuAdvanced.setOnClickListener { calibAdvancedOnClick() }
        // Quit also stores the turntable choice, then turns both lasers off.
        binding.calibMenuQuit.setOnClickListener {
            binding.calibMenu.visibility = View.GONE
            binding.topMenu.visibility = View.VISIBLE
            mode = MODE_IDLE
            setMainTips(getString(R.string.main_tips_ready))
            setTurntableInfoPref(if (calibUseSpeed) "yes" else "no", calibSpeed.format(1))
            topLaserJob = enableLasers(false, false)
        }
    }

    /**
     * The active option gets colorAccent, and the speed row is shown only while speed control is
     * on.
     */
    private fun calibUseSpeedOnClick() {
        binding.calibMenuUseSpeedOff.setTextColor(getColor(
            if (calibUseSpeed) R.color.colorMilk else R.color.colorAccent))
        binding.calibMenuUseSpeedOn.setTextColor(getColor(
            if (calibUseSpeed) R.color.colorAccent else R.color.colorMilk))
        binding.calibMenuLayoutSpeed.visibility = if (calibUseSpeed) View.VISIBLE else View.GONE
    }

    private fun calibAdvancedOnClick() {
        // Toggles the advanced rows, keyed on the offset row's visibility. On expanding,
        // calibUseSpeedOnClick decides the speed row, so that row follows calibUseSpeed and is not
        // always shown.
        val abbreviate = binding.calibMenuLayoutOffset.visibility == View.VISIBLE
        if (abbreviate) {
            binding.calibMenuLayoutSpeed.visibility = View.GONE
            binding.calibMenuLayoutUseSpeed.visibility = View.GONE
            binding.calibMenuLayoutOffset.visibility = View.GONE
        } else {
            binding.calibMenuLayoutUseSpeed.visibility = View.VISIBLE
            binding.calibMenuLayoutOffset.visibility = View.VISIBLE
            calibUseSpeedOnClick()
        }
        binding.calibMenuAdvanced.setTextColor(getColor(
            if (abbreviate) R.color.colorMilk else R.color.colorAccent))
    }

    private fun calibResolutionOnClick(view: View) {
        binding.calibMenuLd.setTextColor(getColor(R.color.colorMilk))
        binding.calibMenuHd.setTextColor(getColor(R.color.colorMilk))
        binding.calibMenuFhd.setTextColor(getColor(R.color.colorMilk))
        (view as TextView).setTextColor(getColor(R.color.colorAccent))
        // Resetting camZoomIndex to -1 lets the ratio button clicked below pass its `!= index`
        // guard, so a new resolution always changes the preview, even when the same ratio index is
        // picked again.
        camZoomIndex = -1
        // Clicks the first available ratio of the chosen resolution; if it has none, only a log is
        // written and the preview is left as it was.
        setZoomVis(camHdIndex)?.also {
            arrayOf(binding.calibMenuRatio1, binding.calibMenuRatio15,
                binding.calibMenuRatio2, binding.calibMenuRatio3, binding.calibMenuRatio4)[it].performClick()
        } ?: run {
            Log.e(TAG, "calibResolutionOnClick(): no zoom ratios, hd index = $camHdIndex")
        }
    }

    private fun calibZoomOnClick(view: View) {
        binding.calibMenuRatio1.setTextColor(getColor(R.color.colorMilk))
        binding.calibMenuRatio15.setTextColor(getColor(R.color.colorMilk))
        binding.calibMenuRatio2.setTextColor(getColor(R.color.colorMilk))
        binding.calibMenuRatio3.setTextColor(getColor(R.color.colorMilk))
        binding.calibMenuRatio4.setTextColor(getColor(R.color.colorMilk))
        (view as TextView).setTextColor(getColor(R.color.colorAccent))
        // The preview changes only when the camera fragment's lock can be taken at once; otherwise
        // a toast is shown. A successful change clears calibration, so the Calib button returns in
        // place of Next.
        if (cameraFragment?.previewChangingLock?.tryAcquire() == true) {
            cameraFragment?.changeCameraPreview(camHdIndex, camZoomIndex)
            // CALIB_MAX_CORNER_DRIFT is indexed by camZoomIndex, 0..4, so it needs five entries.
            ScanLib.setCornerDrift(Constants.CALIB_MAX_CORNER_DRIFT[camZoomIndex])
            calibrated = false
            updateCalibUI()
        } else {
            Log.e(TAG, "calibZoomOnClick(), preview changing in progress, abort")
            Toast.makeText(this, getText(R.string.toast_preview_changing_in_progress), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Holds one list of preview sizes per resolution, with one slot per zoom ratio that is null
     * where unsupported. Assigning null is ignored and keeps the old list. A new list refreshes
     * the resolution buttons and clicks the first visible one, which in turn picks a zoom ratio
     * and changes the preview.
     */
    var camPreviewList: ArrayList<ArrayList<Size?>>? = null
        set(value) {
            value ?: return
            field = value
            setResolutionVis()
            performResolutionClick()
        }

    /**
     * Only LD and HD visibility follow the list, read from its first two entries; FHD stays as
     * laid out. A resolution counts as present when it has any non-null size.
     */
    private fun setResolutionVis() = camPreviewList?.let {
        val exist = it.map { list -> list.filterNotNull().isNotEmpty() }
        binding.calibMenuLd.visibility = if (exist[0]) View.VISIBLE else View.GONE
        binding.calibMenuHd.visibility = if (exist[1]) View.VISIBLE else View.GONE
    }

    /**
     * Clicks the first visible of LD, HD and FHD in that order, and does nothing when none is
     * visible.
     */
    private fun performResolutionClick() = arrayOf(
        binding.calibMenuLd, binding.calibMenuHd, binding.calibMenuFhd).firstOrNull {
        it.visibility == View.VISIBLE }?.performClick()

    /**
     * Shows the 1, 1.5 and 2 ratio buttons from the first three size slots of the given resolution
     * and returns the index of the first present one. It returns null when the list is unset, the
     * index is out of range or none of the three exists. E.g. slots [null, size, size] hide ratio
     * 1 and return 1. The ratio 3 and 4 buttons are not touched here.
     */
    private fun setZoomVis(hdIndex: Int) = if (camPreviewList != null && hdIndex in camPreviewList!!.indices) {
        camPreviewList!![hdIndex].map { size -> size != null }.also {
            binding.calibMenuRatio1.visibility = if (it[0]) View.VISIBLE else View.GONE
            binding.calibMenuRatio15.visibility = if (it[1]) View.VISIBLE else View.GONE
            binding.calibMenuRatio2.visibility = if (it[2]) View.VISIBLE else View.GONE
        }.subList(0, 3).indexOfFirst { e -> e == true }.let {
            if (it == -1) null else it
        }
    } else null

    /**
     * Calib and Next are exclusive; Next appears only once calibrated.
     */
    fun updateCalibUI() {
        binding.calibMenuCalib.visibility = if (calibrated) View.GONE else View.VISIBLE
        binding.calibMenuNext.visibility = if (calibrated) View.VISIBLE else View.GONE
    }

    private fun initScanMenu() {
        binding.scanMenuSize.apply {
            // Ranges are 0..21 for bean size, 0..20 for brightness and 0..30 for sharpness. The
            // exposure bar's 0..18 is shifted by 2, so the default 8 sits at position 6 and values
            // run from 2 to 20.
            max = 21
            progress = scanBeanSize
            setOnSeekBarChangeListener(ScanSizeSeekBarListener(this@MainActivity))
        }
        binding.scanMenuBrightness.apply {
            max = 20
            progress = scanBrightness
            setOnSeekBarChangeListener(ScanBrightnessListener(this@MainActivity))
        }
        binding.scanMenuSharpness.apply {
            max = 30
            progress = scanSharpness
            setOnSeekBarChangeListener(ScanSharpnessListener(this@MainActivity))
        }
        binding.scanMenuExposure.apply {
            max = 18
            progress = scanExposureTime - 2
            setOnSeekBarChangeListener(ScanExposureListener(this@MainActivity))
        }
        binding.scanMenuUseBrightnessOff.setOnClickListener {
            if (scanUseBrightness) { scanUseBrightness = false; scanUseBrightnessOnClick(it) }
        }
        binding.scanMenuUseBrightnessOn.setOnClickListener {
            if (!scanUseBrightness) { scanUseBrightness = true; scanUseBrightnessOnClick(it) }
        }
        binding.scanMenuLeft.setOnClickListener { if (laserOnScan != 0) { laserOnScan = 0; scanLaserOnClick(it) }}
        binding.scanMenuRight.setOnClickListener { if (laserOnScan != 1) { laserOnScan = 1; scanLaserOnClick(it) }}
        binding.scanMenuBoth.setOnClickListener { if (laserOnScan != 2) { laserOnScan = 2; scanLaserOnClick(it) }}
        binding.scanMenuLightOff.setOnClickListener { if (lightOnScan != 0) { lightOnScan = 0; scanLightOnClick(it) }}
        binding.scanMenuLightOn.setOnClickListener { if (lightOnScan != 1) { lightOnScan = 1; scanLightOnClick(it) }}
        // Rewinds ScanLib and sets one bean per line with thresholds scaled by 10: the defaults
        // give a minimum brightness of 30 and a minimum sharpness and intensity of 60 each. The
        // same turntable formulas as in calibration feed runScanRoutine.
        binding.scanMenuStart.setOnClickListener {
            binding.scanMenu.visibility = View.GONE
            cameraFragment?.toggleFlash(true)

            ScanLib.rewindScan()
            ScanLib.clearScanBeans()
            ScanLib.setBeansPerLine(1)
            ScanLib.setMaxBeanSize(scanBeanSize)
            ScanLib.setMinBrightness(10f * scanBrightness)
            ScanLib.setMinSharpness(10f * scanSharpness)
            ScanLib.setMinIntensity(10f * scanSharpness)
            ScanLib.enableUseBrightness(scanUseBrightness)

            setMainTips(getString(R.string.main_tips_scan_prepare))
            val frames = if (calibUseSpeed) 4 else 1
            val maxAngle = (if (calibUseSpeed) Constants.CALIB_SPEED_RATES[calibSpeed] else 1f) * 3.433228f
            val revolution = if (calibUseSpeed) 4f / Constants.CALIB_SPEED_RATES[calibSpeed] else 1f
            lifecycleScope.launch(Dispatchers.Main) { runScanRoutine(maxAngle, frames, revolution) }
        }
        binding.scanMenuAdvanced.setOnClickListener { scanAdvancedOnClick() }
        // Quit returns the camera to the auto exposure that Next replaced.
        binding.scanMenuQuit.setOnClickListener {
            binding.scanMenu.visibility = View.GONE
            binding.topMenu.visibility = View.VISIBLE
            mode = MODE_IDLE
            setMainTips(getString(R.string.main_tips_ready))
            topLaserJob = enableLasers(false, false)
            cameraFragment?.setAutoExposure()
        }
    }

    private fun scanAdvancedOnClick() {
        // Shows or hides the five advanced scan rows together, keyed on the sharpness row's
        // visibility.
        val abbreviate = binding.scanMenuLayoutSharpness.visibility == View.VISIBLE
        binding.scanMenuLayoutSize.visibility = if (abbreviate) View.GONE else View.VISIBLE
        binding.scanMenuLayoutBrightness.visibility = if (abbreviate) View.GONE else View.VISIBLE
        binding.scanMenuLayoutSharpness.visibility = if (abbreviate) View.GONE else View.VISIBLE
        binding.scanMenuLayoutUseBrightness.visibility = if (abbreviate) View.GONE else View.VISIBLE
        binding.scanMenuLayoutExposure.visibility = if (abbreviate) View.GONE else View.VISIBLE
        binding.scanMenuAdvanced.setTextColor(getColor(
            if (abbreviate) R.color.colorMilk else R.color.colorAccent))
    }

    /**
     * The clicked option takes the accent color and the other reverts to milk.
     */
    private fun scanUseBrightnessOnClick(view: View) {
        binding.scanMenuUseBrightnessOff.setTextColor(getColor(R.color.colorMilk))
        binding.scanMenuUseBrightnessOn.setTextColor(getColor(R.color.colorMilk))
        (view as TextView).setTextColor(getColor(R.color.colorAccent))
    }

    private fun scanLaserOnClick(view: View) {
        binding.scanMenuLeft.setTextColor(getColor(R.color.colorMilk))
        binding.scanMenuRight.setTextColor(getColor(R.color.colorMilk))
        binding.scanMenuBoth.setTextColor(getColor(R.color.colorMilk))
        (view as TextView).setTextColor(getColor(R.color.colorAccent))
    }

    private fun scanLightOnClick(view: View) {
        binding.scanMenuLightOff.setTextColor(getColor(R.color.colorMilk))
        binding.scanMenuLightOn.setTextColor(getColor(R.color.colorMilk))
        (view as TextView).setTextColor(getColor(R.color.colorAccent))
    }

    private fun initBuildMenu() {
        binding.buildMenuCutBottom.apply {
            max = 100
            progress = buildCutBottom
            // Each cut seek bar writes its value into its field through the lambda given to
            // BuildCutSeekBarListener.
            setOnSeekBarChangeListener(BuildCutSeekBarListener(this@MainActivity, binding.buildMenuCutBottomValue) { buildCutBottom = it })
        }
        binding.buildMenuCutTop.apply {
            max = 200
            progress = buildCutTop
            setOnSeekBarChangeListener(BuildCutSeekBarListener(this@MainActivity, binding.buildMenuCutTopValue) { buildCutTop = it })
        }
        binding.buildMenuCutDiameter.apply {
            max = 120
            progress = buildCutDiameter
            setOnSeekBarChangeListener(BuildCutSeekBarListener(this@MainActivity, binding.buildMenuCutDiameterValue) { buildCutDiameter = it })
        }
        binding.buildMenuCutOff.setOnClickListener {
            if (buildCutOn) { buildCutOn = false; buildCutOnClick() }
        }
        binding.buildMenuCutOn.setOnClickListener {
            if (!buildCutOn) { buildCutOn = true; buildCutOnClick() }
        }
        binding.buildMenuFineness0.setOnClickListener {
            // While the confirmation popup is visible, build and export menu buttons are ignored,
            // so nothing changes behind a pending confirmation.
            if (binding.popupInfo.visibility != View.GONE) return@setOnClickListener
            if (modelFineness != 0) { modelFineness = 0; buildFinenessOnClick(it) }
        }
        binding.buildMenuFineness1.setOnClickListener {
            if (binding.popupInfo.visibility != View.GONE) return@setOnClickListener
            if (modelFineness != 1) { modelFineness = 1; buildFinenessOnClick(it) }
        }
        binding.buildMenuFineness2.setOnClickListener {
            if (binding.popupInfo.visibility != View.GONE) return@setOnClickListener
            if (modelFineness != 2) { modelFineness = 2; buildFinenessOnClick(it) }
        }
        binding.buildMenuFineness3.setOnClickListener {
            if (binding.popupInfo.visibility != View.GONE) return@setOnClickListener
            if (modelFineness != 3) { modelFineness = 3; buildFinenessOnClick(it) }
        }
        // Turns off ScanLib's camera input and runs buildFromScan on the IO dispatcher.
        binding.buildMenuBuild.setOnClickListener {
            if (binding.popupInfo.visibility != View.GONE) return@setOnClickListener
            binding.buildMenu.visibility = View.GONE
            ScanLib.enableCamera(false)
            lifecycleScope.launch(Dispatchers.IO) { buildFromScan() }
        }
        // Skips building: the export menu opens in point cloud mode with the fineness row hidden,
        // and its quit comes straight back here without confirmation.
        binding.buildMenuPoints.setOnClickListener {
            if (binding.popupInfo.visibility != View.GONE) return@setOnClickListener
            binding.buildMenu.visibility = View.GONE
            binding.exportMenu.visibility = View.VISIBLE
            mode = MODE_EXPORT
            binding.exportMenuLayoutFineness.visibility = View.GONE
            exportPointCloud = true
            setMainTips(getString(R.string.main_tips_export_points))
        }
        binding.buildMenuAdvanced.setOnClickListener {
            if (binding.popupInfo.visibility != View.GONE) return@setOnClickListener
            buildAdvancedOnClick()
        }
        // Build and export quits share the popup, so its confirm and cancel listeners are set
        // again each time it opens. Confirming removes the sheets and returns to scanning with
        // lasers on and YUV input.
        binding.buildMenuQuit.setOnClickListener {
            if (binding.popupInfo.visibility != View.GONE) return@setOnClickListener
            binding.popupInfoText.text = getString(R.string.popup_info_quit_build)
            binding.popupInfoConfirm.setOnClickListener {
                binding.buildMenu.visibility = View.GONE
                binding.scanMenu.visibility = View.VISIBLE
                binding.popupInfo.visibility = View.GONE
                mode = MODE_SCAN
                enableLasers(true, true)
                ScanLib.enableCamera(false)
                ScanLib.enableShowSheets(false)
                ScanLib.enableYUV(true)
                ScanLib.removeAllSheets()
                updateView()
                setMainTips(getString(R.string.main_tips_scan_hint))
            }
            binding.popupInfoCancel.setOnClickListener { binding.popupInfo.visibility = View.GONE }
            binding.popupInfo.visibility = View.VISIBLE
        }
    }

    /**
     * Applies buildCutOn to the toggle colors, the three limit rows and ScanLib's cylinder
     * display, then re-renders.
     */
    private fun buildCutOnClick() {
        binding.buildMenuCutOff.setTextColor(getColor(
            if (buildCutOn) R.color.colorMilk else R.color.colorAccent))
        binding.buildMenuCutOn.setTextColor(getColor(
            if (buildCutOn) R.color.colorAccent else R.color.colorMilk))
        binding.buildMenuLayoutBottom.visibility = if (buildCutOn) View.VISIBLE else View.GONE
        binding.buildMenuLayoutTop.visibility = if (buildCutOn) View.VISIBLE else View.GONE
        binding.buildMenuLayoutDiameter.visibility = if (buildCutOn) View.VISIBLE else View.GONE
        ScanLib.enableShowCylinder(buildCutOn)
        updateView()
    }

    private fun buildFinenessOnClick(view: View) {
        binding.buildMenuFineness0.setTextColor(getColor(R.color.colorMilk))
        binding.buildMenuFineness1.setTextColor(getColor(R.color.colorMilk))
        binding.buildMenuFineness2.setTextColor(getColor(R.color.colorMilk))
        binding.buildMenuFineness3.setTextColor(getColor(R.color.colorMilk))
        (view as TextView).setTextColor(getColor(R.color.colorAccent))
    }

    private fun buildAdvancedOnClick() {
        // Collapsing hides the cut toggle and its rows. Expanding shows the toggle and lets
        // buildCutOnClick decide the rows, which also sets the cylinder display from buildCutOn.
        val abbreviate = binding.buildMenuLayoutCut.visibility == View.VISIBLE
        if (abbreviate) {
            binding.buildMenuLayoutBottom.visibility = View.GONE
            binding.buildMenuLayoutTop.visibility = View.GONE
            binding.buildMenuLayoutDiameter.visibility = View.GONE
            binding.buildMenuLayoutCut.visibility = View.GONE
        } else {
            binding.buildMenuLayoutCut.visibility = View.VISIBLE
            buildCutOnClick()
        }
        binding.buildMenuAdvanced.setTextColor(getColor(
            if (abbreviate) R.color.colorMilk else R.color.colorAccent))
    }

    /**
     * Export format from the STL, OBJ and PLY buttons as 0, 1 and 2.
     */
    var modelFormat = 0

    private fun initExportMenu() {
        // One mask serves both IP fields: each full octet is 0..255, and up to three dotted octets
        // may precede an optional last one. A partial entry that ends in a dot is therefore
        // allowed while typing.
        val rexIp = RegexMaskTextWatcher("^((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9][0-9]|[0-9])\\.){0,3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9][0-9]|[0-9]){0,1}$")
        binding.exportMenuIp.addTextChangedListener(rexIp)
        binding.settingMenuIp.addTextChangedListener(rexIp)

        // Port text is limited to at most five digits; the numeric range is not checked.
        val rexPort = RegexMaskTextWatcher("^\\d{0,5}$")
        binding.exportMenuPort.addTextChangedListener(rexPort)
        binding.settingMenuPort.addTextChangedListener(rexPort)

        // Leaving a field commits its text. The same listeners serve both menus, and the setters
        // copy a committed value into the twin field.
        View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) updateIpAddress(v)
        }.also {
            binding.exportMenuIp.onFocusChangeListener = it
            binding.settingMenuIp.onFocusChangeListener = it
        }
        View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) updatePortNumber(v)
        }.also {
            binding.exportMenuPort.onFocusChangeListener = it
            binding.settingMenuPort.onFocusChangeListener = it
        }
        // Done, next and previous commit the text and return true, which consumes the action;
        // other actions pass through.
        TextView.OnEditorActionListener { v, actionId, _ ->
            val result = (actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_NEXT
                            || actionId == EditorInfo.IME_ACTION_PREVIOUS)
            if (result) updateIpAddress(v)
            result
        }.also {
            binding.exportMenuIp.setOnEditorActionListener(it)
            binding.settingMenuIp.setOnEditorActionListener(it)
        }
        TextView.OnEditorActionListener { v, actionId, _ ->
            val result = (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_PREVIOUS)
            if (result) updatePortNumber(v)
            result
        }.also {
            binding.exportMenuPort.setOnEditorActionListener(it)
            binding.settingMenuPort.setOnEditorActionListener(it)
        }
        binding.exportMenuStl.setOnClickListener {
            if (binding.popupInfo.visibility != View.GONE) return@setOnClickListener
            if (modelFormat != 0) {
                modelFormat = 0
                exportFormatOnClick(it)
            }
        }
        binding.exportMenuObj.setOnClickListener {
            if (binding.popupInfo.visibility != View.GONE) return@setOnClickListener
            if (modelFormat != 1) {
                modelFormat = 1
                exportFormatOnClick(it)
            }
        }
        binding.exportMenuPly.setOnClickListener {
            if (binding.popupInfo.visibility != View.GONE) return@setOnClickListener
            if (modelFormat != 2) {
                modelFormat = 2
                exportFormatOnClick(it)
            }
        }
        // Commits both fields first so a value still being typed is used, then runs
        // ExportMenuAction.
        binding.exportMenuExport.setOnClickListener {
            if (binding.popupInfo.visibility != View.GONE) return@setOnClickListener
            binding.exportMenu.visibility = View.GONE
            ScanLib.enableCamera(false)
            setMainTips(getString(R.string.main_tips_export_prepare))
            updateIpAddress(binding.exportMenuIp)
            updatePortNumber(binding.exportMenuPort)
            lifecycleScope.launch(Dispatchers.Main) { ExportMenuAction(this@MainActivity).execute() }
        }
        // In point cloud mode quit returns at once; otherwise it asks for confirmation, and
        // confirming hides the model and shows the sheets again. Both paths save the server info
        // and restore fullscreen.
        binding.exportMenuQuit.setOnClickListener {
            if (binding.popupInfo.visibility != View.GONE) return@setOnClickListener
            if (exportPointCloud) {
                binding.exportMenu.visibility = View.GONE
                binding.buildMenu.visibility = View.VISIBLE
                mode = MODE_BUILD
                setMainTips(getString(R.string.main_tips_build_hint))
                setServerInfoPref(hostIpAddress, hostPortNumber)
                setFullscreen()
                return@setOnClickListener
            }
            binding.popupInfoText.text = getString(R.string.popup_info_quit_export)
            binding.popupInfoConfirm.setOnClickListener {
                binding.exportMenu.visibility = View.GONE
                binding.buildMenu.visibility = View.VISIBLE
                binding.popupInfo.visibility = View.GONE
                mode = MODE_BUILD
                ScanLib.enableShowModel(false)
                ScanLib.enableShowSheets(true)
                updateView()
                setMainTips(getString(R.string.main_tips_build_hint))
                setServerInfoPref(hostIpAddress, hostPortNumber)
                setFullscreen()
            }
            binding.popupInfoCancel.setOnClickListener { binding.popupInfo.visibility = View.GONE }
            binding.popupInfo.visibility = View.VISIBLE
        }
    }

    private fun exportFormatOnClick(view: View) {
        binding.exportMenuStl.setTextColor(getColor(R.color.colorMilk))
        binding.exportMenuObj.setTextColor(getColor(R.color.colorMilk))
        binding.exportMenuPly.setTextColor(getColor(R.color.colorMilk))
        (view as TextView).setTextColor(getColor(R.color.colorAccent))
    }

    private fun updateIpAddress(view: View) {
        val addr = (view as EditText).text.toString()
        // Accepts the text only when it splits into exactly four non-empty parts: four numbers
        // joined by dots are taken, while three leave the old address in place. toInt relies on
        // the mask having kept the parts numeric.
        addr.split(".").filter { it.isNotEmpty() }.map { it.toInt() }.also {
            if (it.size == 4) hostIpAddress = addr
        }
    }

    private fun updatePortNumber(view: View) {
        val port = (view as EditText).text.toString()
        // Empty text keeps the previous port; any other text is taken as is.
        if (port.isNotEmpty()) hostPortNumber = port
    }

    /**
     * Setters mirror the value into the setting and export fields. Property initializers don't run
     * custom setters, so the default is stored without touching the binding.
     */
    var hostIpAddress = "192.168.0.1"
        set(value) {
            field = value
            binding.settingMenuIp.setText(value)
            binding.exportMenuIp.setText(value)
        }
    var hostPortNumber = "39999"
        set(value) {
            field = value
            binding.settingMenuPort.setText(value)
            binding.exportMenuPort.setText(value)
        }

    private fun initSettingMenu() {
        // Update check and About are ignored while the bottom progress bar is visible, e.g. during
        // an update check that is still running.
        binding.settingMenuUpdate.setOnClickListener {
            if (binding.bottomProgressbar.visibility == View.GONE) checkUpdate() }
        binding.settingMenuAbout.setOnClickListener {
            if (binding.bottomProgressbar.visibility == View.GONE) {
                val version = packageManager.getPackageInfo(packageName, 0).versionName
                Toast.makeText(this, getString(R.string.app_about,
                    getString(R.string.app_name), version), Toast.LENGTH_LONG).show()
            }
        }
        binding.settingMenuQuit.setOnClickListener {
            binding.settingMenu.visibility = View.GONE
            binding.topMenu.visibility = View.VISIBLE
            mode = MODE_IDLE
            // The tip says ready only when the BLE link is initialized and a serial number is
            // known.
            if (bleInitialized && serialNo != null) setMainTips(getString(R.string.main_tips_ready))
            else setMainTips(getString(R.string.main_tips_init))
            setServerInfoPref(hostIpAddress, hostPortNumber)
            setFullscreen()
        }
    }

    /**
     * Returns without feedback when the version name or the external files folder is unavailable.
     * Otherwise it creates an update folder there, shows an indeterminate progress bar and runs
     * applyUpdateCheck on the IO dispatcher with the server, port, login, remote folder, local
     * folder, package prefix and current version.
     */
    private fun checkUpdate() {
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: return
        val path = getExternalFilesDir(null)?.absolutePath ?: return
        val updatePath = "$path/update"
        File(updatePath).mkdirs()
        enableProgressBarIndeterminate(true)
        enableProgressBar(true)
        setMainTips(getString(R.string.main_tips_check_update_hint))
        lifecycleScope.launch(Dispatchers.IO) {
            applyUpdateCheck("ftp.vendor.example", 21, "anonymous",
               "/pub/apk/mobilescanpro", updatePath, "mobilescanpro", version) } }

    /**
     * Builds a three-line display path by splitting the external files path before its
     * "com.evnolin" segment. E.g. "/a/b/com.evnolin.x/files" gives "/a/b/", then
     * "com.evnolin.x/files/update/", then "mobilescanpro-<version>-release.apk". Without external
     * storage it returns the version unchanged.
     */
    fun expandVersionName(version: String): String =
        getExternalFilesDir(null)?.absolutePath?.let {
            val comTeca = it.indexOf("com.evnolin")
            val b = it.substring(0, comTeca)
            val e = it.substring(comTeca)
            "$b\n$e/update/\nmobilescanpro-$version-release.apk"
        } ?: version

    fun setFullscreen() {
        // From API level R on, the insets controller hides the status and navigation bars and a
        // swipe shows them briefly; older levels use the deprecated immersive sticky flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.also {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    fun setTopLeftInfo(msg: String) { binding.topLeftInfo.text = msg }
    fun setTopCenterInfo(msg: String) { binding.topCenterInfo.text = msg }
    fun setTopRightInfo(msg: String) { binding.topRightInfo.text = msg }
    fun setMainTips(msg: String) { binding.mainTips.text = msg }
    fun setCenterInfo(msg: String) { binding.centerInfo.text = msg }
    fun enableCenterInfo(enable: Boolean) { binding.centerInfo.visibility = if (enable) View.VISIBLE else View.GONE }

    /**
     * False while the progress bar is shown; updateView skips rendering then.
     */
    private var allowUpdate = true

    fun enableProgressBar(enable: Boolean) {
        allowUpdate = !enable
        binding.bottomProgressbar.visibility = if (enable) View.VISIBLE else View.GONE
    }
    fun enableProgressBarIndeterminate(enable: Boolean) { binding.bottomProgressbar.isIndeterminate = enable }
    fun setProgressBarMax(maxValue: Int) { binding.bottomProgressbar.max = maxValue }
    fun setProgressBarPos(pos: Int) { binding.bottomProgressbar.progress = pos }
    fun incProgressBarPos(value: Int) { binding.bottomProgressbar.progress += value }

    /**
     * Cancels any running timer, then schedules MainActivityStartTimerTask at once and every 500
     * ms, passing the start time.
     */
    fun startTimer() {
        stopTimer()
        val startTime = System.currentTimeMillis()
        timer = Timer().also { it.schedule(MainActivityStartTimerTask(startTime, this), 0, 500) } }
    /**
     * The field keeps the cancelled timer; startTimer always creates a new one, so calling stop
     * twice is harmless.
     */
    fun stopTimer() {
        timer?.cancel()
        timer?.purge()
    }

    /**
     * Little-endian layout, in this order: instance ID, corners, images and beams, each as a
     * 4-byte length followed by its bytes, so headSize covers four lengths. E.g. blocks of 36,
     * 100, 2000 and 500 bytes give 16 + 2636 = 2652 bytes. Returns null if any ScanLib block is
     * missing.
     */
    fun getCornerData(): ByteArray? {
        val corner = ScanLib.getCalibCorners() ?: return null
        val images = ScanLib.getCalibImages() ?: return null
        val beams = ScanLib.getLaserBeans() ?: return null
        val instanceID = getAppInstanceID().toByteArray()

        val headSize = 4 * 4
        val result = ByteArray(headSize + corner.size + images.size + beams.size + instanceID.size)
        val buffer = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN)
        instanceID.also {
            buffer.putInt(it.size)
            buffer.put(it) }
        corner.also {
            buffer.putInt(it.size)
            buffer.put(it) }
        images.also {
            buffer.putInt(it.size)
            buffer.put(it) }
        beams.also {
            buffer.putInt(it.size)
            buffer.put(it) }
        return result
    }

    suspend fun calibOnCloud(data: ByteArray) {
        // Moves runCalibOnCloud onto the IO dispatcher and suspends until it returns.
        withContext(Dispatchers.IO) { runCalibOnCloud(data) }
    }

    fun uploadCornerData(data: ByteArray, dateStr: String): Boolean {
        // The file name carries the serial number and the caller's date string.
        val fileName = "corner-$serialNo-$dateStr.zip"
        return uploadBinaryData(data, fileName, TAG)
    }

    /**
     * calibProgressStep is passed as the lambda that downloadBinaryData calls back; the file name
     * matches the upload's serial number and date string.
     */
    suspend fun downloadCalibData(numOfPeeks: Int, timeOfWait: Long, dateStr: String): ByteArray? {
        val fileName = "calib-$serialNo-$dateStr.dat"
        return downloadBinaryData(numOfPeeks, timeOfWait, fileName, TAG) {
            calibProgressStep()
        }
    }

    /**
     * Little-endian layout, in this order: instance ID length and bytes; modelFineness as an int;
     * calib length and bytes; cylinder length and bytes, or a single 0 when cutting is off;
     * texture length and bytes; beams length and bytes. The six ints make headSize 24, and
     * pointSize drops the cylinder bytes so the array is filled exactly. Returns null if a ScanLib
     * block or calibData is missing.
     */
    fun getBuildData(): ByteArray? {
        val beams = ScanLib.getScanBeans() ?: return null
        val texture = ScanLib.getScanTexture() ?: return null
        val cylinder = ScanLib.getCylinderPose() ?: return null
        val calib = calibData ?: return null
        val instanceID = getAppInstanceID().toByteArray()

        val headSize = 4 * 6
        val pointSize = if (buildCutOn) cylinder.size else 0
        val result = ByteArray(headSize + beams.size + texture.size + pointSize + calib.size + instanceID.size)
        val buffer = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN)
        instanceID.also {
            buffer.putInt(it.size)
            buffer.put(it) }
        buffer.putInt(modelFineness)
        calib.also {
            buffer.putInt(it.size)
            buffer.put(it) }
        if (buildCutOn) {
            cylinder.also {
                buffer.putInt(it.size)
                buffer.put(it) }
        }
        else buffer.putInt(0)
        texture.also {
            buffer.putInt(it.size)
            buffer.put(it) }
        beams.also {
            buffer.putInt(it.size)
            buffer.put(it) }
        return result
    }

    /**
     * Runs the build pipeline on the caller's thread: zip, upload, download the model (40 tries,
     * 15000 as wait), unzip, and load it into ScanLib. Each outcome launches a matching UI step on
     * the main dispatcher, and the first failure ends the chain. BuildOnCloudFinish is launched in
     * every case, and the timer runs for the whole call.
     */
    suspend fun buildOnCloud(data: ByteArray) {
        // The date string goes into both the upload and download file names, with '+' and '-'
        // replaced, e.g. "x-05+08" becomes "xm05p08".
        val dateStr = getNowDate().replace('+', 'p').replace('-', 'm')
        // A mutable box shared with the result and finish steps; it stays false unless
        // setModelData succeeds.
        val meshBuilt = Ref.BooleanRef()
        startTimer()
        lifecycleScope.launch(Dispatchers.Main) { BuildOnCloudStart(this@MainActivity, 40)() }
        zipData(data, "scan.dat", 16384)?.let { zipped ->
            lifecycleScope.launch(Dispatchers.Main) { BuildOnCloudZipSuccess(this@MainActivity)() }
            if (uploadScanData(zipped, dateStr)) {
                lifecycleScope.launch(Dispatchers.Main) { BuildOnCloudCalibUploadSuccess(this@MainActivity)() }
                downloadModelData(40, 15000, dateStr)?.let { downloaded ->
                    lifecycleScope.launch(Dispatchers.Main) { BuildOnCloudDownloadSuccess(this@MainActivity)() }
                    unzipData(TAG, downloaded, 1024)?.also { model ->
                        lifecycleScope.launch(Dispatchers.Main) { BuildOnCloudUnzipSuccess(this@MainActivity)() }
                        meshBuilt.element = setModelData(model)
                        lifecycleScope.launch(Dispatchers.Main) { BuildOnCloudResult(meshBuilt, this@MainActivity, model)() }
                    } ?: run {
                        lifecycleScope.launch(Dispatchers.Main) { BuildOnCloudUnzipFailed(this@MainActivity)() }
                    }
                } ?: run {
                    lifecycleScope.launch(Dispatchers.Main) { BuildOnCloudCalibDownloadFailed(this@MainActivity)() }
                } }
            else { lifecycleScope.launch(Dispatchers.Main) { showCalibUploadFailedTips() } }
        } ?: run { lifecycleScope.launch(Dispatchers.Main) { BuildOnCloudCalibZipFailed(this@MainActivity)() } }
        lifecycleScope.launch(Dispatchers.Main) { BuildOnCloudFinish(this@MainActivity, meshBuilt)() }
        stopTimer()
    }

    private fun uploadScanData(data: ByteArray, dateStr: String): Boolean {
        val fileName = "scan-$serialNo-$dateStr.zip"
        return uploadBinaryData(data, fileName, TAG)
    }

    private suspend fun downloadModelData(numOfPeeks: Int, timeOfWait: Long, dateStr: String): ByteArray? {
        val fileName = "model-$serialNo-$dateStr.zip"
        return downloadBinaryData(numOfPeeks, timeOfWait, fileName, TAG) {
            modelProgressStep()
        }
    }

    /**
     * Fineness 0..3 from the four fineness buttons, written as an int into the build data.
     */
    private var modelFineness = 1

    /**
     * An empty model gives false without calling ScanLib; otherwise the result of
     * ScanLib.meshFromRaw is returned.
     */
    private fun setModelData(data: ByteArray) =
        if (data.isNotEmpty()) ScanLib.meshFromRaw(data, 0) else false

    // writes each header byte in a random order, followed by its reversed-order index
    private fun transferHeader(header: ByteArray): ByteArray {
        // One random int is drawn per byte, and sorting the indices by those ints gives a random
        // permutation `sort`. Output pair i is header[sort[i]] followed by the low byte of
        // reversedSort[i], which equals sort[n - 1 - i]. The result is twice the input length,
        // e.g. 80 bytes for a 40-byte header.
        val mixed = Array(header.size) { 0 }
        for (i in mixed.indices) mixed[i] = Random.nextInt()
        val sort = mixed.mapIndexed { i, m -> Pair(i, m) }
            .sortedBy { (_, m) -> m }.map { (i, _) -> i }
        val reversedSort = sort.reversed()

        val result = ByteArray(header.size * 2)
        val buffer = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN)
        (0 until header.size).forEach { i ->
            buffer.put(header[sort[i]])
            buffer.put((reversedSort[i] and 0xff).toByte())
        }
        return result
    }

    /**
     * Draws 40 random key bytes and starts the output with their 80-byte transferHeader form. Each
     * raw byte i is then added to key byte i % 20 and XORed with key byte 20 + i % 20, keeping the
     * low 8 bits. Output length is raw.size + 80.
     */
    fun transferPointCloud(raw: ByteArray): ByteArray {
        val alterKeyBase = ByteArray(40) { Random.nextInt().toByte() }
        val alterKey = transferHeader(alterKeyBase)

        val result = ByteArray(raw.size + alterKey.size)
        for (i in alterKey.indices) { result[i] = alterKey[i] }
        for (i in raw.indices) {
            val plain = raw[i].toInt()
            // Example: raw byte -1 with add key 3 gives 2, and XOR key 6 turns that into 4.
            val addKey = alterKeyBase[i % (alterKeyBase.size / 2)].toInt()
            val xorKey = alterKeyBase[(i % (alterKeyBase.size / 2)) + alterKeyBase.size / 2].toInt()
            val added = plain + addKey
            val encoded = added.xor(xorKey).toByte()
            result[i + alterKey.size] = encoded
        }
        return result
    }

    /**
     * Expects two sections, each starting with an int count: vertices of 24 bytes each, then
     * patches of 12 bytes each. In each section the first 40 bytes are replaced by their 80-byte
     * transferHeader form and the rest is copied, so each section needs at least 40 bytes. The
     * output is raw.size + 80 bytes. E.g. 100 vertices give endOfVerts = 100 × 24 + 4 = 2404.
     */
    fun transferModelData(raw: ByteArray): ByteArray {
        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val result = ByteArray(raw.size + 40 * 2)
        val resultBuffer = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN)

        var index = 0
        val endOfVerts = buffer.getInt(index + 0) * 4 * 6 + index + 4
        resultBuffer.put(transferHeader(raw.sliceArray(index until index + 40)))
        resultBuffer.put(raw.sliceArray(index + 40 until endOfVerts))
        index = endOfVerts
        val endOfPatches = buffer.getInt(index + 0) * 4 * 3 + index + 4
        resultBuffer.put(transferHeader(raw.sliceArray(index until index + 40)))
        resultBuffer.put(raw.sliceArray(index + 40 until endOfPatches))

        return result
    }

    /**
     * Frame: command byte 1, the format byte, a 4-byte little-endian model length, then the model.
     * E.g. a 1000-byte model gives 1006 bytes; fmt is cut to its low byte.
     */
    fun commandModelData(model: ByteArray, fmt: Int): ByteArray {
        val commandSendModel = 0x1.toByte()
        val buffer = ByteBuffer.allocate(model.size + 6).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(commandSendModel)
        buffer.put(fmt.toByte())
        buffer.putInt(model.size)
        buffer.put(model)
        return buffer.array()
    }

    fun exportModel(raw: ByteArray, fmt: Int) {
        // Runs exportModelToHost on the IO dispatcher without waiting for it.
        lifecycleScope.launch(Dispatchers.IO) { exportModelToHost(raw, fmt) } }

    fun updateView() {
        // Renders only while allowUpdate is true, i.e. while no progress bar is shown.
        if (allowUpdate) graphicalFragment?.graphicalView?.requestRender()
    }

    /**
     * Creates a random UUID on the first call and stores it, so later calls return the same ID.
     * apply() writes in the background, but the new value is returned at once.
     */
    private fun getAppInstanceID(): String {
        val uuidKey = "app_instance_id"
        val pref = getSharedPreferences("com.evnolin.mobilescanpro.Setting", MODE_PRIVATE)
        return pref.getString(uuidKey, null) ?: run {
            val uuidVal = UUID.randomUUID().toString()
            getSharedPreferences("com.evnolin.mobilescanpro.Setting", MODE_PRIVATE).edit()
                .putString(uuidKey, uuidVal)
                .apply()
            uuidVal
        }
    }

    /**
     * Stores the serial number together with the current date under a separate key.
     */
    fun setSerialNoPref(data: String) {
        val dateKey = "serial_no_date"
        val dateVal = getNowDate()
        getSharedPreferences("com.evnolin.mobilescanpro.Setting", MODE_PRIVATE).edit()
            .putString("serial_no", data)
            .putString(dateKey, dateVal)
            .apply()
    }

    private fun getSerialNoPref() =
        getSharedPreferences("com.evnolin.mobilescanpro.Setting",
            MODE_PRIVATE).getString("serial_no", null)

    private fun setServerInfoPref(ipAddr: String, port: String) {
        getSharedPreferences("com.evnolin.mobilescanpro.Setting", MODE_PRIVATE).edit()
            .putString("server_ip", ipAddr)
            .putString("server_port", port)
            .apply()
    }

    /**
     * Returns [ip, port], each null when never stored; onCreate keeps its defaults for nulls.
     */
    private fun getServerInfoPref(): Array<String?> {
        val keys = arrayListOf("server_ip", "server_port")
        val pref = getSharedPreferences("com.evnolin.mobilescanpro.Setting", MODE_PRIVATE)
        return keys.map {
            pref.getString(it, null)
        }.toTypedArray()
    }

    /**
     * Stores "yes" or "no" and the speed text; onCreate reads them back.
     */
    private fun setTurntableInfoPref(useSpeed: String, speed: String) {
        getSharedPreferences("com.evnolin.mobilescanpro.Setting", MODE_PRIVATE).edit()
            .putString("turntable_use_speed", useSpeed)
            .putString("turntable_speed", speed)
            .apply()
    }

    private fun getTurntableInfoPref(): Array<String?> {
        val keys = arrayListOf("turntable_use_speed", "turntable_speed")
        val pref = getSharedPreferences("com.evnolin.mobilescanpro.Setting", MODE_PRIVATE)
        return keys.map {
            pref.getString(it, null)
        }.toTypedArray()
    }

    var bleAutoConnect = true

    /**************************************************************************/

    private var bleScanRecord: String? = null
    /**
     * bleCommandList holds every successfully written command and bleReplyList every received
     * reply. checkBleReply waits until both have the same size, and bleReplyIndex marks replies
     * already checked. All three are reset on disconnect.
     */
    var bleAddress: String? = null
    var bleRssi = 0
    /**
     * bleInitialized turns true on the first data received on a link; bleReady turns true once the
     * characteristic is set up.
     */
    var bleInitialized = false
    var bleReady = false
    var bleCommandList = ArrayList<String>()
    var bleReplyIndex = 0
    var bleReplyList = ArrayList<String>()
    var bleResultHex: String? = null
    var bleResultString: String? = null

    var bleService: BleService? = null
    private var bleDevice: BluetoothDevice? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bleScanning = false
    private var adapterStateReceiver: BroadcastReceiver? = null
    /**
     * Running total of turntable angles; rotateTurnTable sends it as an absolute target, and no
     * method in this class resets it.
     */
    private var bleTurnTableAngle = 0

    private var bleGattService: BluetoothGattService? = null
    private var bleGattChar: BluetoothGattCharacteristic? = null
    private var bleGattServiceUuid: UUID? = null
    private var bleGattCharUuid: UUID? = null
    private var bleGattServiceFeatures: HashMap<String, String>? = null
    private var bleGattCharFeatures: HashMap<String, String>? = null

    /**
     * Binds BleService, creating it if needed, and registers the GATT event receiver. If binding
     * fails, neither happens. Connecting goes on in bleConnection once bound.
     */
    private fun startBleServer() {
        val gattServiceIntent = Intent(this, BleService::class.java)
        if (!bindService(gattServiceIntent, bleConnection, BIND_AUTO_CREATE)) {
            Log.e(TAG, "startBleServer(): bind service failed")
            return
        }

        val intentFilter = IntentFilter().apply {
            addAction("com.evnolin.bluetooth.le.ACTION_GATT_CONNECTED")
            addAction("com.evnolin.bluetooth.le.ACTION_GATT_DISCONNECTED")
            addAction("com.evnolin.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
            addAction("com.evnolin.bluetooth.le.ACTION_GATT_RSSI")
            addAction("com.evnolin.bluetooth.le.ACTION_CHAR_READ")
            addAction("com.evnolin.bluetooth.le.ACTION_DATA_AVAILABLE")
            addAction("com.evnolin.bluetooth.le.BATTERY_LEVEL_AVAILABLE")
        }
        registerReceiver(broadcastReceiver, intentFilter)
    }

    private val bleConnection = object : ServiceConnection {
        // Once bound, initializes the service and connects to the address found by the scan; a
        // failed initialize only logs.
        override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
            bleService = (service as BleService.LocalBinder).getService()
            if (bleService!!.initialize()) {
                bleService!!.connect(bleAddress)
            } else {
                Log.e(TAG, "onServiceConnected(), Unable to initialize ble")
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d(TAG, "onServiceDisconnected(), service disconnected")
            bleService = null
        }
    }

    /**
     * names runs parallel to services. The last service whose name matches BLE_GATT_SERVICE_NAME
     * wins, and the fields keep their old values when none match.
     */
    fun choiceGattService(services: List<BluetoothGattService>, names: ArrayList<HashMap<String, String>>) {
        (names.indices).forEach {
            if (BLE_GATT_SERVICE_NAME == names[it]["Name"]) {
                bleGattService = services[it]
                bleGattServiceUuid = services[it].uuid
                bleGattServiceFeatures = names[it]
            }
        }
    }

    /**
     * Names the chosen service's characteristics from Utils.attributes and picks the one named
     * BLE_GATT_CHAR_NAME, returning if none is found. Notifications are then enabled on its first
     * descriptor and on the characteristic itself.
     */
    fun setUpBleCharacteristic() {
        val characteristics = bleGattService?.characteristics ?: return

        val gattCharData = arrayListOf<HashMap<String, String>>()
        characteristics.forEach {
            val childUuid = it.uuid.toString()
            gattCharData.add(HashMap<String, String>().apply {
                if (Utils.attributes.containsKey(childUuid)) {
                    put("Name", Utils.attributes[childUuid]!!)
                } else {
                    put("Name", "Unknown Characteristics")
                }
            })
        }

        (gattCharData.indices).forEach {
            if (BLE_GATT_CHAR_NAME == gattCharData[it]["Name"]) {
                bleGattChar = characteristics[it]
                bleGattCharUuid = characteristics[it].uuid
                bleGattCharFeatures = gattCharData[it]
            }
        }

        bleGattChar ?: return

        bleGattChar?.descriptors?.also { descriptors ->
            val descriptor = descriptors.first()
            bleService?.bluetoothGatt?.also { gatt ->
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(descriptor)
            }
        }

        // Notification is first turned off for a readable or writable characteristic, then turned
        // on if it can notify, so a characteristic with both ends with notifications on.
        bleGattChar?.properties?.also { prop ->
            if ((prop and BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (prop and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 || (prop and BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                bleService?.bluetoothGatt?.setCharacteristicNotification(bleGattChar, false)
            }
            if ((prop and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                bleService?.bluetoothGatt?.setCharacteristicNotification(bleGattChar, true)
            }
        }

        bleReady = true
        // Only the first setup on a link reads the characteristic and runs the setup commands.
        // Disconnect clears bleInitialized, so a reconnect runs them again. The parameters repeat
        // the calibration formulas without revolution.
        if (!bleInitialized) {
            bleService?.bluetoothGatt?.readCharacteristic(bleGattChar)

            val frames = if (calibUseSpeed) 4 else 1
            val maxAngle = (if (calibUseSpeed) Constants.CALIB_SPEED_RATES[calibSpeed] else 1f) * 3.433228f
            lifecycleScope.launch(Dispatchers.Main) { runBleSetupCommands(this@MainActivity, maxAngle, frames) }
        }
    }

    fun parseScanResults(results: List<ScanResult>?) {
        // Ignored once a device is chosen. The first result named BLE_DEVICE_NAME that has a scan
        // record is taken, and the loop stops.
        if (bleDevice != null) return
        results ?: return

        for (r in results) {
            val device = r.device
            val scanRecord = r.scanRecord
            if (BLE_DEVICE_NAME == r.device.name && scanRecord != null) {
                bleDevice = device
                bleRssi = r.rssi
                bleScanRecord = Utils.bytesToHex(scanRecord.bytes)
                bleAddress = device.address
                // A service still bound from an earlier link connects the device again
                bleService?.connect(bleAddress) ?: startBleServer()
                break
            }
        }
    }

    /**
     * Appends CR LF to msg. The command is recorded only when setting the value and starting the
     * write both succeed, so checkBleReply counts only commands actually sent. Returns false when
     * there is no characteristic or GATT.
     */
    private fun writeBleCharacteristic(msg: String): Boolean {
        if (bleGattChar?.setValue("$msg\r\n") ?: return false) {
            bleService?.bluetoothGatt?.let {
                if (it.writeCharacteristic(bleGattChar)) {
                    bleCommandList.add(msg)
                    return true
                }
            }
        }
        return false
    }

    suspend fun resetPosition() {
        // Each command method waits BLE_WR_CONT_WAIT before writing and discards the write result.
        delay(BLE_WR_CONT_WAIT)
        writeBleCharacteristic("G50")
    }

    suspend fun toggleLeftLaser(enable: Boolean) {
        delay(BLE_WR_CONT_WAIT)
        writeBleCharacteristic(if (enable) "M71T1" else "M70T1")
    }

    suspend fun toggleRightLaser(enable: Boolean) {
        delay(BLE_WR_CONT_WAIT)
        writeBleCharacteristic(if (enable) "M71T4" else "M70T4")
    }

    suspend fun setFeedRate(rate: Float) {
        delay(BLE_WR_CONT_WAIT)
        writeBleCharacteristic("G1F${rate.format(3)}")
    }

    suspend fun rotateTurnTable(angle: Int) {
        // Angles accumulate: rotateTurnTable(90) twice sends "G1X90" then "G1X180".
        bleTurnTableAngle += angle
        delay(BLE_WR_CONT_WAIT)
        writeBleCharacteristic("G1X$bleTurnTableAngle")
    }

    /**
     * Suspends, polling every BLE_WR_PEEK_WAIT, until the reply count equals the command count. It
     * then returns true only if every reply since the last check reads exactly "ok"; with no new
     * replies it returns true.
     */
    suspend fun checkBleReply(): Boolean {
        while (bleCommandList.size != bleReplyList.size) { delay(BLE_WR_PEEK_WAIT) }
        val r = bleReplyList.subList(bleReplyIndex, bleReplyList.size).all { it == "ok" }
        bleReplyIndex = bleReplyList.size
        return r
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        // Handles the GATT events that BleService broadcasts.
        override fun onReceive(c: Context?, i: Intent?) {
            when (i!!.action) {
                BleService.ACTION_GATT_CONNECTED -> {
                    Log.d(TAG, "broadcastReceiver(), gatt connected")
                    if (bluetoothAdapter != null && bluetoothAdapter!!.isDiscovering) {
                        bluetoothAdapter?.cancelDiscovery() }
                    // Attempts to discover services after successful connection.
                    bleService?.discoverServices() ?: run {
                        Log.e(TAG, "broadcastReceiver(), can't discover services")
                    }
                }
                BleService.ACTION_GATT_DISCONNECTED -> {
                    Log.d(TAG, "broadcastReceiver(), gatt disconnected")
                    // Resets the bookkeeping so checkBleReply matches commands and replies from
                    // zero on the next link.
                    bleCommandList.clear()
                    bleReplyIndex = 0
                    bleReplyList.clear()
                    bleInitialized = false
                    bleReady = false

                    // Reconnect, or scan again if that fails: the link is closed and the device
                    // forgotten, so that the scan can find it and connect it anew
                    val reconnected = bleService?.reconnect() ?: false
                    if (!reconnected) {
                        bleService?.let { it.close(it.bluetoothGatt) }
                        bleDevice = null
                        scanLeDevice()
                    }
                }
                BleService.ACTION_GATT_SERVICES_DISCOVERED -> {
                    Log.d(TAG, "broadcastReceiver(), gatt services discovered")

                    // Builds a name for each service from Utils.attributes, in the same order as
                    // services, as choiceGattService expects.
                    val services = bleService?.getSupportedGattServices() ?: arrayListOf()
                    // Loops through available GATT Services.
                    val gattServiceData: ArrayList<HashMap<String, String>> = arrayListOf()
                    for (gattService in services) {
                        val currentServiceData = HashMap<String, String>()
                        val uuid = gattService.uuid.toString()
                        currentServiceData["Name"] = if (Utils.attributes.containsKey(uuid))
                            Utils.attributes[uuid]!! else "Unknown Service"
                        gattServiceData.add(currentServiceData)
                    }

                    choiceGattService(services, gattServiceData)
                    setUpBleCharacteristic()
                }
                BleService.ACTION_DATA_AVAILABLE -> {
                    // Every received value counts as one reply for checkBleReply. The first one on
                    // a link marks it initialized and sends the reset command.
                    val bytes = i.getByteArrayExtra(BleService.EXTRA_BYTE_VALUE)
                    bleResultHex = Utils.bytesToHex(bytes)
                    val text = String(bytes!!)
                    bleResultString = text
                    bleReplyList.add(text)
                    Log.d(TAG, "broadcastReceiver(), gatt data available $text")
                    if (!bleInitialized) {
                        lifecycleScope.launch(Dispatchers.Main) { resetPosition() }
                        bleInitialized = true
                    }
                }
            }
        }
    }

    /**
     * Starts one LE scan unless one is running or there is no scanner. After 20 seconds it stops
     * the scan if it is still flagged, and shows a toast if no device was found.
     */
    fun scanLeDevice() {
        if (bleScanning) return
        val scanner = bluetoothAdapter?.bluetoothLeScanner ?: return
        bleScanning = true
        scanner.startScan(scanCallback)
        // Stops scanning after a predefined device seek period.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(20000L)
            if (bleScanning) {
                scanner.stopScan(scanCallback)
                bluetoothAdapter?.cancelDiscovery()
                bleScanning = false
                bleDevice ?: run {
                    Log.e(TAG, "scanLeDevice(), can't find $BLE_DEVICE_NAME before stop scan")
                    Toast.makeText(this@MainActivity, getString(R.string.toast_ble_no_device, BLE_DEVICE_NAME),
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Single and batch results both go through parseScanResults; a failure is only logged.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) { parseScanResults(arrayListOf(result)) }
        override fun onBatchScanResults(results: MutableList<ScanResult>?) { parseScanResults(results) }
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "onScanFailed(), errorCode = $errorCode")
        }
    }

    /**
     * From API level S on, a missing BLUETOOTH_CONNECT grant triggers a permission request and
     * setup waits for the result. A disabled adapter is asked to enable, and an enabled one goes
     * on to checkLePermissions. The receiver below calls checkLePermissions whenever the adapter
     * turns on later, and is kept for unInitBluetooth.
     */
    private fun initBluetooth() {
        // Uses BluetoothAdapter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                requestBlePermissions()
                return
            }
        }
        (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.also { bluetoothManager ->
            bluetoothAdapter = bluetoothManager.adapter
            if (bluetoothAdapter != null) {
                when (bluetoothAdapter!!.state) {
                    BluetoothAdapter.STATE_OFF -> bluetoothAdapter!!.enable()
                    BluetoothAdapter.STATE_ON -> checkLePermissions()
                }
            }
        }

        val bluetoothReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                if (i?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    val state = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    when (state) {
                        BluetoothAdapter.STATE_ON -> {
                            checkLePermissions()
                        }
                    } } } }

        registerReceiver(bluetoothReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        adapterStateReceiver = bluetoothReceiver
    }

    /**
     * Scanning starts only when coarse location is granted; otherwise the BLE permissions are
     * requested.
     */
    fun checkLePermissions() {
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestBlePermissions()
            return
        }
        scanLeDevice()
    }

    /**
     * Closes the GATT link, unbinds the service, unregisters both receivers and stops a scan that
     * is still running.
     */
    fun unInitBluetooth() {
        bleService?.let { it.close(it.bluetoothGatt) }
        unbindService(bleConnection)
        unregisterReceiver(broadcastReceiver)
        adapterStateReceiver?.let { unregisterReceiver(it) }
        adapterStateReceiver = null
        if (bleScanning) {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            bluetoothAdapter?.cancelDiscovery()
            bleScanning = false
        }
    }

    /**
     * The whole set is requested when any one is missing; the results arrive in
     * onRequestPermissionsResult.
     */
    private fun requestAllRequiredPermissions() {
        val permissions = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CAMERA)
        val requirePermissionFlag = permissions.map {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (requirePermissionFlag.contains(true)) requestPermissions(permissions, MULTIPLE_PERMISSION_REQUEST_CODE)
    }

    /**
     * From API level S on, the scan and connect permissions join the location pair.
     */
    private fun requestBlePermissions() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)
        }
        val requirePermissionFlag = permissions.map {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (requirePermissionFlag.contains(true)) requestPermissions(permissions, BLE_PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Joins the names of denied permissions with ", ", giving an empty string when all were
        // granted.
        fun grantResults2String(): String {
            val deniedPermission = arrayListOf<String?>()
            grantResults.forEachIndexed { index, grantResult ->
                deniedPermission.add(if (grantResult == PackageManager.PERMISSION_GRANTED) null else permissions[index])
            }
            return deniedPermission.filter { it != null }.joinToString()
        }

        when (requestCode) {
            // Any denial of the general permissions shows an error dialog; nothing is requested
            // again.
            MULTIPLE_PERMISSION_REQUEST_CODE -> {
                val deniedPermission = grantResults2String()
                if (deniedPermission.isEmpty()) {
                    Log.d(TAG, "all permission: granted")
                } else {
                    Log.d(TAG, "permissions not grant: $deniedPermission")
                    val errorMessage = getString(R.string.permission_not_granted)
                    ErrorDialog.newInstance(errorMessage).show(supportFragmentManager, FRAGMENT_DIALOG)
                }
            }
            BLE_PERMISSION_REQUEST_CODE -> {
                val deniedPermission = grantResults2String()
                if (deniedPermission.isEmpty()) {
                    // A start that had to ask first took no adapter yet, so Bluetooth is set up now
                    if (bluetoothAdapter == null) initBluetooth()
                    else lifecycleScope.launch(Dispatchers.Main) { scanLeDeviceAfterPermission(this@MainActivity) }
                } else if (permissions.any { shouldShowRequestPermissionRationale(it) }) {
                    // Asked again only while the system still shows the request, not in a loop
                    // on a refusal that it keeps
                    requestBlePermissions()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
