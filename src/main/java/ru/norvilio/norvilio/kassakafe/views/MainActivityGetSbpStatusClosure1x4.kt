/*
 * Same as the HttpException variant but for any Throwable; a null message appears as "null" in the
 * toast.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityGetSbpStatusClosure1x4(
    private val activity: MainActivity,
    private val e: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
