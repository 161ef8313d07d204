/*
 * Handles a successful write-off send: it closes the wait dialog, has the "writeoff" fragment
 * build its check, reopens the basket and catalog, and shows a green toast.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerWriteOffClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        // The cast is nullable, so if no fragment has this tag createCheck is skipped without an
        // error.
        val frg = activity.manager.findFragmentByTag("writeoff") as WriteOffFragment?
        frg?.createCheck()
        activity.openFragmentBasket()
        activity.openFragmentKatalog()
        activity.greenToast("Документ отправлен")
        // Marks the server indicator as reachable after the send succeeds.
        activity.setColorServer(true)
    }
}
