/*
 * Suspend callback for any other barcode send failure. It shows a red toast with the message, then
 * calls setColorServer(false).
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// Sending the barcode failed with any other error
internal class MainActivitySendToServerBarcodeClosure1x4(private val activity: MainActivity, private val e: Throwable) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
