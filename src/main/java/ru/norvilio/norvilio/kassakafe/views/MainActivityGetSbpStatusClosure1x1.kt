package ru.norvilio.norvilio.kassakafe.views

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the SBP QR status reported by the bank on the visible payment screen.
 */
internal class MainActivityGetSbpStatusClosure1x1(
    private val activity: MainActivity,
    private val message: AtomicReference<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A safe cast: if no "payment" fragment exists, the status is skipped.
        val paymentFragment = activity.manager.findFragmentByTag("payment") as? PaymentFragment ?: return
        // Statuses arriving after the payment screen is hidden are ignored.
        if (paymentFragment.isVisible) {
            // Only "PAID" changes payment state; the other statuses just show a toast, and unknown
            // ones do nothing.
            if (message.get() == "PAID") paymentFragment.setSbpPayed()
            else if (message.get() == "CREATED") activity.greenToast("СБП QR создан")
            else if (message.get() == "REFUNDED") activity.greenToast("СБП QR возврат")
            else if (message.get() == "REVOKED") activity.yellowToast("СБП QR отменен")
            else if (message.get() == "DECLINED") activity.redToast("СБП QR отклонен")
            else if (message.get() == "ON_PAYMENT") activity.yellowToast("СБП QR в процессе оплаты")
        }
    }
}
