/*
 * Shows the no-host message in the main tips line.
 */
package com.evnolin.mobilescanpro

fun MainActivity.showNoHostTip() {
    setMainTips(getString(R.string.main_tips_no_host))
}
