/*
 * Failure handler for a send that takes any Throwable: it closes the wait dialog, shows the
 * exception message in a red toast, then turns the server indicator off.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerInventarClosure1x5 (private val activity: MainActivity, private val e: Throwable) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke (scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
