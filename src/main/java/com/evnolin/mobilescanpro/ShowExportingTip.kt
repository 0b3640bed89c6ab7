/*
 * Shows the exporting message in the main tips line.
 */
package com.evnolin.mobilescanpro

fun MainActivity.showExportingTip() {
    setMainTips(getString(R.string.main_tips_export_export))
}
