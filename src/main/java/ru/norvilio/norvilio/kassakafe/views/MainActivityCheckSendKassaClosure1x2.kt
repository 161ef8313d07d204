/*
 * Suspend callback for a failed check of sent receipts: it closes the wait dialog, shows a red
 * notice, and still calls enterCloseSumma.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivityCheckSendKassaClosure1x2(
    private val activity: MainActivity,
    private val frag: SmenaFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка проверки отправленных чеков")
        frag.enterCloseSumma()
    }
}
