/*
 * Works on the seller that the numerator marks as selected. getForSend sends that seller's
 * document with its price lines and a total computed from them. clearDoc blanks the document
 * fields and each price line's count, sum and date, then saves each change to the database.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import ru.norvilio.norvilio.kassakafe.utils.DateUtils

class SendSellerDoc {
    var code: CodeSend? = null
    var seller: Seller? = null
    var sellerPrices: ArrayList<SellerPrice>? = null
    companion object {
        fun getForSend(ctx: Context): SendSellerDoc {
            val sendSellerDoc = SendSellerDoc()
            sendSellerDoc.code = CodeSend.getTokenCafe(ctx)
            val numerator = Numerator()
            val numerator1 = numerator.getFromBase(ctx)
            val seller = Seller()
            val seller1 = seller.getFromBase(numerator1.numSellerSelect, ctx)
            // datedoc must be non-null. An empty date becomes today's date in dd.MM.yyyy, and this
            // filled value goes only into the payload and is not saved.
            if (seller1.datedoc!!.isEmpty()) seller1.datedoc = DateUtils.getCurrentDate("dd.MM.yyyy")
            // An empty document number is replaced by a fixed placeholder before sending.
            if (seller1.numdoc!!.isEmpty()) seller1.numdoc = "б/н"
            // The total is recalculated from the price lines on every send, so any stored sumdoc
            // value is overwritten.
            seller1.sumdoc = SellerPrice.sumSellerDoc(ctx, numerator1.numSellerSelect)
            sendSellerDoc.seller = seller1
            sendSellerDoc.sellerPrices =
                SellerPrice.getFromBaseListForSend(ctx, numerator1.numSellerSelect)
            return sendSellerDoc
        }

        fun clearDoc(ctx: Context) {
            val numerator = Numerator()
            val numerator1 = numerator.getFromBase(ctx)
            val seller = Seller()
            val seller1 = seller.getFromBase(numerator1.numSellerSelect, ctx)
            seller1.datedoc = ""
            seller1.numdoc = ""
            // The seller record is saved once, before its price lines are reset and saved one by
            // one.
            seller1.nds = 0
            seller1.saveToBase(ctx)
            val sellerPrices = SellerPrice.getFromBaseList(ctx, numerator1.numSellerSelect)
            for (sellerPrice in sellerPrices) {
                sellerPrice.col = 0
                sellerPrice.summa = 0
                sellerPrice.rdate = ""
                sellerPrice.saveToBase(ctx)
            }
        }
    }
}
