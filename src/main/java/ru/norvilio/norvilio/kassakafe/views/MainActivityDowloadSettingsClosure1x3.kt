/*
 * Settings failure callback: shows a red toast before closing the wait alert. Unlike the
 * connection-error callbacks, it leaves the server indicator as it is.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityDowloadSettingsClosure1x3(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка обновления данных")
        activity.closeAlertWait()
    }
}
