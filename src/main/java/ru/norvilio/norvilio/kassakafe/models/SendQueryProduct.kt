package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

/**
 * Asks the server to create a product for an unknown barcode in the given category; the caller
 * fills barcode and category.
 */
class SendQueryProduct {
    var code: CodeSend? = null
    var barcode: String? = null
    var category: Int = 0

    companion object {

        fun getForSend (ctx: Context): SendQueryProduct {
            val sq = SendQueryProduct()
            sq.code = CodeSend.getTokenCafe(ctx)
            return sq
        }
    }
}
