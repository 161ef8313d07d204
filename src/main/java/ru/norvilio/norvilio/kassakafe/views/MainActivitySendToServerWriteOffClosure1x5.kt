/*
 * Handles any other throwable from a write-off send the same way as the HTTP case: it closes the
 * dialog, shows a red toast and marks the server unreachable.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerWriteOffClosure1x5(
    private val activity: MainActivity,
    private val e: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка связи " + e.message)
        activity.setColorServer(false)
    }
}
