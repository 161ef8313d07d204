/*
 * Suspend block for any Throwable: a red toast with its message, then setColorServer(false). It
 * closes the wait alert and sets internetFree to true before calling getSumSmenaOpen.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityUpdateCafeInfoClosure1x11(
    private val activity: MainActivity,
    private val e: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
        activity.closeAlertWait()
        activity.internetFree = true
        activity.getSumSmenaOpen()
    }
}
