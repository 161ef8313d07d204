/*
 * Suspend callback for a successful barcode send. It shows a green toast and calls
 * setColorServer(true) without calling closeAlertWait.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// Barcode was sent to the server successfully
internal class MainActivitySendToServerBarcodeClosure1x1(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.greenToast("ШК отправлен")
        activity.setColorServer(true)
    }
}
