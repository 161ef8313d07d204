/*
 * Builds a payload made of the cafe token plus a price id and a price, both of which start at 0.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

class SendPrice {
    var code: CodeSend? = null
    var priceid: Int? = null
    var cena: Int? = null
    companion object {
        @JvmStatic
        fun getForSend(ctx: Context): SendPrice {
            val sendPrice = SendPrice()
            sendPrice.code = CodeSend.getTokenCafe(ctx)
            sendPrice.priceid = 0
            sendPrice.cena = 0
            return sendPrice
        }
    }
}
