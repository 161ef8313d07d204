/*
 * Suspend block that calls insertProductToBasket on MainActivity with codes[1] and empty strings
 * elsewhere.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityBarcodeProcessClosure1x9(
    private val activity: MainActivity,
    private val codes: Array<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // codes must hold two or more entries, else indexing throws.
        activity.insertProductToBasket(codes[1], "", "", "", "", "")
    }
}
