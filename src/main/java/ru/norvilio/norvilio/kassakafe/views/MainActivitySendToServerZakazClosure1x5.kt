package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

/**
 * Handles any other throwable from an order send: it closes the dialog, marks the server
 * unreachable, then shows the error text.
 */
internal class MainActivitySendToServerZakazClosure1x5(
    private val activity: MainActivity,
    private val e: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.setColorServer(false)
        activity.redToast("Ошибка связи " + e.message)
    }
}
