/*
 * Creates a query payload in which only the cafe token is set; num and text stay null until
 * assigned.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

class SendQuery {
    var code: CodeSend? = null
    var num: Int? = null
    var text: String? = null
    companion object {
        fun getForSend(ctx: Context): SendQuery {
            val sendQuery = SendQuery()
            sendQuery.code = CodeSend.getTokenCafe(ctx)
            return sendQuery
        }
    }
}
