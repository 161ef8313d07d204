/*
 * Reports whether a dated product barcode has expired, shown as a toast on MainActivity.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// штрихкод с датой
internal class MainActivityBarcodeProcessClosure1x10(
    private val timeNow: String,
    private val datecode: String,
    private val activity: MainActivity,
    private val year: String,
    private val month: String,
    private val day: String,
    private val hour: String,
    private val minute: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The comparison is lexicographic on strings, so it follows time order only when both
        // values share one fixed-width layout; equal values count as not expired.
        if (timeNow > datecode) {
            activity.redToast("Продукт просрочен")
        }else{
            activity.yellowToast("Срок реализации до: \n$year-$month-$day\n$hour:$minute")
        }
    }
}
