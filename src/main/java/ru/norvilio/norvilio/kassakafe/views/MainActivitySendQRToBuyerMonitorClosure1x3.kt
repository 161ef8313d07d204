/*
 * Suspend callback for any other QR request failure. It shows a red toast with the message, then
 * calls setColorServer(false).
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// QR request failed with any other error
internal class MainActivitySendQRToBuyerMonitorClosure1x3(private val activity: MainActivity, private val e: Throwable) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
