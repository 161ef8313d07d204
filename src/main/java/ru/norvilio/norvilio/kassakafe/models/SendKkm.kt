/*
 * Wraps the cafe token and a newly constructed Kkm object into a request.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

class SendKkm {
    var code: CodeSend? = null
    var kkm: Kkm? = null

    companion object {

        fun getForSend(ctx: Context): SendKkm {
            val si = SendKkm()
            si.code = CodeSend.getTokenCafe(ctx)
            si.kkm = Kkm()
            return si
        }
    }
}
