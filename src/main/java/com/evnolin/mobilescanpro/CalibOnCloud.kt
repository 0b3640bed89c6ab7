package com.evnolin.mobilescanpro

import androidx.lifecycle.lifecycleScope
import com.evnolin.mobilescanpro.utils.getNowDate
import com.evnolin.mobilescanpro.utils.zipData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs the cloud-based calibration pipeline.
 *
 * Pipeline steps (each reports progress to the UI):
 *  1. Compress [data] into a ZIP entry named "corner.dat".
 *  2. Upload the ZIP to the cloud calibration service.
 *  3. Download the resulting camera parameter bytes from the server.
 *  4. Feed the bytes to [ScanLib.setCameraParas] and update [calibrated] / [calibData].
 *
 * Whatever step fails, the progress bar and the top info texts are reset and the timer is stopped.
 *
 * @param data Corner data to upload for calibration.
 */
suspend fun MainActivity.runCalibOnCloud(data: ByteArray) {
    // The same tag goes to both upload and download, so the download fetches the result of this
    // upload.
    val currDate = getNowDate().replace('+', 'p').replace('-', 'm')

    startTimer()
    lifecycleScope.launch(Dispatchers.Main) {
        CalibOnCloudStart(this@runCalibOnCloud, 40)()
    }

    // Each failure returns only from this labelled block, so the reset and stopTimer below still
    // run on every failure path.
    run calib@{
        val zipData = zipData(data, "corner.dat", 16384)
        if (zipData == null) {
            lifecycleScope.launch(Dispatchers.Main) {
                setMainTips(getString(R.string.main_tips_calib_zip_failed))
            }
            return@calib
        }
        lifecycleScope.launch(Dispatchers.Main) {
            incProgressBarPos(1)
            setMainTips(getString(R.string.main_tips_calib_zip_success))
        }

        if (!uploadCornerData(zipData, currDate)) {
            lifecycleScope.launch(Dispatchers.Main) {
                setMainTips(getString(R.string.main_tips_calib_upload_failed))
            }
            return@calib
        }
        lifecycleScope.launch(Dispatchers.Main) {
            incProgressBarPos(1)
            setMainTips(getString(R.string.main_tips_calib_upload_success))
        }

        val camPara = downloadCalibData(40, 15000, currDate)
        if (camPara == null) {
            lifecycleScope.launch(Dispatchers.Main) {
                setMainTips(getString(R.string.main_tips_calib_download_failed))
            }
            return@calib
        }
        lifecycleScope.launch(Dispatchers.Main) {
            setMainTips(getString(R.string.main_tips_calib_download_success))
        }

        // Focus lock is read after the download, so losing it during upload or download fails
        // calibration even if the parameters were accepted.
        calibrated = ScanLib.setCameraParas(camPara) && focusLocked

        lifecycleScope.launch(Dispatchers.Main) {
            if (calibrated) {
                // calibData is replaced only on success; a failed run keeps the previous
                // parameters.
                calibData = camPara
                setMainTips(getString(R.string.main_tips_calib_success))
            } else if (!focusLocked) {
                setMainTips(getString(R.string.main_tips_calib_lost_focus_lock))
            } else {
                setMainTips(getString(R.string.main_tips_calib_set_failed))
            }
            updateCalibUI()
        }
    }
    // Posted to the main thread, like the other UI updates here, since this function may run
    // elsewhere.
    lifecycleScope.launch(Dispatchers.Main) {
        enableProgressBar(false)
        setTopLeftInfo("")
        setTopRightInfo("")
    }
    stopTimer()
}
