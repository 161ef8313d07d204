/*
 * Throwable counterpart of the HTTP handler; it shows the message in red, marks the server offline
 * and closes the wait dialog.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivityCheckSendKassaClosure1x4(
    private val activity: MainActivity,
    private val e: Throwable,
    private val frag: SmenaFragment?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи " + e.message)
        activity.setColorServer(false)
        activity.closeAlertWait()
        // It skips enterCloseSumma when the fragment is null or not visible.
        frag?.let { myFrag ->
            if (myFrag.isVisible) myFrag.enterCloseSumma()
        }
    }
}
