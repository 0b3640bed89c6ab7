/*
 * Shows an export's outcome in the tips line, then shows the export menu again and enables the
 * camera.
 */
package com.evnolin.mobilescanpro

import android.view.View

fun MainActivity.finishExport(success: Boolean) {
    // The exportPointCloud flag picks point-cloud or plain wording for each outcome.
    when {
        success && exportPointCloud ->
            setMainTips(getString(R.string.main_tips_export_points_success))
        success && !exportPointCloud ->
            setMainTips(getString(R.string.main_tips_export_success))
        !success && exportPointCloud ->
            setMainTips(getString(R.string.main_tips_export_points_failed))
        else ->
            setMainTips(getString(R.string.main_tips_export_failed))
    }
    binding.exportMenu.visibility = View.VISIBLE
    ScanLib.enableCamera(true)
}
