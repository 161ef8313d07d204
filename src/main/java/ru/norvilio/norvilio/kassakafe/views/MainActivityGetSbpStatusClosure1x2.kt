/*
 * Shows a red toast when the SBP status request fails; no wait dialog or server colour is touched.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityGetSbpStatusClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка получения статуса СБП")
    }
}
