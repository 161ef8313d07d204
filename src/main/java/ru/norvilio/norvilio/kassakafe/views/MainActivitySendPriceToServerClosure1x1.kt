/*
 * Shows the activity's wait alert with a price-sending caption. It holds nothing but the activity
 * reference.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendPriceToServerClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.showAlertWait("отправка цены")
    }
}
