/*
 * Suspend callback for an HTTP failure during the update check: it marks the server offline, shows
 * the exception message in red, and sets internetFree before closing the wait dialog.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

class MainActivityCheckBaseUpdateClosure1x4(
    private val activity: MainActivity,
    private val e: HttpException
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.setColorServer(false)
        activity.redToast("Ошибка связи " + e.message)
        activity.internetFree = true
        activity.closeAlertWait()
    }
}
