/*
 * Handles a product query the server accepted by closing the wait dialog, showing a green "product
 * added" toast, calling setColorServer(true), and then opening the barcodes screen.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivitySendToServerQueryProductClosure1x2 (private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.greenToast("Товар добавлен")
        activity.setColorServer(true)

        // A missing "katalog" fragment gives null, so the refresh is skipped; a hidden one is
        // skipped too.
        val fragment = activity.manager.findFragmentByTag("katalog") as KatalogFragment?
        if (fragment?.isVisible == true) fragment.reNewKatalog()

        activity.openFragmentBarcodes()
    }
}
