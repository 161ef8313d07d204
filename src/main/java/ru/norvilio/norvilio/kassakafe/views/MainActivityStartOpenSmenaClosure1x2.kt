/*
 * Suspend block for the success case: calls setColorServer(true) on the activity, then shows the
 * green "Заказы обновлены" toast.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityStartOpenSmenaClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.setColorServer(true)
        activity.greenToast("Заказы обновлены")
    }
}
