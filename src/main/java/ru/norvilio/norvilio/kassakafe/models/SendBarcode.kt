/*
 * Builds a request that pairs the cafe token from CodeSend.getTokenCafe with a newly constructed
 * Barcode for the caller to fill in.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

class SendBarcode {
    var code: CodeSend? = null
    var barcode: Barcode? = null

    companion object {

        fun getForSend (ctx: Context): SendBarcode {
            val sb = SendBarcode()
            sb.code = CodeSend.getTokenCafe(ctx)
            sb.barcode = Barcode()
            return sb
        }
    }
}
