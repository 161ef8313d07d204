/*
 * After data is sent, shows a green toast, marks the server connected, closes the wait dialog and
 * asks the shift fragment to enter the closing sum.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerCheckedClosure1x1(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.greenToast("Данные отправлены")
        activity.setColorServer(true)
        activity.closeAlertWait()
        // The nullable cast gives null when no fragment has the tag smena.
        val smenafragment = activity.manager.findFragmentByTag("smena") as SmenaFragment?

        if (smenafragment!=null){
            // A fragment that exists but is not visible is not asked for the closing sum.
            if (smenafragment.isVisible){
                smenafragment.enterCloseSumma()

            }
        }
    }
}
