/*
 * Suspend block for an HTTP failure: setColorServer(false), a red toast with the exception
 * message, then it closes the wait alert and still calls getSumSmenaOpen.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class MainActivityStartOpenSmenaClosure1x4(
    private val activity: MainActivity,
    private val e: HttpException
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.setColorServer(false)
        activity.redToast("Ошибка связи ${e.message}")
        activity.closeAlertWait()
        activity.getSumSmenaOpen()
    }
}
