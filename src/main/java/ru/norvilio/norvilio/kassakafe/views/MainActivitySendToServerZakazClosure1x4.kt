package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

/**
 * Handles an HTTP error while sending an order. Unlike the write-off handler, it marks the server
 * unreachable before it shows the toast.
 */
internal class MainActivitySendToServerZakazClosure1x4(
    private val activity: MainActivity,
    private val httpException: HttpException
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.setColorServer(false)
        // A null message is joined as the text "null".
        activity.redToast("Ошибка связи " + httpException.message)
    }
}
