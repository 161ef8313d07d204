/*
 * Builds an inventory upload from the cafe token and the list that Inventarisation.getListFromBase
 * returns when getForSend is called. The terminal label is always the fixed text "cash".
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import java.util.ArrayList

class SendInventar {
    var code: CodeSend? = null
    var inventars: ArrayList<Inventarisation>? = null
    var terminal: String? = null

    companion object {

        fun getForSend (ctx: Context): SendInventar {
            val si = SendInventar()
            si.code = CodeSend.getTokenCafe(ctx)
            si.inventars = Inventarisation.getListFromBase(ctx)
            si.terminal = "cash"
            return si
        }
    }
}
