/*
 * Handles a Retrofit HTTP error when sending the seller document by closing the wait dialog,
 * calling setColorServer(false), then toasting the exception message in red.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

class MainActivitySendToServerSellerDocClosure1x4 (
    private val activity: MainActivity,
    private val e:HttpException) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.setColorServer(false)
        activity.redToast("Ошибка связи ${e.message}")
    }
}
