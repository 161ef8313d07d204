/*
 * Suspend callback for when no QR was obtained. It only shows a red toast and leaves
 * setColorServer uncalled.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// QR could not be obtained
internal class MainActivitySendQRToBuyerMonitorClosure1x1(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка получения QR")
    }
}
