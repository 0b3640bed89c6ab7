/*
 * Turns BLE broadcast intents into MainActivity state changes, matched by action string. Connect
 * and disconnect show toasts. A disconnect also clears bleReady and, when bleAutoConnect is set,
 * asks bleService to reconnect. Service discovery requests an RSSI read, labels each GATT service,
 * and hands the list to the activity before characteristics are set up. Data actions store the hex
 * and text payloads and append reply lines to bleReplyList.
 */
package com.evnolin.mobilescanpro

import android.bluetooth.BluetoothGattService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.evnolin.mobilescanpro.utils.Utils

class MainBroadcastReceiver(private val activity: MainActivity): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Intents with no action are ignored.
        intent?.action?.let { action ->
            when (action) {
                "com.evnolin.bluetooth.le.ACTION_GATT_CONNECTED" -> {
                    Log.d("MainActivity", "broadcastReceiver.onReceive(), bluetooth gatt connected")
                    Toast.makeText(activity, activity.getText(R.string.toast_ble_connected), Toast.LENGTH_LONG).show()
                }
                "com.evnolin.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    Log.e("MainActivity", "broadcastReceiver.onReceive(), bluetooth gatt disconnected")
                    Toast.makeText(activity, activity.getText(R.string.toast_ble_disconnected), Toast.LENGTH_LONG).show()
                    // Cleared so code checking bleReady treats the link as down until it is set
                    // again.
                    activity.bleReady = false
                    if (activity.bleAutoConnect) {
                        activity.bleService?.connect(activity.bleAddress)
                    }
                }
                "com.evnolin.bluetooth.le.ACTION_GATT_RSSI" -> {
                    // The elvis fallback keeps the old bleRssi only when the intent has no extras;
                    // a missing key inside the extras yields 0 from getInt.
                    activity.bleRssi = intent.extras?.getInt("com.evnolin.bluetooth.le.EXTRA_DATA_RSSI") ?: activity.bleRssi
                }
                "com.evnolin.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {
                    activity.bleService?.bluetoothGatt?.readRemoteRssi()
                    var supportedGattServices: List<BluetoothGattService>? = null
                    activity.bleService?.bluetoothGatt?.let { gatt ->
                        supportedGattServices = gatt.services
                    }
                    // Returns early when there is no service or no gatt, so choiceGattService and
                    // setUpBleCharacteristic are not called.
                    if (supportedGattServices == null) return
                    val gattServiceData = ArrayList<HashMap<String, String>>()
                    for (gattService in supportedGattServices) {
                        val uuid = gattService.uuid.toString()
                        val currentServiceData = HashMap<String, String>()
                        // gattServiceData lines up by index with supportedGattServices; UUIDs not in
                        // Utils.attributes are labelled "Unknown Service".
                        currentServiceData["Name"] = if (Utils.attributes.containsKey(uuid)) Utils.attributes[uuid]!! else "Unknown Service"
                        gattServiceData += currentServiceData
                    }
                    activity.choiceGattService(supportedGattServices, gattServiceData)
                    activity.setUpBleCharacteristic()
                }
                "com.evnolin.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    activity.bleResultHex = intent.extras?.getString("com.evnolin.bluetooth.le.EXTRA_DATA")
                    // apply returns the whole string, so bleResultString keeps the raw text while
                    // each non-empty CRLF-separated line is appended to bleReplyList; for example
                    // "OK\r\n\r\nREADY\r\n" adds "OK" and "READY".
                    activity.bleResultString = intent.extras?.getString("com.evnolin.bluetooth.le.EXTRA_STRING_DATA")?.apply {
                        split("\r\n").filter {
                            it.isNotEmpty()
                        }.forEach {
                            activity.bleReplyList += it
                        }
                    }
                }
                "com.evnolin.bluetooth.le.ACTION_CHAR_READ" -> {
                    val service = intent.extras?.getString("descriptor1")
                    val char = intent.extras?.getString("descriptor2")
                    val valueStr = intent.extras?.getString("StringValue")
                    val valueHex = intent.extras?.getString("HexValue")
                    val dt = intent.extras?.getString("time")
                }
                else -> {

                }
            }
        }
    }
}
