/*
 * Same steps as the HttpException callback, but for any Throwable: closes the wait alert, shows
 * e.message in a red toast, then marks the server unreachable.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityDelFromServerBarcodeClosure1x5(
    private val activity: MainActivity,
    private val e: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        // If e.message is null, the string template prints the text null in the toast.
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
