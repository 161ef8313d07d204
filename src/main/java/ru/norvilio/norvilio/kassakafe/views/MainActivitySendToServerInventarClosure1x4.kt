/*
 * Handles an HTTP error during the document send: closes the wait dialog first, then shows the
 * exception message in a red toast and marks the server disconnected.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class MainActivitySendToServerInventarClosure1x4(private val activity: MainActivity, private val e: HttpException) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)



    }
}
