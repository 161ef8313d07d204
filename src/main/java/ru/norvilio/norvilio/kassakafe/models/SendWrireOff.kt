package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

/**
 * Write-offs from the local base, sent with the cafe token and terminal marked "cash".
 */
class SendWrireOff {
    var code: CodeSend? = null
    var writeOffs: ArrayList<WriteOff>? = null
    var terminal: String? = null
    companion object {
        fun getForSend(ctx: Context): SendWrireOff {
            val sendWrireOff = SendWrireOff()
            sendWrireOff.code = CodeSend.getTokenCafe(ctx)
            sendWrireOff.writeOffs = WriteOff.getListFromBase(ctx)
            sendWrireOff.terminal = "cash"
            return sendWrireOff
        }
    }
}
