/*
 * Suspend callback that closes the wait dialog, calls setColorServer(true), then gives the fetched
 * orders to the "operation" fragment and calls its createKredits.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.Response
import ru.norvilio.norvilio.kassakafe.models.Order

internal class MainActivityGetOrdersByPayPlansClosure1x2(
    private val activity: MainActivity,
    private val response: Response<ArrayList<Order>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.setColorServer(true)
        // With no "operation" fragment the handler returns, but the dialog and server colour are
        // already updated.
        val f = activity.manager.findFragmentByTag("operation") as OperationFragment?
        if (f == null) return
        f.payOrders = response.body()!!
        f.createKredits()
    }
}
