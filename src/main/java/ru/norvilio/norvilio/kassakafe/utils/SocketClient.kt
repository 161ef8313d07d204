package ru.norvilio.norvilio.kassakafe.utils

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Line-based TCP client to the cook app and the monitors, the counterpart of SocketServer: one
 * message per line, Constants.CLOSED_CONNECTION ends the connection.
 */
class SocketClient(private val ip: String, private val port: Int, private val listener: OnMessageReceived) {

    fun interface OnMessageReceived {
        fun messageReceived(message: String)
        fun onConnected() {}
    }

    @Volatile
    private var running = false
    private var socket: Socket? = null
    private var bufferOut: PrintWriter? = null

    fun isRunning(): Boolean = running

    // true when the line was written to the connection
    fun sendMessage(message: String?): Boolean {
        val out = bufferOut
        if (out == null || message == null) return false
        out.println(message)
        return !out.checkError()
    }

    // the farewell is written off the caller's thread, which may be the UI thread
    fun stopClient() {
        running = false
        thread {
            sendMessage(Constants.CLOSED_CONNECTION)
            socket?.close()
        }
    }

    // Connects and reads lines until the peer or stopClient closes the connection; blocks.
    fun run() {
        try {
            Socket(ip, port).use { socket ->
                this.socket = socket
                bufferOut = PrintWriter(BufferedWriter(OutputStreamWriter(socket.getOutputStream())), true)
                val bufferIn = BufferedReader(InputStreamReader(socket.getInputStream()))
                running = true
                listener.onConnected()
                // stopClient ends the loop by closing the socket after its farewell
                while (true) {
                    val message = bufferIn.readLine() ?: break
                    if (message.contains(Constants.CLOSED_CONNECTION)) break
                    listener.messageReceived(message)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            running = false
            bufferOut = null
        }
    }
}
