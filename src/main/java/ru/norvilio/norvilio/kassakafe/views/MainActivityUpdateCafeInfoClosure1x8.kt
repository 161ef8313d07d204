/*
 * Runs the HTTP-error steps for any Throwable; a null message prints as "null" in the toast, then
 * getSumSmenaOpen runs.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityUpdateCafeInfoClosure1x8(
    private val activity: MainActivity,
    private val e: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.closeAlertWait()
        activity.internetFree = true
        activity.getSumSmenaOpen()
    }
}
