package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

/**
 * Handles a successful order send: it closes the wait dialog, marks the server reachable, shows a
 * green toast and refreshes the seller list and seller document fragments when they exist.
 */
internal class MainActivitySendToServerZakazClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit? {
    /**
     * The return type is Unit? because the result of reloadView is passed through, and it is null
     * when the "sellerdoc" fragment is absent.
     */
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        activity.closeAlertWait()
        activity.setColorServer(true)
        activity.greenToast("Заказ отправлен")
        val frg1 = activity.manager.findFragmentByTag("sellerlist") as SellerListFragment?
        frg1?.makeView()
        val frg2 = activity.manager.findFragmentByTag("sellerdoc") as SellerDocFragment?
        return frg2?.reloadView()
    }
}
