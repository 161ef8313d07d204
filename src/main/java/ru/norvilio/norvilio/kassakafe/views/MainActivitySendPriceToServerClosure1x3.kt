/*
 * Suspend callback for a rejected price document. It closes the wait dialog and shows a red toast,
 * but does not call setColorServer.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// Server did not accept the price document
internal class MainActivitySendPriceToServerClosure1x3(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка отправки документа")
    }
}
