/*
 * Holds one status or message entry of an order, filled from JSON through Gson and stored in the
 * local chut table through DatabaseHelper. Instance methods write a row, either always inserting
 * or upserting by order id and index. The companion functions read rows back by date, by order or
 * by the print flag, delete an order's rows, or reset the index flag. Each call opens its own
 * database handle and closes it before returning. Saving an entry through saveToBase can also copy
 * its state, delivery and payment values onto the matching Order record.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmStatic

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Chut {

    /**
     * Stored in the ind column; the date query and updateIndex select only rows where it is 1, and
     * updateIndex sets it to 0.
     */
    @Expose
    @SerializedName("index")
    var index = 1
    @Expose
    @SerializedName("order")
    var order = ""
    @Expose
    @SerializedName("name")
    var name = ""
    /**
     * saveToBase passes the status on to the order only when this is 0.
     */
    @Expose
    @SerializedName("tip")
    var tip = 0
    @Expose
    @SerializedName("text")
    var text = ""
    @Expose
    @SerializedName("date")
    var date = ""
    /**
     * When above 0, and tip is 0, saveToBase copies it to the order; above 5 it also sets the
     * order's dend.
     */
    @Expose
    @SerializedName("status")
    var status = 0
    @Expose
    @SerializedName("pay")
    var pay = 0
    @Expose
    @SerializedName("delivery")
    var delivery = 0
    var print = false
    var body = ""
    var token = ""

    /**
     * Always inserts a new row without looking for an existing one with the same order and index,
     * so calling it twice stores two rows; saveToBase updates instead.
     */
    fun addToBase(context: Context) {
        val db = DatabaseHelper(context).writableDatabase
        val values = ContentValues()
        values.put("ind", this.index)
        values.put("ordid", this.order)
        values.put("chname", this.name)
        values.put("tip", this.tip)
        values.put("text", this.text)
        values.put("date", this.date)
        values.put("status", this.status)
        values.put("pay", this.pay)
        values.put("deliv", this.delivery)
        if (this.print) {
            values.put("prn", 1)
        } else {
            values.put("prn", 0)
        }

        db.insert("chut", null, values)
        db.close()
    }

    fun saveToBase(context: Context) {
        val db = DatabaseHelper(context).writableDatabase
        val values = ContentValues()
        values.put("ind", this.index)
        values.put("ordid", this.order)
        values.put("chname", this.name)
        values.put("tip", this.tip)
        values.put("text", this.text)
        values.put("date", this.date)
        values.put("status", this.status)
        values.put("pay", this.pay)
        values.put("deliv", this.delivery)
        if (this.print) {
            values.put("prn", 1)
        } else {
            values.put("prn", 0)
        }

        // The pair of order id and index picks the row to replace; only the first match is
        // updated, by its _id in column 0, so further rows with the same pair stay unchanged.
        val cursor = db.rawQuery("select * from chut where ordid =? and ind =? ", arrayOf(this.order, this.index.toString() + ""))
        //выборка первой заявки в базе, индекс этой заявки для создания значения update
        if (cursor.moveToFirst()) {
            db.update("chut", values, "_id = ?", arrayOf(cursor.getInt(0).toString() + ""))
        } else {
            db.insert("chut", null, values)
        }
        cursor.close()
        db.close()

        // Only entries with a status above 0 and tip 0 reach the order; for example status 7 with
        // tip 0 sets state 7 and, being above 5, also sets dend to this entry's date, while status
        // 3 leaves dend untouched.
        if (this.status > 0 && this.tip == 0) {
            val ord = Order().getFromBase(this.order, context)
            // A loaded order with an empty date is skipped, so no order row is written then.
            if (ord.date.length > 0) {
                ord.state = this.status
                ord.deliver = this.delivery
                ord.pay = this.pay
                if (this.status > 5) {
                    ord.dend = this.date
                }
                ord.saveToBase(context)
            }

        }
    }

    companion object {

        @JvmStatic
        fun getFromBaseByDate(date: String, context: Context): ArrayList<Chut> {
            val db = DatabaseHelper(context).readableDatabase
            val list = ArrayList<Chut>()
            // Returns only rows with ind 1 whose date is greater than the argument, which is bound
            // as a string.
            val cursor = db.rawQuery("select * from chut where date> ? and ind = ?",
                    arrayOf(date, "1"))
            if (cursor.moveToFirst()) {
                do {
                    val chut = Chut()
                    // Columns are read by position: 0 is _id, and 1 to 10 are taken as ind, ordid,
                    // chname, tip, text, date, status, pay, deliv and prn, so the table must keep
                    // that column order.
                    chut.index = cursor.getInt(1)
                    chut.order = cursor.getString(2)
                    chut.name = cursor.getString(3)
                    chut.tip = cursor.getInt(4)
                    chut.text = cursor.getString(5)
                    chut.date = cursor.getString(6)
                    chut.status = cursor.getInt(7)
                    chut.pay = cursor.getInt(8)
                    chut.delivery = cursor.getInt(9)
                    // Any prn value other than 1 maps to false.
                    if (cursor.getInt(10) == 1) {
                        chut.print = true
                    } else {
                        chut.print = false
                    }

                    list.add(chut)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return list
        }

        @JvmStatic
        fun getFromBaseByOrder(ordnum: String, context: Context): ArrayList<Chut> {
            val db = DatabaseHelper(context).readableDatabase
            val list = ArrayList<Chut>()
            // Unlike the date query, this returns every entry of the order whatever its ind.
            val cursor = db.rawQuery("select * from chut where ordid= ?",
                    arrayOf(ordnum))
            if (cursor.moveToFirst()) {
                do {
                    val chut = Chut()
                    chut.index = cursor.getInt(1)
                    chut.order = cursor.getString(2)
                    chut.name = cursor.getString(3)
                    chut.tip = cursor.getInt(4)
                    chut.text = cursor.getString(5)
                    chut.date = cursor.getString(6)
                    chut.status = cursor.getInt(7)
                    chut.pay = cursor.getInt(8)
                    chut.delivery = cursor.getInt(9)
                    if (cursor.getInt(10) == 1) {
                        chut.print = true
                    } else {
                        chut.print = false
                    }

                    list.add(chut)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return list
        }

        @JvmStatic
        fun getFromBaseForPrint(ordnum: String, context: Context): ArrayList<Chut> {
            val db = DatabaseHelper(context).readableDatabase
            val list = ArrayList<Chut>()
            // Only rows with prn 1 match, so every returned entry has print set to true.
            val cursor = db.rawQuery("select * from chut where ordid =? and prn =? ", arrayOf(ordnum, "1"))
            if (cursor.moveToFirst()) {
                do {
                    val chut = Chut()
                    chut.index = cursor.getInt(1)
                    chut.order = cursor.getString(2)
                    chut.name = cursor.getString(3)
                    chut.tip = cursor.getInt(4)
                    chut.text = cursor.getString(5)
                    chut.date = cursor.getString(6)
                    chut.status = cursor.getInt(7)
                    chut.pay = cursor.getInt(8)
                    chut.delivery = cursor.getInt(9)
                    if (cursor.getInt(10) == 1) {
                        chut.print = true
                    } else {
                        chut.print = false
                    }

                    list.add(chut)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return list
        }

        @JvmStatic
        fun clearBaseByOrder(order: String, context: Context) {
            val db = DatabaseHelper(context).writableDatabase
            val cursor = db.rawQuery("select * from chut where ordid= ?", arrayOf(order))
            if (cursor.moveToFirst()) {
                do {
                    // Deletes each matching row by its _id while the cursor is still open over the
                    // same result; an order with no rows leaves the table unchanged.
                    db.delete("chut", "_id=? ", arrayOf(cursor.getInt(0).toString() + ""))
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
        }

        /**
         * For each given entry, lowers ind from 1 to 0 on the first stored row of the same order
         * that still has ind 1; the given entry's own index is not used. If the list holds the
         * same order twice, the second pass finds the next row of that order with ind 1, if any.
         */
        fun updateIndex(chuts: ArrayList<Chut>, context: Context) {
            val db = DatabaseHelper(context).writableDatabase
            // One ContentValues is shared by all updates because it only ever sets ind to 0.
            val values = ContentValues()
            values.put("ind", "0")
            for (chut in chuts) {

                val cursor = db.rawQuery("select * from chut where ordid =? and ind =? ", arrayOf(chut.order, "1"))
                //выборка первой заявки в базе, индекс этой заявки для создания значения update
                if (cursor.moveToFirst()) {
                    db.update("chut", values, "_id = ?", arrayOf(cursor.getInt(0).toString() + ""))
                }
                cursor.close()

            }

            db.close()
        }
    }
}
