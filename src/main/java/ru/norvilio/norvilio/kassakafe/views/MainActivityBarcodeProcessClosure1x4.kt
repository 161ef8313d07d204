/*
 * Runs as a suspend block over a CoroutineScope, passing the captured ves string to
 * insertProductToBasket with every other argument empty.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityBarcodeProcessClosure1x4(
    private val activity: MainActivity,
    private val ves: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.insertProductToBasket(ves, "", "", "", "", "")
    }
}
