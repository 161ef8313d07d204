/*
 * Handles a failed product request by closing the wait dialog and showing a red toast, leaving
 * setColorServer uncalled.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivitySendToServerQueryProductClosure1x4 (private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка отправки запроса")
    }
}
