/*
 * Handles any throwable from the product query by closing the wait dialog, toasting its message in
 * red and calling setColorServer(false).
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivitySendToServerQueryProductClosure1x6 (
    private val activity: MainActivity,
    private val e:Throwable) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        // A null message appears as the text "null".
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
