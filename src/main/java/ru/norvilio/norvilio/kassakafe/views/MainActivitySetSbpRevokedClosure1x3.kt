package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

/**
 * Handles an HTTP error during QR revocation: it shows the error message, then marks the server
 * unreachable.
 */
internal class MainActivitySetSbpRevokedClosure1x3(
    private val activity: MainActivity,
    private val e: HttpException
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null exception message shows as "null" after the prefix.
        activity.redToast("Ошибка связи "+ e.message)
        activity.setColorServer(false)
    }
}
