/*
 * Opens the wait dialog with the text "sending document" before the write-off send runs.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivitySendToServerWriteOffClosure1x1 (private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.showAlertWait("отправка документа")
    }
}
