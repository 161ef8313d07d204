/*
 * HTTP-error callback for an immediate send: it turns the server indicator off, sets internetFree
 * to true, shows the error in red and closes the wait dialog last.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class MainActivitySendToServerNowClosure1x2(
    private val activity: MainActivity,
    private val e: HttpException) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.setColorServer(false)
        activity.internetFree = true
        activity.redToast("Ошибка связи ${e.message}")

        activity.closeAlertWait()
    }
}
