/*
 * Downloads a file from a URL into a local file in 1 KB chunks, stores its path in pathToApk, then
 * runs checkIsAndroidO. Connect, timeout and connection-shutdown errors set internetFree, show a
 * red toast and close the wait dialog on the main thread.
 */
package ru.norvilio.norvilio.kassakafe.views

import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.internal.http2.ConnectionShutdownException

suspend fun MainActivity.downloadUpdate(urlString: String, filename: String) {
    try {
        BufferedInputStream(URL(urlString).openStream()).use { inputStream ->
            FileOutputStream(filename).use { fileOutputStream ->
                val dataBuffer = ByteArray(1024)
                // read returns -1 at end of stream. Only bytesRead bytes are written, so a last
                // chunk of 300 bytes is written as 300 bytes, not 1024.
                var bytesRead = inputStream.read(dataBuffer, 0, 1024)
                while (bytesRead != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead)
                    bytesRead = inputStream.read(dataBuffer, 0, 1024)
                }
                // Reached only after the whole body is copied without an exception.
                pathToApk = filename
            }
        }
        // Runs after use has closed both streams.
        checkIsAndroidO()
    } catch (e: ConnectException) {
        internetFree = true
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            redToast("Ошибка связи")
            closeAlertWait()
        }
    } catch (e: SocketTimeoutException) {
        internetFree = true
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            redToast("Ошибка связи")
            closeAlertWait()
        }
    } catch (e: ConnectionShutdownException) {
        internetFree = true
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            redToast("Ошибка связи")
            closeAlertWait()
        }
    } finally {
        // Runs on success and on every failure. Exceptions other than the three caught types still
        // propagate after the dialog closes.
        closeAlertWait()
    }
}
