/*
 * Reports an HttpException from the SBP status check with a red toast and setColorServer(false);
 * no wait dialog is closed here.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class MainActivityGetSbpStatusClosure1x3(
    private val activity: MainActivity,
    private val e: HttpException
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
