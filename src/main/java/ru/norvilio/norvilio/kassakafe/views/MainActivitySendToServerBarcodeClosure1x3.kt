/*
 * Suspend callback for an HTTP failure while sending a barcode. It shows a red toast, then calls
 * setColorServer(false).
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

// Sending the barcode failed with an HTTP error
internal class MainActivitySendToServerBarcodeClosure1x3(private val activity: MainActivity, private val e: HttpException) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null exception message is shown as "null".
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
