/*
 * Suspend callback for a failed update check: it closes the wait dialog, shows a red notice, then
 * calls getSumSmenaOpen on the activity.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivityCheckBaseUpdateClosure1x3(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка проверки обновлений")
        activity.getSumSmenaOpen()
    }
}
