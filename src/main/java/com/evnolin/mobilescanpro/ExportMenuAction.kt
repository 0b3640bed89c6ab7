/*
 * Exports either the sheets archived by ScanLib, with format 255, or the stored raw model with
 * modelFormat, depending on exportPointCloud. If the chosen data is null, it restores the menu,
 * camera and tip.
 */
package com.evnolin.mobilescanpro

import android.view.View

/**
 * To perform export menu action
 */
class ExportMenuAction(private val activity : MainActivity) {
    fun execute() {
        val data : ByteArray?
        if (activity.exportPointCloud) {
            data = ScanLib.archiveSheets()
            if (null != data)
                return activity.exportModel(data, 255)
        } else {
            data = activity.modelRawData
            if (null != data)
                return activity.exportModel(
                    data,
                    activity.modelFormat
                )
        }

        // Reached only when the chosen data is null.
        activity.binding.exportMenu.visibility = View.VISIBLE
        ScanLib.enableCamera(true)
        activity.setMainTips(activity.getString(R.string.main_tips_export_no_model))
    }
}
