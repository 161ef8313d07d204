/*
 * HTTP-error callback for a document send: it closes the wait dialog, turns the server indicator
 * off and shows the HttpException message in a red toast.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class MainActivitySendToServerMooverDocClosure1x4(private val activity: MainActivity, private val e: HttpException) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        activity.closeAlertWait()
        activity.setColorServer(false)
        activity.redToast("Ошибка связи ${e.message}")
    }
}
