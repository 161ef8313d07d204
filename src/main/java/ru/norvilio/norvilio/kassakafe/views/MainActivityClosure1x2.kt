/*
 * Shows a red toast reporting a failed СБП refund; no other state changes.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// ошибка возврата
internal class MainActivityClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка возврата СБП")
    }
}
