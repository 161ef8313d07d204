/*
 * Reports a successful send: passes true to setColorServer and shows a green toast saying the data
 * was sent.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivityResendOrdersToServerClosure1x1(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.setColorServer(true)
        activity.greenToast("Данные отправлены")
    }
}
