/*
 * Handles any throwable from the seller document send by closing the wait dialog, calling
 * setColorServer(false) and toasting its message, where null prints as "null".
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivitySendToServerSellerDocClosure1x5 (
    private val activity: MainActivity,
    private val e:Throwable) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.setColorServer(false)
        activity.redToast("Ошибка связи ${e.message}")
    }
}
