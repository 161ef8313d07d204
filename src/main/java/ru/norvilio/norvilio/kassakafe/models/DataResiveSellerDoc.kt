/*
 * Saves a Gson-parsed document of sellers, seller prices and orders into the sellers and selprice
 * tables. Sellers are upserted by sid and prices by pid. Order entries only update the pid and
 * zakaz columns of selprice rows that already exist. A null list is skipped. The lists run in this
 * order, so an order entry can find a price row inserted earlier in the same call.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class DataResiveSellerDoc {

    @SerializedName("seller")
    @Expose
    private var sellers: ArrayList<Seller>? = null

    @SerializedName("sellerprice")
    @Expose
    private var sellerPrices: ArrayList<SellerPrice>? = null

    /**
     * Typed as SellerPrice, but only pid and zakaz are read from these entries.
     */
    @SerializedName("zakazes")
    @Expose
    private var zakazes: ArrayList<SellerPrice>? = null

    fun saveToBase(ctx: Context) {

        val db = DatabaseHelper(ctx).writableDatabase
        val values = ContentValues()
        var c: Cursor

        sellers?.let {
            var i = 0
            val s = it.size
            while (i < s) {
                val seller = it[i]
                // Cleared for each seller so no column from the previous row is written again.
                values.clear()
                values.put("sid", seller.sid)
                values.put("sname", seller.name)
                values.put("sphone", seller.phone)
                values.put("numdoc", seller.numdoc)
                values.put("datedoc", seller.datedoc)
                values.put("bal", seller.balance)
                values.put("nds", seller.nds)
                values.put("doc", seller.doc)
                values.put("sumdoc", seller.sumdoc)
                // The lookup is by sid; the first matching row gets all nine columns overwritten.
                c = db.rawQuery("select * from sellers where sid=?", arrayOf(seller.sid.toString()))
                if (c.moveToFirst()) {
                    db.update("sellers", values, "_id = " + c.getInt(0), null)
                } else {
                    db.insert("sellers", null, values)
                }
                c.close()
                i++
            }
        }

        sellerPrices?.let {
            var i = 0
            val s = it.size
            while (i < s) {
                val se = it[i]
                values.clear()
                values.put("sid", se.sid)
                values.put("pid", se.pid)
                values.put("spname", se.name)
                values.put("sprice", se.price)
                values.put("spricecol", se.pricecol)
                values.put("scol", se.col)
                values.put("ssumma", se.summa)
                values.put("sprod", se.prodid)
                values.put("rdate", se.rdate)
                values.put("zakaz", se.zakaz)
                // Matched by pid alone. For example, pid 7 sent for sid 1 and then for sid 2
                // leaves a single row with sid 2.
                c = db.rawQuery("select * from selprice where pid=?", arrayOf(se.pid.toString()))
                if (c.moveToFirst()) {
                    db.update("selprice", values, "_id = " + c.getInt(0), null)
                } else {
                    db.insert("selprice", null, values)
                }
                c.close()
                i++
            }
        }

        zakazes?.let {
            var i = 0
            val s = it.size
            while (i < s) {
                val se = it[i]
                // After this clear only pid and zakaz are set, so the update leaves every other
                // selprice column as it was.
                values.clear()
                values.put("pid", se.pid)
                values.put("zakaz", se.zakaz)
                c = db.rawQuery("select * from selprice where pid=?", arrayOf(se.pid.toString()))
                if (c.moveToFirst()) {
                    // There is no insert branch, so an order for a pid with no price row is
                    // dropped.
                    db.update("selprice", values, "_id = " + c.getInt(0), null)
                }
                c.close()
                i++
            }
        }
        db.close()
    }

}
