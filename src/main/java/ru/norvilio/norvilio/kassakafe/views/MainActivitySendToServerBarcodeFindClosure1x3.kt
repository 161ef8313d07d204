/*
 * Handles an HTTP error from the barcode send by showing the exception message in a red toast and
 * marking the server indicator disconnected.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class MainActivitySendToServerBarcodeFindClosure1x3(private val activity: MainActivity, private val e: HttpException) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)

    }
}
