/*
 * Builds the upload for the currently selected movement document and can reset its quantities
 * afterwards. Both functions read numMooverSelect from Numerator at call time, so they act on
 * whichever document is selected then.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import java.util.ArrayList

class SendMooverDoc {
    var code: CodeSend? = null
    var moover: Moover? = null
    var moovItems: ArrayList<MoovItem>? = null

    companion object {

        fun getForSend (ctx: Context): SendMooverDoc {
            val smd = SendMooverDoc()
            smd.code = CodeSend.getTokenCafe(ctx)
            val num = Numerator().getFromBase(ctx)
            smd.moover = Moover().getFromBase(num.numMooverSelect, ctx)
            smd.moovItems = MoovItem.getFromBaseListForSend(ctx, num.numMooverSelect)
            return smd
        }
        /**
         * Sets col to 0 on each line that MoovItem.getFromBaseList returns and saves each line
         * separately. The lines themselves are not deleted.
         */
        fun clearDoc(ctx: Context) {
            val num = Numerator().getFromBase(ctx)
            val moovLines = MoovItem.getFromBaseList(ctx, num.numMooverSelect)
            for (ml in moovLines) {
                ml.col = 0
                ml.saveToBase(ctx)
            }
        }
    }
}
