/*
 * Stand-in for the BLE turntable "Ble-Uno" (see README): a serial BLE module (service FFE0,
 * characteristic FFE1 with its notification descriptor) in front of G-code firmware, played on
 * Robolectric's Bluetooth shadows. It advertises by name, and answers each command line written
 * to the characteristic with a notification: "ok" for G50 (home), M71T1/M70T1 and M71T4/M70T4
 * (left and right laser on/off), G1F<rate> and G1X<angle> (feed rate, absolute position), keeping
 * its position and laser states; "error" for a line it does not know.
 */
package stubs.turntable

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

open class Turntable(val address: String = "00:11:22:33:44:55", val name: String = "Ble-Uno") {
    val commands = mutableListOf<String>()
    var position = 0f; private set
    var feedRate = 0f; private set
    var leftLaser = false; private set
    var rightLaser = false; private set
    var gatt: BluetoothGatt? = null; private set

    private val main = Handler(Looper.getMainLooper())
    private lateinit var characteristic: BluetoothGattCharacteristic

    /** Turns the phone's Bluetooth on and puts the turntable in range. */
    fun install(context: Context) {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setState(BluetoothAdapter.STATE_ON)
        val device = adapter.getRemoteDevice(address)
        Shadow.extract<ShadowBluetoothDevice>(device).apply {
            setName(name)
            setType(BluetoothDevice.DEVICE_TYPE_LE)
            setGattConnectionInterceptor { connecting(it) }
        }
        val n = name.toByteArray(Charsets.US_ASCII)
        val advertisement = byteArrayOf(0x02, 0x01, 0x06, (n.size + 1).toByte(), 0x09) + n
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement), -55, SystemClock.elapsedRealtimeNanos())
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).addScanResult(result)
    }

    /** What the firmware answers to one command line. */
    open fun answer(line: String): String {
        val command = line.trim()
        when {
            command == "G50" -> position = 0f
            command == "M71T1" || command == "M70T1" -> leftLaser = command[2] == '1'
            command == "M71T4" || command == "M70T4" -> rightLaser = command[2] == '1'
            command.startsWith("G1F") -> feedRate = command.substring(3).toFloatOrNull() ?: return "error"
            command.startsWith("G1X") -> position = command.substring(3).toFloatOrNull() ?: return "error"
            else -> return "error"
        }
        return "ok"
    }

    /** The turntable drops the link, as when it is switched off. */
    fun disconnect() {
        gatt?.let { Shadow.extract<ShadowBluetoothGatt>(it).notifyDisconnection(address) }
    }

    private fun connecting(newGatt: BluetoothGatt) {
        gatt = newGatt
        val shadow: ShadowBluetoothGatt = Shadow.extract(newGatt)
        characteristic = BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString(NOTIFICATION_DESCRIPTOR),
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(characteristic)
        shadow.gattCallback = Firmware(shadow.gattCallback)
        main.post { shadow.notifyConnection(address) }
    }

    /** Sits in front of the app's GATT callback and answers what the app writes. */
    private inner class Firmware(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, d, status)
        override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            app.onCharacteristicWrite(gatt, ch, status)
            @Suppress("DEPRECATION")
            val line = String(ch.value ?: ByteArray(0), Charsets.US_ASCII).trim()
            commands += line
            val reply = answer(line).toByteArray(Charsets.US_ASCII)
            main.post {
                @Suppress("DEPRECATION")
                characteristic.value = reply
                app.onCharacteristicChanged(gatt, characteristic, reply)
            }
        }
    }

    companion object {
        const val SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb"
        const val CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb"
        const val NOTIFICATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb"
    }
}
