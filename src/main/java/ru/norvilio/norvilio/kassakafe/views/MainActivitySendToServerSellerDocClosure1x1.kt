/*
 * Opens the wait dialog with the text "sending document"; closures 1x2 to 1x5 each close it.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivitySendToServerSellerDocClosure1x1 (private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.showAlertWait("отправка документа")
    }
}
