package ru.norvilio.norvilio.kassakafe.views

import ibox.pro.sdk.external.PaymentController
import ibox.pro.sdk.external.PaymentResultContext
import ibox.pro.sdk.external.ReversePaymentContext

/**
 * Runs a cancel or refund of a card payment on the terminal; the result goes back to the basket
 * through twoCanPay.
 */
class ReversePaymentDialog(
    activity: MainActivity,
    private val reversePaymentContext: ReversePaymentContext,
    private val fragment: BasketFragment
) : PaymentDialog(activity, null, null) {

    override fun title() = String.format("Возврат на карту %.2f", reversePaymentContext.returnAmount)

    override fun start() = PaymentController.getInstance().reversePayment(activity, reversePaymentContext)

    override fun result(res: PaymentResultContext) = fragment.twoCanPay(res.transactionItem)
}
