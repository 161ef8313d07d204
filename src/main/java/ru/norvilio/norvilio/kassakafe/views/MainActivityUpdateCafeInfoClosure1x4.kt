/*
 * Suspend block that closes the wait alert on the activity, then shows the green "Остатки
 * загружены" toast.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityUpdateCafeInfoClosure1x4(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.greenToast("Остатки загружены")
    }
}
