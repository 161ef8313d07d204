/*
 * Opens the barcodes screen on MainActivity; nothing else is done.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// открываем фрагмент "Штрихкоды"
internal class MainActivityBarcodeProcessClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.openFragmentBarcodes()

    }
}
