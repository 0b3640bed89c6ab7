package com.evnolin.mobilescanpro.utils

object Utils {
    /** Names of the turntable's GATT service and characteristic, by UUID. */
    val attributes = hashMapOf(
        "0000ffe0-0000-1000-8000-00805f9b34fb" to "SK Service",
        "0000ffe1-0000-1000-8000-00805f9b34fb" to "SK_KEYPRESSED",
    )

    fun bytesToHex(bytes: ByteArray?): String =
        bytes?.joinToString("") { String.format("%02X", it) } ?: ""
}
