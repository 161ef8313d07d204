package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityGetSellerDocFromServerClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.setColorServer(true)
        activity.greenToast("Документ загружены")
        // A safe cast, so a missing "sellerdoc" fragment is skipped; a hidden one is left
        // unrefreshed.
        val f = activity.manager.findFragmentByTag("sellerdoc") as? SellerDocFragment ?: return
        if(f.isVisible) f.reloadView()
    }
}
