/*
 * Opens the wait dialog labelled for document sending; the success, rejection and HTTP error
 * handlers for this send each close it with closeAlertWait.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerInventarClosure1x1(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.showAlertWait("отправка документа")

    }
}
