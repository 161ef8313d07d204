/*
 * Suspend callback that receives the numbers of unsent checks. It marks the server reachable and
 * closes the wait dialog, then either lets SmenaFragment go on to enterCloseSumma or starts
 * resending.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivityCheckSendKassaClosure1x1(
    private val activity: MainActivity,
    private val listNum: ArrayList<Int>,
    private val frag: SmenaFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.setColorServer(true)
        activity.closeAlertWait()
        // An empty list means nothing is pending; otherwise a new wait dialog is shown while
        // sendToServerChecked runs.
        if (listNum.isEmpty()) {
            activity.greenToast("Все чеки отправлены")
            frag.enterCloseSumma()
        } else {
            activity.yellowToast("Есть неотправленные чеки")
            activity.showAlertWait("отправляю кассовые чеки")
            activity.sendToServerChecked(listNum)
        }
    }
}
