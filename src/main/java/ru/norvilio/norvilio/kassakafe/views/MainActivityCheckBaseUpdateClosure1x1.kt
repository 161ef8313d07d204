/*
 * Suspend callback that replaces any open wait dialog with a fresh one while the update check
 * runs.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivityCheckBaseUpdateClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.showAlertWait("проверка обновлений")
    }
}
