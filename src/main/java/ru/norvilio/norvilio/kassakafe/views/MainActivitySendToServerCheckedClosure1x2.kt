/*
 * Handles an HTTP error while sending data: red toast with the exception message, server indicator
 * set disconnected, and the wait dialog closed.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class MainActivitySendToServerCheckedClosure1x2(private val activity: MainActivity, private val e: HttpException) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
        activity.closeAlertWait()
    }
}
