/*
 * Wraps a caller-supplied list of pay plans in a payload, together with the cafe token from
 * CodeSend.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

class SendPayPlans {
    var code: CodeSend? = null
    var payPlans: ArrayList<PayPlan>? = null
    companion object {
        /**
         * The list reference is stored as given, so a null argument leaves payPlans null.
         */
        fun getSendPayPlans(payPlans: ArrayList<PayPlan>?, ctx: Context): SendPayPlans {
            val sendPayPlans = SendPayPlans()
            sendPayPlans.code = CodeSend.getTokenCafe(ctx)
            sendPayPlans.payPlans = payPlans
            return sendPayPlans
        }
    }
}
