/*
 * Passes BLE scan results, single or batched, to the activity's parser as a list; scan failures
 * are only logged.
 */
package com.evnolin.mobilescanpro

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log

/**
 * BLE scan callback of [MainActivity]
 */
class MainActivityScanCallback(private val activity: MainActivity) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        // A null single result becomes an empty list.
        val results = listOfNotNull(result)
        activity.parseScanResults(results)
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
        // A null batch is passed on as null.
        activity.parseScanResults(results?.toList())
    }

    override fun onScanFailed(errorCode: Int) {
        Log.e("MainActivity", "Ble scan error: ($errorCode)")
    }

}
