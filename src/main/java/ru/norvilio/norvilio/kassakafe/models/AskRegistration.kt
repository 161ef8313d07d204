/*
 * Builds a registration request from locally stored data: getFromBase copies the cafe's id, phone,
 * token and body, prefixes its name with "касса ", and attaches the Skidka list read from the
 * database.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import kotlin.jvm.JvmStatic

class AskRegistration {
    var name = ""
    var idcafe = ""
    var phone = ""
    var body = ""
    var token = ""

    private var skidkas: ArrayList<Skidka>? = null

    companion object {
        @JvmStatic
        fun getFromBase(ctx: Context): AskRegistration {
            val reg = AskRegistration()

            val cf = Cafe().getFromBase(ctx)
            reg.idcafe = cf.idcafe
            reg.phone = cf.phone
            reg.token = cf.token
            reg.body = cf.body
            reg.name = "касса " + cf.name

            reg.skidkas = Skidka.getFromBaseList(ctx)

            return reg
        }
    }
}
