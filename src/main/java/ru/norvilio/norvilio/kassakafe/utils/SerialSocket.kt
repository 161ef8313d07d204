/*
 * Connecting goes through a chain of GATT callbacks. connect opens GATT; a successful connection
 * starts service discovery, then notifications are switched on through the CCCD descriptor. Only
 * the success of that descriptor write reports onSerialConnect. The callbacks and the caller's
 * thread share writeCharacteristic; its being non-null marks that discovery found a writable
 * characteristic. disconnect clears listener first, so callbacks arriving later are dropped.
 */
package ru.norvilio.norvilio.kassakafe.utils

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.io.IOException
import java.util.UUID

/**
 * BLE serial link to a scale: bytes are written to the first writable characteristic of the
 * device and its notifications come back through onSerialRead.
 */
@SuppressLint("MissingPermission")
class SerialSocket {

    private var listener: SerialListener? = null
    private var gatt: BluetoothGatt? = null
    /**
     * Set in onServicesDiscovered; write needs it and throws while it is null.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // A connected state with a failing status is ignored here and starts no discovery.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                val error = IOException("BLE disconnected, status $status")
                // Before discovery finds a writable characteristic, a drop counts as a failed
                // connect; after that it is an I/O error on a live link.
                if (writeCharacteristic == null) listener?.onSerialConnectError(error) else listener?.onSerialIoError(error)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Searches the characteristics of every service in discovery order, and the first
            // match wins.
            val characteristics = gatt.services.flatMap { it.characteristics }
            writeCharacteristic = characteristics.firstOrNull {
                // The infix and binds tighter than !=. A properties value of 0x0C (write without
                // response plus write) masks to a non-zero value, so it matches.
                it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            }
            // The notifying characteristic may be the same object as the writable one.
            val readCharacteristic = characteristics.firstOrNull {
                it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
            }
            val descriptor = readCharacteristic?.getDescriptor(CLIENT_CONFIG)
            // Both are required; either one missing fails the connect with no retry.
            if (writeCharacteristic == null || descriptor == null) {
                listener?.onSerialConnectError(IOException("no serial characteristics on the device"))
                return
            }
            // Enabling locally only routes notifications to this callback, and the descriptor
            // write makes the device send them.
            gatt.setCharacteristicNotification(readCharacteristic, true)
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // A non-success status on the descriptor write fails the connect even though
            // writeCharacteristic is already set.
            if (status == BluetoothGatt.GATT_SUCCESS) listener?.onSerialConnect()
            else listener?.onSerialConnectError(IOException("notifications not enabled, status $status"))
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Each notification is passed on as one chunk; the data is not joined into larger
            // messages.
            listener?.onSerialRead(characteristic.value)
        }
    }

    fun connect(context: Context, listener: SerialListener?, device: BluetoothDevice) {
        this.listener = listener
        // autoConnect false makes a direct attempt; the call returns at once and the outcome
        // arrives through callback.
        gatt = device.connectGatt(context, false, callback)
    }

    fun write(data: ByteArray) {
        val characteristic = writeCharacteristic ?: throw IOException("not connected")
        characteristic.value = data
        // A true return only means Android queued the write, while false is turned into an
        // IOException.
        if (gatt?.writeCharacteristic(characteristic) != true) throw IOException("write failed")
    }

    fun disconnect() {
        // Cleared before gatt.disconnect so the resulting disconnect callback is not forwarded.
        listener = null
        writeCharacteristic = null
        gatt?.disconnect()
        gatt?.close()
        // Nulling gatt makes a repeated disconnect do nothing.
        gatt = null
    }

    companion object {
        // Client Characteristic Configuration descriptor, switches notifications on
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
