/*
 * Shows a red toast about a failed document send and leaves the server indicator as it is.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerBarcodeFindClosure1x2(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка отправки документа")
    }
}
