/*
 * Same order for any Throwable: it turns the indicator off, sets internetFree to true, shows a red
 * toast with the message and closes the wait dialog.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerNowClosure1x3(private val activity: MainActivity, private val e: Throwable) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope)
    {
        activity.setColorServer(false)
        activity.internetFree = true
        activity.redToast("Ошибка связи ${e.message}")
        activity.closeAlertWait()
    }
}
