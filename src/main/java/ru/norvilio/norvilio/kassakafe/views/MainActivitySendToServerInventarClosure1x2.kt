/*
 * On a successful document send, closes the wait dialog, lets the inventory fragment create its
 * check, opens the basket and then the catalog, shows a green toast and marks the server
 * connected.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerInventarClosure1x2(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        // If no fragment has the tag inventar, createCheck is skipped and the remaining steps
        // still run.
        val inventarFragment = activity.manager.findFragmentByTag("inventar") as InventarFragment?
        inventarFragment?.createCheck()
        activity.openFragmentBasket()
        activity.openFragmentKatalog()
        activity.greenToast("Документ отправлен")
        activity.setColorServer(true)
    }
}
