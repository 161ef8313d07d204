/*
 * HTTP-error callback for the settings download. It shows the exception message in a red toast,
 * passes false to setColorServer, and closes the wait alert as the last step.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class MainActivityDowloadSettingsClosure1x4(
    private val activity: MainActivity,
    private val e: HttpException
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
        activity.closeAlertWait()
    }
}
