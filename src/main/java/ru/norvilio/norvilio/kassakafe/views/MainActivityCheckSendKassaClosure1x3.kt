/*
 * Suspend callback for an HTTP failure while checking sent checks: it shows the error in red,
 * marks the server offline and closes the wait dialog.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

class MainActivityCheckSendKassaClosure1x3(
    private val activity: MainActivity,
    private val e: HttpException,
    private val frag: SmenaFragment?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка связи " + e.message)
        activity.setColorServer(false)
        activity.closeAlertWait()
        // The fragment may be null or hidden; enterCloseSumma runs only when it is present and
        // visible.
        frag?.let { myFrag ->
            if (myFrag.isVisible) myFrag.enterCloseSumma()
        }
    }
}
