/*
 * Suspend block that hands codes[1] to MainActivity.insertProductToBasket, leaving the remaining
 * five arguments empty.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityBarcodeProcessClosure1x8(
    private val activity: MainActivity,
    private val codes: Array<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An array with fewer than two elements makes this index throw.
        activity.insertProductToBasket(codes[1], "", "", "", "", "")
    }
}
