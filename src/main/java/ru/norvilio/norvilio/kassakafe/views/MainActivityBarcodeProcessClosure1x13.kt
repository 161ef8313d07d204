/*
 * Shows the GTIN and serial number read from a barcode in a yellow toast, on two lines.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// штрихкод с gtin
internal class MainActivityBarcodeProcessClosure1x13(
    private val activity: MainActivity,
    private val gtin: String,
    private val serial: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        activity.yellowToast("gtin: $gtin\n serial: $serial")

    }
}
