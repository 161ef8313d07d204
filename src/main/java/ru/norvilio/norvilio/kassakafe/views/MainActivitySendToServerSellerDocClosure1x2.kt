/*
 * Handles a seller document the server accepted by reporting success, then building the check,
 * clearing the stored document and returning to the seller list.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import ru.norvilio.norvilio.kassakafe.models.SendSellerDoc

class MainActivitySendToServerSellerDocClosure1x2 (
    private val activity: MainActivity,
    private val frag: SellerDocFragment) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.setColorServer(true)
        activity.greenToast("Документ отправлен")
        // The check is created before the stored document is cleared.
        frag.createCheck()
        SendSellerDoc.clearDoc(activity.ctx)
        // The fragment reloads only after the stored document has been cleared.
        frag.reloadView()
        activity.openFragmentSellerList()
        frag.showButtonBackDok(true)
    }
}
