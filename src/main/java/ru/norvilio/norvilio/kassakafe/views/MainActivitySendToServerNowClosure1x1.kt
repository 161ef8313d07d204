/*
 * Success callback for an immediate send: it turns the server indicator on, shows a green toast,
 * then refreshes the basket and mark-check fragments only where they are visible.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerNowClosure1x1(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        activity.setColorServer(true)
        activity.greenToast("Данные отправлены")

        // Overwrites the activity's basketFragment field each time, and stores null when no
        // fragment carries the basket tag.
        activity.basketFragment = activity.manager.findFragmentByTag("basket") as BasketFragment?

        if (activity.basketFragment != null && activity.basketFragment!!.isVisible) {
            activity.basketFragment!!.checkOpenOrders()
        }
        val fragment =
            activity.manager.findFragmentByTag("markcheck") as MarkFragment?
        if (fragment != null && fragment.isVisible) {
            fragment.clearArray()
        }
   }
}
