/*
 * Closes the wait alert, shows a green toast saying the document was sent, and calls
 * setColorServer(true).
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendPositionToServerClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.greenToast("Документ отправлен")
        activity.setColorServer(true)
    }
}
