/*
 * Handles any Throwable with the same steps as the HttpException handler: setColorServer(false), a
 * red toast with the message, internetFree set true, then the wait alert closed.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityGetSellerDocFromServerClosure1x5(
    private val activity: MainActivity,
    private val e: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.setColorServer(false)
        activity.redToast("Ошибка связи ${e.message}")
        activity.internetFree = true
        activity.closeAlertWait()
    }
}
