/*
 * Handles an HttpException from loading seller documents: calls setColorServer(false), shows a red
 * toast with the exception message, sets internetFree true, then closes the wait alert.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class MainActivityGetSellerDocFromServerClosure1x4(
    private val activity: MainActivity,
    private val e: HttpException
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.setColorServer(false)
        activity.redToast("Ошибка связи ${e.message}")
        activity.internetFree = true
        activity.closeAlertWait()
    }
}
