/*
 * HTTP-error callback built with the caught HttpException. It closes the wait alert, shows a red
 * toast containing the exception message, and passes false to setColorServer.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class MainActivityDelFromServerBarcodeClosure1x4(
    private val activity: MainActivity,
    private val e: HttpException
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
