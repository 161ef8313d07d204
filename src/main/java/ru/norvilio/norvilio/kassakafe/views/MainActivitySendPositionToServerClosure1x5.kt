/*
 * Works like the HttpException handler but takes any Throwable. If t.message is null, the toast
 * text ends with the word null.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendPositionToServerClosure1x5(
    private val activity: MainActivity,
    private val t: Throwable
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка связи ${t.message}")
        activity.setColorServer(false)
    }
}
