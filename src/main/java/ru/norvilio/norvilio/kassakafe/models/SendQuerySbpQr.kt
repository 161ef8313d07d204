/*
 * Creates a payload for a QR payment query that holds the cafe token; the order number, sum and
 * creation time start as null.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

class SendQuerySbpQr {
    var code: CodeSend? = null
        /**
         * The private setter means only code inside the class can change the token, such as
         * getForSend in the companion.
         */
        private set
    var order_number: String? = null
    var order_summa: Int? = null
    var order_created: String? = null
    companion object {
        fun getForSend(ctx: Context): SendQuerySbpQr {
            val sendQuery = SendQuerySbpQr()
            sendQuery.code = CodeSend.getTokenCafe(ctx)
            return sendQuery
        }
    }
}
