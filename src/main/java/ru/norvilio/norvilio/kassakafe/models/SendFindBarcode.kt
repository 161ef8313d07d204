/*
 * Builds a search request carrying the cafe token from CodeSend.getTokenCafe. barcode and comment
 * start empty and sellerId starts null, for the caller to set.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

class SendFindBarcode {
    var code: CodeSend? = null
    var barcode: String = ""
    var comment: String = ""
    var sellerId: Int? = null

    companion object {

        fun getForSend (ctx: Context): SendFindBarcode {
            val sb = SendFindBarcode()
            sb.code = CodeSend.getTokenCafe(ctx)
            return sb
        }
    }
}
