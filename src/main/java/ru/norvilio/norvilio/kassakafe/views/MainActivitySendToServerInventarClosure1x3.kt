/*
 * Handles a rejected document send by closing the wait dialog and showing a red toast, with the
 * server indicator left unchanged.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerInventarClosure1x3(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка отправки документа")
    }
}
