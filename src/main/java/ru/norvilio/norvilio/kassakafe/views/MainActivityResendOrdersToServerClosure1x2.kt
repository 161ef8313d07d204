/*
 * Reports a failed HTTP exchange: passes false to setColorServer, shows a red toast with the
 * exception message, and closes the wait alert.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

import retrofit2.HttpException

class MainActivityResendOrdersToServerClosure1x2(private val activity: MainActivity, private val e : HttpException) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.setColorServer(false)
        activity.redToast("Ошибка связи ${e.message}")
        activity.closeAlertWait()
    }
}
