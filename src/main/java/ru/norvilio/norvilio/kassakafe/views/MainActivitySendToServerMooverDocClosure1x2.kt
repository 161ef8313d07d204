/*
 * Success path of a document send: it closes the wait dialog and turns the server indicator on,
 * then reopens basket and catalogue and ends with a green toast.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerMooverDocClosure1x2(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {

        activity.closeAlertWait()
        activity.setColorServer(true)
        // When no fragment has the mooverdoc tag, the lookup gives null and createCheck is
        // skipped.
        val mooverDocFragment: MooverDocFragment? = activity.manager.findFragmentByTag("mooverdoc") as MooverDocFragment?
        mooverDocFragment?.createCheck()
        activity.openFragmentBasket()
        activity.openFragmentKatalog()
        activity.greenToast("Документ отправлен")
    }
}
