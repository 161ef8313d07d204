/*
 * Builds the subset of basket data for one order that is sent to a server. getFromBaseList reads
 * the same basket table by column position but copies only a few columns. pid, optionId, amount
 * and order are marked @Expose with fixed JSON names. gtin, serial, bindex, discont and mark are
 * not marked, so they stay local.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class BasketToServer {

    @Expose
    @SerializedName("pid")
    var pid: Int = 0
    @Expose
    @SerializedName("optionId")
    var optionId: Int = 0
    @Expose
    @SerializedName("amount")
    var amount: Int = 0
    @Expose
    @SerializedName("order")
    var order: String = ""
    var gtin: String = ""
    var serial: String = ""
    var bindex: Int = 0
    var discont: Int = 0
    var mark: String = ""

    companion object {

        @JvmStatic
        fun getFromBaseList(ordrs: String, context: Context?): ArrayList<BasketToServer> {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase
            val basketList = ArrayList<BasketToServer>()
            // An empty order id skips the query and returns an empty list.
            if (ordrs.isNotEmpty()) {
                val cursor = db.rawQuery("select * from basket where ordid = ?", arrayOf(ordrs))
                if (cursor.moveToFirst()) {
                    do {
                        val bstServer = BasketToServer()
                        // These indexes match the ones Basket.getFromBaseList uses (for example 8
                        // amount, 10 ordid, 23 discont), so both readers depend on the same basket
                        // table layout.
                        bstServer.pid = cursor.getInt(1)
                        bstServer.optionId = cursor.getInt(3)
                        bstServer.amount = cursor.getInt(8)
                        bstServer.order = cursor.getString(10)
                        bstServer.gtin = cursor.getString(15)
                        bstServer.serial = cursor.getString(16)
                        bstServer.bindex = cursor.getInt(17)
                        bstServer.discont = cursor.getInt(23)
                        bstServer.mark = cursor.getString(25)
                        basketList.add(bstServer)
                    } while (cursor.moveToNext())
                }
                cursor.close()
                db.close()
            }
            return basketList

        }



    }


}
