/*
 * Has the same steps as the HTTP-error handler but accepts any Throwable: it closes the wait
 * dialog, turns the indicator off and shows the message in red.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerMooverDocClosure1x5(private val activity: MainActivity, private val e: Throwable) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        activity.closeAlertWait()
        activity.setColorServer(false)
        activity.redToast("Ошибка связи ${e.message}")
    }
}
