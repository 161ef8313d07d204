/*
 * Holds one order line from the basket table and computes its money totals. getFromBaseList reads
 * rows by column position into full Basket objects. saveBasketStatus writes back only the status,
 * and clearBaseByOrder deletes a whole order. Instances sort by blindex through compareTo.
 * setBasketSumma and getSummaDiscont multiply price or discont by amount and ten, and for options
 * marked as weighted they also divide by portion, so portion must be set before either is called
 * on such a line. Only pid, optionId and amount carry @Expose, so a Gson instance that honours
 * @Expose serializes just those three.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlin.math.roundToLong
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Basket: Comparable<Basket> {

    @Expose
    @SerializedName("pid")
    var pid: Int = 0
    var name: String = ""

    @Expose
    @SerializedName("optionId")
    var optionId: Int = 0
    var option: String = ""
    var portion: Int = 0
    var unit: String = ""
    var price: Int = 0
    @Expose
    @SerializedName("amount")
    var amount: Int = 0
    var timeCook: Int = 0
    var ordid: String = ""
    var sklad: Int = 0
    var nds: Int = 0
    var prasch: Int = 0
    var srasch: Int = 0
    var gtin: String = ""
    var serial: String = ""
    var bindex: Int = 0
    var blindex: Int = 0
    var waiter: String = ""
    var status: Int = 0
    var make: String = ""
    var summa: Long = 0
    var discont: Int = 0
    var ves: Boolean = false
    var mark: String = ""
    var reqId: String = ""
    var reqTime: String = ""

    /**
     * getFromBaseList never fills this, so the items it returns have a null action.
     */
    var action: Action? = null

    /**
     * Compares blindex only, so two lines with the same blindex compare as 0 whatever their other
     * fields. Sorting therefore orders lines by that index alone.
     */
    override fun compareTo(other: Basket): Int {
        return when {
            this.blindex > other.blindex -> {
                1
            }
            this.blindex < other.blindex -> {
                -1
            }
            else -> 0
        }
    }

    companion object {

        /**
         * Returns one Basket per row whose ordid equals order_id, or an empty list for an unknown
         * order. Positions 1 to 27 must match the table layout.
         */
        fun getFromBaseList(order_id: Int, context: Context?): ArrayList<Basket> {
            val basketList: ArrayList<Basket> = ArrayList()
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase
            val cursor = db.rawQuery("select * from basket where ordid = ? ", arrayOf(order_id.toString()))
            if (cursor.moveToFirst()) {
                do {
                    val basket: Basket = Basket()
                    basket.pid = cursor.getInt(1)
                    basket.name = cursor.getString(2)
                    basket.optionId = cursor.getInt(3)
                    basket.option = cursor.getString(4)
                    basket.portion = cursor.getInt(5)
                    basket.unit = cursor.getString(6)
                    basket.price = cursor.getInt(7)
                    basket.amount = cursor.getInt(8)
                    basket.timeCook = cursor.getInt(9)
                    basket.ordid = cursor.getString(10)
                    basket.sklad = cursor.getInt(11)
                    basket.nds = cursor.getInt(12)
                    basket.prasch = cursor.getInt(13)
                    basket.srasch = cursor.getInt(14)
                    basket.gtin = cursor.getString(15)
                    basket.serial = cursor.getString(16)
                    basket.bindex = cursor.getInt(17)
                    basket.blindex = cursor.getInt(18)
                    basket.waiter = cursor.getString(19)
                    basket.status = cursor.getInt(20)
                    basket.make = cursor.getString(21)
                    basket.summa = cursor.getLong(22)
                    basket.discont = cursor.getInt(23)
                    // The stored flag counts as true only when it is exactly 1; any other value
                    // gives false.
                    basket.ves = cursor.getInt(24) == 1
                    basket.mark = cursor.getString(25)
                    basket.reqId = cursor.getString(26)
                    basket.reqTime = cursor.getString(27)
                    basketList.add(basket)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return basketList
        }

        @JvmStatic
        fun clearBaseByOrder(order: String, context: Context?) {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.writableDatabase
            // Selects the order's rows first, then deletes each by _id. An order with no rows
            // deletes nothing.
            val cursor = db.rawQuery("select * from basket where ordid= ?", arrayOf(order))
            if (cursor.moveToFirst()) {
                do {
                    db.delete("basket", "_id = ?", arrayOf(cursor.getInt(0).toString() + ""))
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
        }

    }

    /**
     * Updates only the status column of the first row matching both ordid and bind (the bindex
     * value). If no row matches, nothing is written.
     */
    fun saveBasketStatus(context: Context?) {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.writableDatabase
        val cv = ContentValues()
        cv.put("status", status)
        val cursor = db.rawQuery("select * from basket where ordid = ? and bind = ?", arrayOf(ordid, bindex.toString()))
        if (cursor.moveToFirst()) {
            val id = cursor.getInt(0)
            db.update("basket", cv, "_id = ? ", arrayOf(id.toString()))
        }
        cursor.close()
        db.close()
    }

    fun setBasketSumma() {
        // Example: price 150 and amount 3 give 150 × 3 × 10 = 4500. ves is reset first, so a line
        // whose option is no longer weighted loses the flag. For a weighted line with amount 250
        // and portion 1000, 375000 / 1000 gives 375.
        val sm = price.toLong()*amount*10.toLong()
        ves = false
        summa = sm
        // Weighted items: the amount is counted in portion units
        if (option.contains("весовой")){
            // sm is divided by portion as Double, so roundToLong rounds to the nearest unit;
            // a portion of 0 gives an infinite or NaN quotient here.
            summa = (sm.toDouble()/portion).roundToLong()
            ves = true
        }
    }

    fun getSummaDiscont(): Long {
        // Example: discont 20 and amount 2 return 400 for a normal line. A weighted line with
        // amount 500 and portion 1000 gives 100000 / 1000 = 100.
        val sm = discont.toLong()*amount*10.toLong()
        // Same weighted rule as setBasketSumma, with discont in place of price; rounded to the
        // nearest unit.
        if (option.contains("весовой")){
            return (sm.toDouble()/portion).roundToLong()
        }
        return sm
    }


}
