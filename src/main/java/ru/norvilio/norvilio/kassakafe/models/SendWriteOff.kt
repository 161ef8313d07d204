/*
 * Puts every write-off returned by WriteOff.getListFromBase into a payload, together with the cafe
 * token and a fixed terminal label.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

class SendWriteOff {
    var code: CodeSend? = null
    var writeOffs: ArrayList<WriteOff>? = null
    var terminal: String? = null
    companion object {
        fun getForSend(ctx: Context): SendWriteOff {
            val sendWriteOff = SendWriteOff()
            sendWriteOff.code = CodeSend.getTokenCafe(ctx)
            sendWriteOff.writeOffs = WriteOff.getListFromBase(ctx)
            // The terminal field is always set to the literal "cash".
            sendWriteOff.terminal = "cash"
            return sendWriteOff
        }
    }
}
