/*
 * Suspend block over a CoroutineScope that calls showAlertNewBarcode on the captured MainActivity,
 * with null.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityBarcodeProcessClosure1x5(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.showAlertNewBarcode(null)
    }
}
