/*
 * Handles any Throwable from the barcode send: its message goes into a red toast (a null message
 * prints as null) and the server indicator is set disconnected.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerBarcodeFindClosure1x4(private val activity: MainActivity, private val e: Throwable) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
