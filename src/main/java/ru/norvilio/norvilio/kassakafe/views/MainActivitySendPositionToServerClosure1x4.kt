/*
 * Handles a retrofit HttpException. It closes the wait alert, shows a red toast with a
 * connection-error prefix followed by the exception's message, and calls setColorServer(false).
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

import retrofit2.HttpException

internal class MainActivitySendPositionToServerClosure1x4(
    private val activity: MainActivity,
    private val error: HttpException
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка связи ${error.message}")
        activity.setColorServer(false)
    }
}
