/*
 * Same as the HTTP error handler but for any Throwable: shows its message and calls
 * setColorServer(false).
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// ошибка соединения
internal class MainActivityClosure1x4(
    private val activity: MainActivity,
    private val e: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A Throwable without a message shows as "Ошибка связи null".
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
