/*
 * Suspend block that uses the captured Tabel's cdate to choose whether MainActivity runs
 * closeTabel or closedTabel for idPers.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import ru.norvilio.norvilio.kassakafe.models.Tabel

internal class MainActivityBarcodeProcessClosure1x6(
    private val tabel: Tabel,
    private val activity: MainActivity,
    private val idPers: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        tabel.idpers
        // Only the exact string "0" leads to closeTabel; every other cdate leads to closedTabel.
        if (tabel.cdate == "0") {
            activity.closeTabel(idPers)
        } else {
            activity.closedTabel(idPers)
        }
    }
}
