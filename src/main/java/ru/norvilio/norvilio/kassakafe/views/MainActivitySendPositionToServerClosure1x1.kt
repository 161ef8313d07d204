/*
 * Shows the activity's wait alert with a data-sending caption and does nothing else.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendPositionToServerClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.showAlertWait("отправка данных")
    }
}
