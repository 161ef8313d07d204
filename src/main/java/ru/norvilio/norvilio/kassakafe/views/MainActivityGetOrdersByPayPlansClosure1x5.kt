/*
 * Same steps as the HttpException handler but for any Throwable; if its message is null, the toast
 * text ends in "null".
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityGetOrdersByPayPlansClosure1x5(
    private val activity: MainActivity,
    private val e: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.closeAlertWait()
        activity.setColorServer(false)
    }
}
