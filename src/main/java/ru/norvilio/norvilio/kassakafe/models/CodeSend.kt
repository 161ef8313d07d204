/*
 * Builds request descriptors that identify this cafe, copying id, body and token from the stored
 * Cafe record and stamping the current time and a fixed version string. getCode passes the stored
 * token on unchanged. getTokenCafe replaces it with the MD5 hex digest of today's date in yyyyMMdd
 * followed by that token, so its value changes once per calendar day.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import ru.norvilio.norvilio.kassakafe.utils.DateUtils

class CodeSend {
    var idcafe = ""
    var token = ""
    var body = ""
    var myIp = ""
    var date = ""
    var ver = ""

    companion object {

        fun getCode(ctx: Context): CodeSend {
            val code = CodeSend()
            val cafe = Cafe().getFromBase(ctx)
            code.idcafe = cafe.idcafe
            code.body = cafe.body
            code.token = cafe.token
            code.myIp = "0"
            code.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
            code.ver = "3.83"
            return code
        }

        fun getTokenCafe(ctx: Context): CodeSend {
            val code = CodeSend()
            val cafe = Cafe().getFromBase(ctx)
            val token = cafe.token
            var mes = DateUtils.getCurrentDate("yyyyMMdd") + token
            var md: MessageDigest? = null
            try {
                md = MessageDigest.getInstance("MD5")
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            md!!.update(mes.toByteArray(), 0, mes.length)
            // BigInteger with signum 1 reads the digest as unsigned, and toString(16) drops
            // leading zero digits; a digest starting with byte 0x0a gives 31 characters, so the
            // loop below adds one 0.
            var res = BigInteger(1, md.digest()).toString(16)
            // left-pad the hex digest to 32 characters
            for (c in 0 until 32 - res.length) {
                res = "0$res"
            }
            mes = res
            code.idcafe = cafe.idcafe
            code.body = cafe.body
            code.token = mes
            code.myIp = "0"
            code.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
            code.ver = "3.83"
            return code
        }
    }
}
