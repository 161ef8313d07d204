/*
 * Handles an HttpException by showing a red toast with its message, closing the wait dialog and
 * calling setColorServer(false), in that order.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class MainActivityGetOrdersByPayPlansClosure1x4(
    private val activity: MainActivity,
    private val e: HttpException
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.closeAlertWait()
        activity.setColorServer(false)
    }
}
