/*
 * Suspend callback for an HTTP failure while sending the price. It closes the wait dialog, shows a
 * red toast, then calls setColorServer(false).
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

// Sending the price failed with an HTTP error
internal class MainActivitySendPriceToServerClosure1x4(private val activity: MainActivity, private val e: HttpException) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        // If e.message is null, the template inserts the text "null".
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
