/*
 * Closes the wait dialog, then shows a red error toast; unlike the exception handlers, it does not
 * call setColorServer.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityGetOrdersByPayPlansClosure1x3(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка загрузки данных")
    }
}
