/*
 * Handles any other Throwable while sending data the same way: red toast with its message, server
 * marked disconnected, wait dialog closed.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerCheckedClosure1x3(private val activity: MainActivity, private val e: Throwable) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
        activity.closeAlertWait()
    }
}
