/*
 * Throwable variant of the settings error callback, in the same order: red toast with e.message,
 * server indicator off, then close the wait alert.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityDowloadSettingsClosure1x5(
    private val activity: MainActivity,
    private val e: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If e.message is null, the template prints the text null.
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
        activity.closeAlertWait()
    }
}
