/*
 * Suspend block for the success case: closes the wait alert, shows the green "Каталог обновлен"
 * toast, then calls setColorServer(true).
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityUpdateCafeInfoClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.greenToast("Каталог обновлен")
        activity.setColorServer(true)
    }
}
