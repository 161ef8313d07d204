package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

/**
 * Shows a green toast when a QR revocation succeeds. No wait dialog is closed here.
 */
internal class MainActivitySetSbpRevokedClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.greenToast("отмена QR")
    }
}
