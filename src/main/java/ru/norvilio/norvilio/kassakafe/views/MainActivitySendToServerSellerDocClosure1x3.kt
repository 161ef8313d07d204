/*
 * Handles a failed seller document send by closing the wait dialog and showing a red toast,
 * without calling setColorServer.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivitySendToServerSellerDocClosure1x3 (private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка отправки документа")
    }
}
