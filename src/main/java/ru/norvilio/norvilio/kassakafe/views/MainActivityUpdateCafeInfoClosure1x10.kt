/*
 * Suspend block for an HTTP failure: a red toast with the exception message, then
 * setColorServer(false). It closes the wait alert and sets internetFree to true before
 * getSumSmenaOpen runs.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class MainActivityUpdateCafeInfoClosure1x10(
    private val activity: MainActivity,
    private val e: HttpException
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
        activity.closeAlertWait()
        activity.internetFree = true
        activity.getSumSmenaOpen()
    }
}
