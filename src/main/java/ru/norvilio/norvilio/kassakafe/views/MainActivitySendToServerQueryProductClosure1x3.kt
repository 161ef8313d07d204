/*
 * Handles a product query that found nothing by closing the wait dialog, showing a red "product
 * not found" toast and calling setColorServer(true).
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivitySendToServerQueryProductClosure1x3 (private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Товар не найден")
        activity.setColorServer(true)
    }
}
