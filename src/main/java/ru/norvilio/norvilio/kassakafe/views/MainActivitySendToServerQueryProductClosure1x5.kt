/*
 * Handles a Retrofit HTTP error from the product query by closing the wait dialog, toasting the
 * exception message in red and calling setColorServer(false).
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

class MainActivitySendToServerQueryProductClosure1x5 (
    private val activity: MainActivity,
    private val e:HttpException) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
