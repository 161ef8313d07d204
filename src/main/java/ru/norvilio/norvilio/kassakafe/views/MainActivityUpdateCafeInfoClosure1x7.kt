/*
 * Suspend callback for an HttpException: shows its message in a red toast, closes the wait dialog,
 * sets internetFree, then calls getSumSmenaOpen.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class MainActivityUpdateCafeInfoClosure1x7(
    private val activity: MainActivity,
    private val e: HttpException
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.closeAlertWait()
        activity.internetFree = true
        activity.getSumSmenaOpen()
    }
}
