/*
 * Suspend callback for a failed stock load: closes the wait dialog, shows a red error toast, then
 * still calls getSumSmenaOpen.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityUpdateCafeInfoClosure1x6(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка загрузки остатков")
        activity.getSumSmenaOpen()
    }
}
