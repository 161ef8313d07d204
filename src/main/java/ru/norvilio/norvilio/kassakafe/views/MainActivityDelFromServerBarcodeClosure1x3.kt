/*
 * Failure callback: closes the wait alert and shows a red error toast. Unlike the connection-error
 * callbacks, it leaves the server indicator unchanged.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityDelFromServerBarcodeClosure1x3(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка отправки документа")
    }
}
