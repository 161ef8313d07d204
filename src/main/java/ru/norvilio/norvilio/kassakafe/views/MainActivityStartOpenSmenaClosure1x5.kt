/*
 * Suspend block for any Throwable: setColorServer(false), a red toast with its message, then it
 * closes the wait alert and still calls getSumSmenaOpen.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityStartOpenSmenaClosure1x5(
    private val activity: MainActivity,
    private val e: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.setColorServer(false)
        activity.redToast("Ошибка связи ${e.message}")
        activity.closeAlertWait()
        activity.getSumSmenaOpen()
    }
}
