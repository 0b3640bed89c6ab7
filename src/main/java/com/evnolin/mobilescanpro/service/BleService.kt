/*
 * Keeps one BluetoothGatt at a time and turns its callbacks into broadcast intents. A client
 * binds, calls initialize() and then connect() with a device address. Connection changes, finished
 * service discovery and notified values then arrive as broadcasts, and a notified value is carried
 * under EXTRA_BYTE_VALUE. getSupportedGattServices() has content only after discoverServices() has
 * produced ACTION_GATT_SERVICES_DISCOVERED.
 */
package com.evnolin.mobilescanpro.service

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

/**
 * Bound service that holds the GATT link to the turntable and broadcasts what its callback
 * reports (the ACTION_* names below) to MainActivity's receiver.
 */
@SuppressLint("MissingPermission")
class BleService : Service() {
    companion object {
        private const val TAG = "BleService"

        const val ACTION_GATT_CONNECTED = "com.evnolin.bluetooth.le.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.evnolin.bluetooth.le.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.evnolin.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "com.evnolin.bluetooth.le.ACTION_DATA_AVAILABLE"
        const val EXTRA_BYTE_VALUE = "com.evnolin.bluetooth.le.EXTRA_BYTE_VALUE"
    }

    /**
     * Hands out the service object itself, so binding this way works only for clients in the same
     * process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BleService = this@BleService
    }

    private val binder = LocalBinder()
    private var bluetoothAdapter: BluetoothAdapter? = null
    var bluetoothGatt: BluetoothGatt? = null
        private set

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Must run before connect(). It gives false when there is no BluetoothManager or adapter, and
     * connect() then keeps returning false.
     */
    fun initialize(): Boolean {
        bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        return bluetoothAdapter != null
    }

    /**
     * Gives false for a null address or a missing adapter. Passing autoConnect false asks for a
     * direct connection, and results come back through gattCallback.
     */
    fun connect(address: String?): Boolean {
        val device = address?.let { bluetoothAdapter?.getRemoteDevice(it) } ?: return false
        bluetoothGatt = device.connectGatt(this, false, gattCallback)
        return bluetoothGatt != null
    }

    /**
     * Reuses the held GATT object and gives false when none is held.
     */
    fun reconnect(): Boolean = bluetoothGatt?.connect() ?: false

    fun discoverServices(): Boolean? = bluetoothGatt?.discoverServices()

    fun getSupportedGattServices(): List<BluetoothGattService>? = bluetoothGatt?.services

    /**
     * Clears the field only when [gatt] is the held object, so closing an older handle leaves the
     * current link in place.
     */
    fun close(gatt: BluetoothGatt?) {
        gatt?.close()
        if (gatt == bluetoothGatt) bluetoothGatt = null
    }

    private fun broadcast(action: String, value: ByteArray? = null) =
        sendBroadcast(Intent(action).apply { value?.let { putExtra(EXTRA_BYTE_VALUE, it) } })

    private val gattCallback = object : BluetoothGattCallback() {
        // Connecting and disconnecting states are not broadcast. status is not checked, so a
        // failed attempt that ends disconnected still sends ACTION_GATT_DISCONNECTED.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> broadcast(ACTION_GATT_CONNECTED)
                BluetoothProfile.STATE_DISCONNECTED -> broadcast(ACTION_GATT_DISCONNECTED)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_GATT_SERVICES_DISCOVERED)
            else Log.w(TAG, "onServicesDiscovered(), status = $status")
        }

        // The characteristic's current value array goes into the broadcast intent under
        // EXTRA_BYTE_VALUE.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            broadcast(ACTION_DATA_AVAILABLE, characteristic.value)
        }
    }
}
