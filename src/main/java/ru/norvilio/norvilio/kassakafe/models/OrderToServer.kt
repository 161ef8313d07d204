/*
 * Loads orders from the local "orders" table into objects whose fields carry Gson @SerializedName
 * and @Expose annotations, so each property is written under the key shown. getFromBase fills the
 * current instance from one row matched by shift and order number. The two companion functions
 * build lists, by shift or by end date, from two queries each: orders with inet 0 and state above
 * 4, then orders with inet 1 and state above 0. All three read columns by fixed position 1 to 22
 * and skip column 0, so they depend on the table's column order. Each call opens its own
 * DatabaseHelper and closes the database before returning.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

/**
 * Every property starts as an empty string or zero, and an instance that no row fills keeps those
 * values.
 */
class OrderToServer {
    @SerializedName("order")
    @Expose
    var order = ""

    @SerializedName("inet")
    @Expose
    var inet = 0

    @SerializedName("smena")
    @Expose
    var smena = 0

    @SerializedName("klient")
    @Expose
    var klient = 0

    @SerializedName("skidka")
    @Expose
    var skidka = 0

    @SerializedName("date")
    @Expose
    var date = ""

    @SerializedName("dead")
    @Expose
    var dead = ""

    @SerializedName("dend")
    @Expose
    var dend = ""

    @SerializedName("summa")
    @Expose
    var summa = 0

    @SerializedName("state")
    @Expose
    var state = 0

    @SerializedName("time")
    @Expose
    var time = 0

    @SerializedName("table")
    @Expose
    var table = 0

    @SerializedName("gosti")
    @Expose
    var gosti = 0

    @SerializedName("waiter")
    @Expose
    var waiter = 0

    @SerializedName("pay")
    @Expose
    var pay = 0

    @SerializedName("deliver")
    @Expose
    var deliver = 0

    @SerializedName("sumDelivery")
    @Expose
    var sumDelivery = 0

    @SerializedName("sumService")
    @Expose
    var sumService = 0

    @SerializedName("sumTimer")
    @Expose
    var sumTimer = 0

    @SerializedName("deliverer")
    @Expose
    var deliverer = 0

    @SerializedName("sumSkidka")
    @Expose
    var sumSkidka = 0

    @SerializedName("nalog")
    @Expose
    var nalog = 0

    /**
     * Fills this object in place and returns it, so a call can be chained on a new instance. If no
     * row matches, no field is assigned and the object keeps its earlier values. If several rows
     * match, only the first is read.
     */
    fun getFromBase(smena: Int, numDoc: String, context: Context): OrderToServer {
        val dbq = DatabaseHelper(context)
        val db = dbq.readableDatabase
        // rawQuery takes its bind arguments as strings, so the shift number is turned into text: a
        // shift of 7 is sent as "7".
        val c = db.rawQuery(
            "select * from orders where " +
                    "sid = ?" +
                    " and " +
                    "ordnum = ?",
            arrayOf("" + smena, numDoc)
        )

        // moveToFirst returns false on an empty result, so the whole block of assignments is
        // skipped.
        if (c.moveToFirst()) {
            // Positions here must match the column order of orders: index 1 is read as the order
            // string and 22 as nalog. Column 0 is never read.
            order = c.getString(1)
            inet = c.getInt(2)
            // The smena parameter hides the property, so this. is needed to assign the value from
            // the row and not the argument.
            this.smena = c.getInt(3)
            klient = c.getInt(4)
            skidka = c.getInt(5)
            date = c.getString(6)
            dead = c.getString(7)
            dend = c.getString(8)
            summa = c.getInt(9)
            state = c.getInt(10)
            time = c.getInt(11)
            table = c.getInt(12)
            gosti = c.getInt(13)
            waiter = c.getInt(14)
            pay = c.getInt(15)
            deliver = c.getInt(16)
            sumDelivery = c.getInt(17)
            sumService = c.getInt(18)
            sumTimer = c.getInt(19)
            deliverer = c.getInt(20)
            sumSkidka = c.getInt(21)
            nalog = c.getInt(22)
        }
        // The cursor is closed before the database it reads from.
        c.close()
        db.close()
        return this
    }

    companion object {
        @JvmStatic
        fun getFromBaseBySmena(smena: Int, context: Context?): ArrayList<OrderToServer> {
            val result: ArrayList<OrderToServer> = ArrayList()
            val dbq = DatabaseHelper(context)
            val db = dbq.readableDatabase

            // c is a var because the same name is reused for the second query.
            var c = db.rawQuery(
                "select * from orders where " +
                        "sid = ?" +
                        " and " +
                        "state > ?" +
                        " and " +
                        "inet = ?",
                arrayOf("" + smena, "4", "0")
            )

            // The do/while reads the row that moveToFirst selected before it advances, and it
            // stops when moveToNext returns false.
            if (c.moveToFirst()) {
                do {
                    // A new object is made for each row, so the list entries share no state.
                    val order = OrderToServer()
                    order.order = c.getString(1)
                    order.inet = c.getInt(2)
                    order.smena = c.getInt(3)
                    order.klient = c.getInt(4)
                    order.skidka = c.getInt(5)
                    order.date = c.getString(6)
                    order.dead = c.getString(7)
                    order.dend = c.getString(8)
                    order.summa = c.getInt(9)
                    order.state = c.getInt(10)
                    order.time = c.getInt(11)
                    order.table = c.getInt(12)
                    order.gosti = c.getInt(13)
                    order.waiter = c.getInt(14)
                    order.pay = c.getInt(15)
                    order.deliver = c.getInt(16)
                    order.sumDelivery = c.getInt(17)
                    order.sumService = c.getInt(18)
                    order.sumTimer = c.getInt(19)
                    order.deliverer = c.getInt(20)
                    order.sumSkidka = c.getInt(21)
                    order.nalog = c.getInt(22)
                    result.add(order)
                } while (c.moveToNext())
            }
            // The first cursor is closed before c is pointed at the second query's cursor.
            c.close()

            // Rows with inet 1 pass at a lower threshold: any state above 0, so states 1 to 4 are
            // included here but not in the first query.
            c = db.rawQuery(
                "select * from orders where " +
                        "sid = ?" +
                        " and " +
                        "state > ?" +
                        " and " +
                        "inet = ?",
                arrayOf("" + smena, "0", "1")
            )

            if (c.moveToFirst()) {
                do {
                    val order = OrderToServer()
                    order.order = c.getString(1)
                    order.inet = c.getInt(2)
                    order.smena = c.getInt(3)
                    order.klient = c.getInt(4)
                    order.skidka = c.getInt(5)
                    order.date = c.getString(6)
                    order.dead = c.getString(7)
                    order.dend = c.getString(8)
                    order.summa = c.getInt(9)
                    order.state = c.getInt(10)
                    order.time = c.getInt(11)
                    order.table = c.getInt(12)
                    order.gosti = c.getInt(13)
                    order.waiter = c.getInt(14)
                    order.pay = c.getInt(15)
                    order.deliver = c.getInt(16)
                    order.sumDelivery = c.getInt(17)
                    order.sumService = c.getInt(18)
                    order.sumTimer = c.getInt(19)
                    order.deliverer = c.getInt(20)
                    order.sumSkidka = c.getInt(21)
                    order.nalog = c.getInt(22)
                    result.add(order)
                } while (c.moveToNext())
            }
            c.close()
            // The database stays open across both queries and is closed only after the second
            // cursor.
            db.close()
            return result
        }

        /**
         * Works like getFromBaseBySmena but filters on dend instead of sid, so the result can
         * cover rows from several shifts. The date argument is bound as text and compared with
         * dend using >, so a row whose dend equals date is left out.
         */
        @JvmStatic
        fun getFromBaseByDate(date: String, context: Context?): ArrayList<OrderToServer> {
            val result: ArrayList<OrderToServer> = ArrayList()
            val dbq = DatabaseHelper(context)
            val db = dbq.readableDatabase

            // With date "d", the first query's arguments are dend > "d", state > "4", inet = "0".
            var c = db.rawQuery(
                "select * from orders where " +
                        "dend > ?" +
                        " and " +
                        "state > ?" +
                        " and " +
                        "inet = ?",
                arrayOf(date, "4", "0")
            )

            // Row mapping is the same as in the other functions, so a change to the column order
            // must be made in all four loops.
            if (c.moveToFirst()) {
                do {
                    val order = OrderToServer()
                    order.order = c.getString(1)
                    order.inet = c.getInt(2)
                    order.smena = c.getInt(3)
                    order.klient = c.getInt(4)
                    order.skidka = c.getInt(5)
                    order.date = c.getString(6)
                    order.dead = c.getString(7)
                    order.dend = c.getString(8)
                    order.summa = c.getInt(9)
                    order.state = c.getInt(10)
                    order.time = c.getInt(11)
                    order.table = c.getInt(12)
                    order.gosti = c.getInt(13)
                    order.waiter = c.getInt(14)
                    order.pay = c.getInt(15)
                    order.deliver = c.getInt(16)
                    order.sumDelivery = c.getInt(17)
                    order.sumService = c.getInt(18)
                    order.sumTimer = c.getInt(19)
                    order.deliverer = c.getInt(20)
                    order.sumSkidka = c.getInt(21)
                    order.nalog = c.getInt(22)
                    result.add(order)
                } while (c.moveToNext())
            }
            // Closed before c is reassigned, so the first cursor is not left open.
            c.close()

            // The second pass takes inet 1 rows with any state above 0 and appends them after the
            // inet 0 rows.
            c = db.rawQuery(
                "select * from orders where " +
                        "dend > ?" +
                        " and " +
                        "state > ?" +
                        " and " +
                        "inet = ?",
                arrayOf(date, "0", "1")
            )

            if (c.moveToFirst()) {
                do {
                    val order = OrderToServer()
                    order.order = c.getString(1)
                    order.inet = c.getInt(2)
                    order.smena = c.getInt(3)
                    order.klient = c.getInt(4)
                    order.skidka = c.getInt(5)
                    order.date = c.getString(6)
                    order.dead = c.getString(7)
                    order.dend = c.getString(8)
                    order.summa = c.getInt(9)
                    order.state = c.getInt(10)
                    order.time = c.getInt(11)
                    order.table = c.getInt(12)
                    order.gosti = c.getInt(13)
                    order.waiter = c.getInt(14)
                    order.pay = c.getInt(15)
                    order.deliver = c.getInt(16)
                    order.sumDelivery = c.getInt(17)
                    order.sumService = c.getInt(18)
                    order.sumTimer = c.getInt(19)
                    order.deliverer = c.getInt(20)
                    order.sumSkidka = c.getInt(21)
                    order.nalog = c.getInt(22)
                    result.add(order)
                } while (c.moveToNext())
            }
            c.close()
            // The database is closed last, after both cursors are done with.
            db.close()
            return result
        }
    }
}
