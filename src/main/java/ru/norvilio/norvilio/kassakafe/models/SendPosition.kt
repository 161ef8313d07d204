/*
 * Builds a payload made of the cafe token plus a position and a product id, both of which start at
 * 0.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

class SendPosition {
    var code: CodeSend? = null
    var pos: Int? = null
    var prodid: Int? = null
    companion object {
        @JvmStatic
        fun getForSend(ctx: Context): SendPosition {
            val sendPosition = SendPosition()
            sendPosition.code = CodeSend.getTokenCafe(ctx)
            sendPosition.prodid = 0
            sendPosition.pos = 0
            return sendPosition
        }
    }
}
