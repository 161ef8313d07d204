/*
 * Suspend block that passes the second element of codes to MainActivity.insertProductToBasket,
 * with the rest empty.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityBarcodeProcessClosure1x7(
    private val activity: MainActivity,
    private val codes: Array<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // codes needs at least two elements, or indexing throws.
        activity.insertProductToBasket(codes[1], "", "", "", "", "")
    }
}
