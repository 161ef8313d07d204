/*
 * Success callback: closes the wait alert, shows a green toast and passes true to setColorServer
 * to mark the server reachable.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityDelFromServerBarcodeClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.greenToast("Документ отправлен")
        activity.setColorServer(true)
    }
}
