/*
 * Shows the name and phone read from a barcode in a yellow toast, one field per line.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// штрихкод с ФИО и телефоном
internal class MainActivityBarcodeProcessClosure1x11(
    private val activity: MainActivity,
    private val fio: String,
    private val phone: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.yellowToast("$fio\n $phone")
    }
}
