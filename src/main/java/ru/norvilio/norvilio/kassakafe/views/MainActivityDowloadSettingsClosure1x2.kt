/*
 * Settings success callback: closes the wait alert, shows a green toast, then calls updateCafeInfo
 * so the activity picks up the new data.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityDowloadSettingsClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.greenToast("База данных обновлена")
        activity.updateCafeInfo()
    }
}
