/*
 * Reports a successful refund. If the basket is showing, it then sets its order's pay field to 1
 * and runs the basket's paybackOrder step.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// успешный возврат
internal class MainActivityClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.greenToast("Возврат выполнен")
        // Without a basket fragment, only the toast is shown.
        if (activity.basketFragment != null){
            if (activity.basketFragment?.isVisible!!){
                activity.basketFragment?.order!!.pay = 1
                // отменяем заказ
                activity.basketFragment!!.paybackOrder()
            }
        }
    }
}
