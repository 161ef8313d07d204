/*
 * Suspend callback for any non-HTTP failure while sending the price. Its steps match the HTTP
 * case.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// Sending the price failed with any other error
internal class MainActivitySendPriceToServerClosure1x5(private val activity: MainActivity, private val e: Throwable) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        // A null message from the Throwable appears as "null" in the toast.
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
