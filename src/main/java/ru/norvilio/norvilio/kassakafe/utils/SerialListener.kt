package ru.norvilio.norvilio.kassakafe.utils

/**
 * Events of a BLE serial link; they arrive on the Bluetooth callback thread.
 */
interface SerialListener {
    fun onSerialConnect()
    fun onSerialConnectError(e: Exception)
    fun onSerialRead(data: ByteArray)
    fun onSerialIoError(e: Exception)
}
