/*
 * Shows a Retrofit HttpException's message in a red toast, then calls setColorServer(false) on
 * MainActivity to flag the server connection.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

// ошибка http соединения
internal class MainActivityClosure1x3(
    private val activity: MainActivity,
    private val e: HttpException
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи ${e.message}")
        activity.setColorServer(false)
    }
}
