/*
 * Maps rows of the SQLite table selprice, opened through DatabaseHelper, to objects whose
 * annotated fields Gson can serialize, and writes them back. The instance methods load one row by
 * pid into this object or save it by pid, while the companion functions work by sid to list,
 * filter, sum or delete rows. Every method opens its own database, and it closes both the cursor
 * and the database before returning. Rows are read by position: index 0 is _id, and indexes 1 to
 * 10 hold sid, pid, name, price, pricecol, col, summa, prodid, rdate and zakaz.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmStatic

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class SellerPrice {
    @SerializedName("summa")
    @Expose
    var summa: Int = 0
    /**
     * This field has no Gson annotations, unlike the others, and saveToBase never writes it. It is
     * computed only when a row is loaded, as zakaz * price / pricecol.
     */
    var summaZakaz: Int = 0

    @SerializedName("prodid")
    @Expose
    var prodid: Int = 0

    @SerializedName("zakaz")
    @Expose
    var zakaz: Int = 0


    @SerializedName("sid")
    @Expose
    var sid: Int = 0

    @SerializedName("pid")
    @Expose
    var pid: Int = 0

    @SerializedName("price")
    @Expose
    var price: Int = 0

    @SerializedName("pricecol")
    @Expose
    var pricecol: Int = 0

    @SerializedName("name")
    @Expose
    var name: String = ""

    @SerializedName("col")
    @Expose
    var col: Int = 0

    @SerializedName("rdate")
    @Expose
    var rdate: String = ""

    /**
     * Fills this instance from the first row whose pid equals idprod and returns this, so it can
     * be chained. If no row matches, every field keeps the value it already had.
     */
    fun getFromBase(idprod: Int, ctx: Context): SellerPrice {
        val numh = DatabaseHelper(ctx)
        val dbp = numh.getReadableDatabase()
        val cur = dbp.rawQuery("select * from selprice where pid=?", arrayOf(idprod.toString()))
        if (cur.moveToFirst()) {
            sid  = cur.getInt(1)
            pid  = cur.getInt(2)
            name = cur.getString(3)
            price = cur.getInt(4)
            pricecol = cur.getInt(5)
            col = cur.getInt(6)
            summa = cur.getInt(7)
            prodid = cur.getInt(8)
            rdate = cur.getString(9)
            zakaz = cur.getInt(10)
            // This is integer division. For example, zakaz 3, price 150 and pricecol 2 give 450 /
            // 2 = 225, and zakaz 1, price 5 and pricecol 2 give 2.
            summaZakaz = zakaz * price / pricecol
        }
        cur.close()
        dbp.close()
        return this
    }



    /**
     * Stores every field except summaZakaz under the table's own column names (spname, sprice,
     * spricecol, scol, ssumma, sprod), which differ from the JSON names. pid is the lookup key:
     * the first row with that pid is updated, and if there is none a new row is inserted.
     */
    fun saveToBase(ctx: Context) {
        val numh = DatabaseHelper(ctx)
        val dbp = numh.getWritableDatabase()
        val cv = ContentValues()
        cv.put("sid", sid)
        cv.put("pid", pid)
        cv.put("spname", name)
        cv.put("sprice", price)
        cv.put("spricecol", pricecol)
        cv.put("scol", col)
        cv.put("ssumma", summa)
        cv.put("sprod", prodid)
        cv.put("rdate", rdate)
        cv.put("zakaz", zakaz)
        val cur = dbp.rawQuery("select * from selprice where pid=?", arrayOf(pid.toString()))
        if (cur.moveToFirst()) {
            // Column 0 is the row's _id. Updating by _id changes only this one row, even when
            // other rows share the same pid.
            val raw = cur.getInt(0)
            dbp.update("selprice", cv, "_id = " + raw, null)
        }
        else
        {
            dbp.insert("selprice", null, cv)
        }
        cur.close()
        dbp.close()
    }

    companion object {

        /**
         * Removes only the first row found for this sid, not every row of the seller. If no row
         * matches, nothing is deleted.
         */
        fun deleteFromBase(ctx: Context, sellerId: Int) {
            val numh = DatabaseHelper(ctx)
            val dbp = numh.getReadableDatabase()
            val cur = dbp.rawQuery("select * from selprice where sid=?", arrayOf(sellerId.toString()))
            if (cur.moveToFirst()) {
                val rawno = cur.getInt(0)
                dbp.delete("selprice", "_id = " + rawno, null)
            }
            cur.close()
            dbp.close()
        }

        @JvmStatic
        fun sumSellerDoc(ctx: Context, sellerId: Int?): Int {
            val numh = DatabaseHelper(ctx)
            val dbp = numh.getReadableDatabase()
            val cur = dbp.rawQuery("SELECT SUM(ssumma) as Total FROM selprice where sid=?", arrayOf(sellerId.toString()))
            var res = 0
            if (cur.moveToFirst()) {
                res = cur.getInt(cur.getColumnIndex("Total"))
            }
            cur.close()
            dbp.close()
            return res
        }

        @JvmStatic
        fun sumSellerZakaz(ctx: Context, sellerId: Int?): Int {
            val numh = DatabaseHelper(ctx)
            val dbp = numh.getReadableDatabase()
            val cur = dbp.rawQuery("SELECT SUM(zakaz*sprice/spricecol) as Total FROM selprice where sid=?", arrayOf(sellerId.toString()))
            var res = 0
            if (cur.moveToFirst()) {
                res = cur.getInt(cur.getColumnIndex("Total"))
            }
            cur.close()
            dbp.close()
            return res
        }

        @JvmStatic
        fun getFromBaseList(ctx: Context, sellerId: Int?):  ArrayList<SellerPrice> {
            val numh = DatabaseHelper(ctx)
            val dbp = numh.getReadableDatabase()
            val sps = arrayListOf<SellerPrice>()
            val cur = dbp.rawQuery("select * from selprice where sid=?", arrayOf(sellerId.toString()))
            if (cur.moveToFirst()) {
                do {
                    val sp = SellerPrice()
                    sp.sid    = cur.getInt(1)
                    sp.pid    = cur.getInt(2)
                    sp.name   = cur.getString(3)
                    sp.price  = cur.getInt(4)
                    sp.pricecol = cur.getInt(5)
                    sp.col    = cur.getInt(6)
                    sp.summa  = cur.getInt(7)
                    sp.prodid = cur.getInt(8)
                    sp.rdate = cur.getString(9)
                    sp.zakaz = cur.getInt(10)
                    // If pricecol is 0, summaZakaz is set to 0. This avoids dividing by zero and
                    // matches sumSellerZakaz, where such rows add nothing.
                    sp.summaZakaz = if (sp.pricecol != 0) sp.zakaz * sp.price / sp.pricecol else 0
                    sps.add(sp)
                } while (cur.moveToNext())
            }
            cur.close()
            dbp.close()
            return sps
        }

        /**
         * Maps the same columns as getFromBaseList but keeps only rows with scol > 0. summaZakaz
         * is not computed here and stays 0.
         */
        fun getFromBaseListForSend(ctx: Context, sellerId: Int?):  ArrayList<SellerPrice> {
            val numh = DatabaseHelper(ctx)
            val dbp = numh.getReadableDatabase()
            val sps = arrayListOf<SellerPrice>()
            val cur = dbp.rawQuery("select * from selprice where sid=? and scol > 0", arrayOf(sellerId.toString()))
            if (cur.moveToFirst()) {
                do {
                    val sp = SellerPrice()
                    sp.sid    = cur.getInt(1)
                    sp.pid    = cur.getInt(2)
                    sp.name   = cur.getString(3)
                    sp.price  = cur.getInt(4)
                    sp.pricecol = cur.getInt(5)
                    sp.col    = cur.getInt(6)
                    sp.summa  = cur.getInt(7)
                    sp.prodid = cur.getInt(8)
                    sp.rdate = cur.getString(9)
                    sp.zakaz = cur.getInt(10)
                    sps.add(sp)
                } while (cur.moveToNext())
            }
            cur.close()
            dbp.close()
            return sps
        }

        /**
         * Keeps only the seller's rows with a positive zakaz and computes summaZakaz for each,
         * using the same pricecol guard.
         */
        fun getFromBaseListZakaz(ctx: Context, sellerId: Int):  ArrayList<SellerPrice> {
            val numh = DatabaseHelper(ctx)
            val dbp = numh.getReadableDatabase()
            val sps = arrayListOf<SellerPrice>()
            val cur = dbp.rawQuery("select * from selprice where sid=? and zakaz > 0", arrayOf(sellerId.toString()))
            if (cur.moveToFirst()) {
                do {
                    val sp = SellerPrice()
                    sp.sid    = cur.getInt(1)
                    sp.pid    = cur.getInt(2)
                    sp.name   = cur.getString(3)
                    sp.price  = cur.getInt(4)
                    sp.pricecol = cur.getInt(5)
                    sp.col    = cur.getInt(6)
                    sp.summa  = cur.getInt(7)
                    sp.prodid = cur.getInt(8)
                    sp.rdate = cur.getString(9)
                    sp.zakaz = cur.getInt(10)
                    sp.summaZakaz = if (sp.pricecol != 0) sp.zakaz * sp.price / sp.pricecol else 0
                    sps.add(sp)
                } while (cur.moveToNext())
            }
            cur.close()
            dbp.close()
            return sps
        }

        @JvmStatic
        fun getFromBaseListZakazSellers(ctx: Context):  ArrayList<Int> {
            val numh = DatabaseHelper(ctx)
            val dbp = numh.getReadableDatabase()
            val sps = arrayListOf<Int>()
            val cur = dbp.rawQuery("select * from selprice where zakaz > 0", null)
            if (cur.moveToFirst()) {
                do {
                    val spId = cur.getInt(1)
                    if (!sps.contains(spId))
                    {
                        sps.add(spId)
                    }
                } while (cur.moveToNext())
            }
            cur.close()
            dbp.close()
            return sps
        }

        /**
         * Returns the seller's rows whose sprod, the prodid field, equals prodId. summaZakaz is
         * left at 0.
         */
        fun getFromBaseListByScanner(ctx: Context, sellerId: Int, prodId: Int):  ArrayList<SellerPrice> {
            val numh = DatabaseHelper(ctx)
            val dbp = numh.getReadableDatabase()
            val sps = arrayListOf<SellerPrice>()
            val cur = dbp.rawQuery("select * from selprice where sid=? and sprod =?", arrayOf(sellerId.toString(), prodId.toString()))
            if (cur.moveToFirst()) {
                do {
                    val sp = SellerPrice()
                    sp.sid    = cur.getInt(1)
                    sp.pid    = cur.getInt(2)
                    sp.name   = cur.getString(3)
                    sp.price  = cur.getInt(4)
                    sp.pricecol = cur.getInt(5)
                    sp.col    = cur.getInt(6)
                    sp.summa  = cur.getInt(7)
                    sp.prodid = cur.getInt(8)
                    sp.rdate = cur.getString(9)
                    sp.zakaz = cur.getInt(10)
                    sps.add(sp)
                } while (cur.moveToNext())
            }
            cur.close()
            dbp.close()
            return sps
        }
    }
}
