/*
 * Wait-state step for the settings download: closes any current wait alert, then opens a new one
 * with the update text.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityDowloadSettingsClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.showAlertWait("идет обновление")
    }
}
