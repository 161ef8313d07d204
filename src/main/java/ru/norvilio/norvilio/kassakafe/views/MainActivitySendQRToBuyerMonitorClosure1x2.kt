/*
 * Suspend callback for an HTTP failure of the QR request. It shows a red toast with the exception
 * message, then calls setColorServer(false).
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

// QR request failed with an HTTP error
internal class MainActivitySendQRToBuyerMonitorClosure1x2(private val activity: MainActivity, private val e: HttpException) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // There is no closeAlertWait call here, unlike the price callbacks.
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
