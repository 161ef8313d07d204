package ru.norvilio.norvilio.kassakafe.utils

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Relays the events of a SerialSocket to the listener given in connect; it is the socket's
 * listener. A bound client gets this instance through SerialBinder.
 */
class SerialService : Service(), SerialListener {

    inner class SerialBinder : Binder() {
        val service: SerialService
            get() = this@SerialService
    }

    private var listener: SerialListener? = null

    override fun onBind(intent: Intent): IBinder = SerialBinder()

    // notificationMsg names the link for a notification; this service shows none
    fun connect(listener: SerialListener, notificationMsg: String) {
        this.listener = listener
    }

    fun disconnect() {
        listener = null
    }

    override fun onSerialConnect() {
        listener?.onSerialConnect()
    }

    override fun onSerialConnectError(e: Exception) {
        listener?.onSerialConnectError(e)
    }

    override fun onSerialRead(data: ByteArray) {
        listener?.onSerialRead(data)
    }

    override fun onSerialIoError(e: Exception) {
        listener?.onSerialIoError(e)
    }
}
