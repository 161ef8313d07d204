/*
 * Opens the wait dialog before an order is sent; each order handler below closes it with
 * closeAlertWait.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerZakazClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.showAlertWait("отправка заказа")
    }
}
