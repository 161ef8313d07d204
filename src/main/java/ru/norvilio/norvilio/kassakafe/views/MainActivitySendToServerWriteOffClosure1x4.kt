/*
 * Handles an HTTP error while sending a write-off: it closes the wait dialog, shows the error
 * message and marks the server unreachable.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class MainActivitySendToServerWriteOffClosure1x4(
    private val activity: MainActivity,
    private val e: HttpException
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        // Kotlin joins a null message as "null", so the toast never lacks text after the prefix.
        activity.redToast("Ошибка связи " + e.message)
        activity.setColorServer(false)
    }
}
