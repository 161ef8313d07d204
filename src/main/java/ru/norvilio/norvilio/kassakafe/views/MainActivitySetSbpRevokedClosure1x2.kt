package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

/**
 * Shows a red toast when a QR revocation fails, and leaves the server indicator unchanged.
 */
internal class MainActivitySetSbpRevokedClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка отмены QR")
    }
}
