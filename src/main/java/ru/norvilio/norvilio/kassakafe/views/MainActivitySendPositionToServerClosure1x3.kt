/*
 * Closes the wait alert and shows a red toast about a document-sending error. The server indicator
 * is left unchanged.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendPositionToServerClosure1x3(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка отправки документа")
    }
}
