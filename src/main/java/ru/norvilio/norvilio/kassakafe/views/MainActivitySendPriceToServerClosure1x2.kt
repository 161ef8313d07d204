/*
 * Suspend callback for a successful price send. It closes the wait dialog, shows a green toast,
 * then calls setColorServer(true).
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// Price was sent to the server successfully
internal class MainActivitySendPriceToServerClosure1x2(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.greenToast("Цена отправлена")
        activity.setColorServer(true)
    }
}
