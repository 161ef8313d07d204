/*
 * Builds the order payload and resets it afterwards. getForSend takes the code from
 * CodeSend.getTokenCafe and the price lines from the seller currently selected in the stored
 * Numerator. clearDoc sets zakaz to 0 on that same seller's price lines and saves each one.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

class SendZakaz {
    var code: CodeSend? = null
    var sellerPrices: ArrayList<SellerPrice>? = null

    companion object {
        fun getForSend(ctx: Context): SendZakaz {
            val document = SendZakaz()
            document.code = CodeSend.getTokenCafe(ctx)
            val numerator = Numerator().getFromBase(ctx)
            document.sellerPrices = SellerPrice.getFromBaseListZakaz(ctx, numerator.numSellerSelect)
            return document
        }

        fun clearDoc(ctx: Context) {
            val numerator = Numerator().getFromBase(ctx)
            val sellPriceList = SellerPrice.getFromBaseList(ctx, numerator.numSellerSelect)
            for (sellerPrice in sellPriceList) {
                sellerPrice.zakaz = 0
                sellerPrice.saveToBase(ctx)
            }
        }
    }


}
