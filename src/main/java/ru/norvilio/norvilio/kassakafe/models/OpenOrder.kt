/*
 * Loads orders from the local SQLite orders table into OpenOrder objects, with one static query
 * method for each selection: orders with state below 6, closed paid ones, and filters by inet,
 * deliverer, table or shift. Every method takes the same path: it opens a readable database
 * through DatabaseHelper, runs one select on orders, maps each row by fixed column index, and runs
 * a second select on klient for that row's client id. It then closes both cursors and the database
 * before returning the list. The column indices assume the column order of the orders table, so a
 * schema change must be matched in all six copies of the mapping.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

/**
 * One row of orders, reduced to the fields the callers use; any field a query method does not set
 * keeps its default of an empty string or zero.
 */
class OpenOrder {
    var orderId: String = ""
    var stol: Int = 0
    var inet: Int = 0
    var deliverer: Int = 0
    var status: Int = 0
    var summa: Int = 0
    var dateOpen: String = ""
    var dateDead: String = ""
    /**
     * Client label built from columns 1 and 2 of the matching klient row, or empty when the
     * order's client id is not above 0 or no klient row matches.
     */
    var klient: String = ""

    companion object {

        /**
         * Returns every order with state below 6, sorted by state ascending; among rows with equal
         * state the order is whatever SQLite returns. An empty table gives an empty list.
         */
        @JvmStatic
        fun getFromBase(context: Context?): ArrayList<OpenOrder> {

            // Each call opens its own database handle and closes it before returning.
            val helper = DatabaseHelper(context)
            val openOrders = ArrayList<OpenOrder>()

            val db = helper.readableDatabase
            val cursor = db.rawQuery("select * from orders where state < 6 order by state asc", null)

            // moveToFirst is false on an empty result, which skips the do-while; without this
            // check the first getString would run on a cursor positioned before any row.
            if (cursor.moveToFirst()) {
                do {
                    val openOrder = OpenOrder()
                    // Fields are read by position in orders: 1 the id, 6 and 7 the two dates, 10
                    // the state, 2 inet, 12 the table, 20 the deliverer and 9 the sum.
                    openOrder.orderId = cursor.getString(1)
                    openOrder.dateOpen = cursor.getString(6)
                    openOrder.dateDead = cursor.getString(7)
                    openOrder.status = cursor.getInt(10)
                    openOrder.inet = cursor.getInt(2)
                    openOrder.stol = cursor.getInt(12)
                    openOrder.deliverer = cursor.getInt(20)
                    openOrder.summa = cursor.getInt(9)
                    // Column 4 holds the client id, bound as its decimal string; this nested query
                    // runs while the outer cursor stays open on the same database.
                    val cursorKl = db.rawQuery("select * from klient where kid =?", arrayOf(cursor.getInt(4).toString()))
                    if (cursorKl.moveToFirst()) {
                        // The label is set only when the id is above 0, so an order with id 0 gets
                        // no label even if a klient row with kid 0 exists. Example: id 17 matching
                        // a row whose columns 1 and 2 are A and B gives "A/B".
                        if (cursor.getInt(4) > 0)
                            openOrder.klient = "${cursorKl.getString(1)}/${cursorKl.getString(2)}"
                    }
                    // The inner cursor is closed on every pass, whether it matched or not, so
                    // cursors do not pile up across orders.
                    cursorKl.close()
                    openOrders.add(openOrder)
                } while (cursor.moveToNext())
            }

            // The database is closed only after the loop, because the nested klient queries need
            // the connection open throughout.
            cursor.close()
            db.close()
            return openOrders
        }

        /**
         * Returns closed orders (state 6) whose pay equals exactly 1, with no ORDER BY. Unlike the
         * other readers it does not read column 12, so stol stays 0 in every returned object.
         */
        @JvmStatic
        fun getFromBaseNonFiscal(context: Context?): ArrayList<OpenOrder> {

            val helper = DatabaseHelper(context)
            val openOrders = ArrayList<OpenOrder>()

            val db = helper.readableDatabase
            val cursor = db.rawQuery("select * from orders where state = 6 and pay = 1", null)

            if (cursor.moveToFirst()) {
                do {
                    val openOrder = OpenOrder()
                    openOrder.orderId = cursor.getString(1)
                    openOrder.dateOpen = cursor.getString(6)
                    openOrder.dateDead = cursor.getString(7)
                    openOrder.status = cursor.getInt(10)
                    openOrder.inet = cursor.getInt(2)
                    openOrder.deliverer = cursor.getInt(20)
                    openOrder.summa = cursor.getInt(9)
                    val cursorKl = db.rawQuery("select * from klient where kid =?", arrayOf(cursor.getInt(4).toString()))
                    if (cursorKl.moveToFirst()) {
                        if (cursor.getInt(4) > 0)
                            openOrder.klient = "${cursorKl.getString(1)}/${cursorKl.getString(2)}"
                    }
                    cursorKl.close()
                    openOrders.add(openOrder)
                } while (cursor.moveToNext())
            }

            cursor.close()
            db.close()
            return openOrders
        }

        /**
         * Uses the same mapping as getFromBase, narrowed to orders whose inet column equals the
         * given value, which is bound as its decimal string.
         */
        @JvmStatic
        fun getFromBaseOrder(inet: Int, context: Context?): ArrayList<OpenOrder> {

            val helper = DatabaseHelper(context)
            val openOrders = ArrayList<OpenOrder>()

            val db = helper.readableDatabase
            val cursor = db.rawQuery("select * from orders where state < 6 and inet = ? order by state asc", arrayOf(inet.toString()))

            if (cursor.moveToFirst()) {
                do {
                    val openOrder = OpenOrder()
                    openOrder.orderId = cursor.getString(1)
                    openOrder.dateOpen = cursor.getString(6)
                    openOrder.dateDead = cursor.getString(7)
                    openOrder.status = cursor.getInt(10)
                    openOrder.inet = cursor.getInt(2)
                    openOrder.stol = cursor.getInt(12)
                    openOrder.deliverer = cursor.getInt(20)
                    openOrder.summa = cursor.getInt(9)
                    val cursorKl = db.rawQuery("select * from klient where kid =?", arrayOf(cursor.getInt(4).toString()))
                    if (cursorKl.moveToFirst()) {
                        if (cursor.getInt(4) > 0)
                            openOrder.klient = "${cursorKl.getString(1)}/${cursorKl.getString(2)}"
                    }
                    cursorKl.close()
                    openOrders.add(openOrder)
                } while (cursor.moveToNext())
            }

            cursor.close()
            db.close()
            return openOrders
        }

        /**
         * Returns orders with state below 6 whose deliv equals 1 and whose derer equals the given
         * deliverer string. All three parameters are bound as strings, including the constants 1
         * and 6.
         */
        @JvmStatic
        fun getFromBaseDeliver(deliver: String, context: Context?): ArrayList<OpenOrder> {

            val helper = DatabaseHelper(context)
            val openOrders = ArrayList<OpenOrder>()

            val db = helper.readableDatabase
            val cursor = db.rawQuery("select * from orders where deliv = ? and derer = ? and state < ? ", arrayOf("1", deliver, "6"))

            if (cursor.moveToFirst()) {
                do {
                    val openOrder = OpenOrder()
                    openOrder.orderId = cursor.getString(1)
                    openOrder.dateOpen = cursor.getString(6)
                    openOrder.dateDead = cursor.getString(7)
                    openOrder.status = cursor.getInt(10)
                    openOrder.inet = cursor.getInt(2)
                    openOrder.stol = cursor.getInt(12)
                    openOrder.deliverer = cursor.getInt(20)
                    openOrder.summa = cursor.getInt(9)
                    val cursorKl = db.rawQuery("select * from klient where kid =?", arrayOf(cursor.getInt(4).toString()))
                    if (cursorKl.moveToFirst()) {
                        if (cursor.getInt(4) > 0)
                            openOrder.klient = "${cursorKl.getString(1)}/${cursorKl.getString(2)}"
                    }
                    cursorKl.close()
                    openOrders.add(openOrder)
                } while (cursor.moveToNext())
            }

            cursor.close()
            db.close()
            return openOrders
        }

        /**
         * Returns orders with state below 6 for one table, matching the stol column against the
         * given string, for example "3" for table 3.
         */
        @JvmStatic
        fun getFromBaseTable(table: String, context: Context?): ArrayList<OpenOrder> {

            val helper = DatabaseHelper(context)
            val openOrders = ArrayList<OpenOrder>()

            val db = helper.readableDatabase
            val cursor = db.rawQuery("select * from orders where state < ? and stol = ? ", arrayOf("6", table))

            if (cursor.moveToFirst()) {
                do {
                    val openOrder = OpenOrder()
                    openOrder.orderId = cursor.getString(1)
                    openOrder.dateOpen = cursor.getString(6)
                    openOrder.dateDead = cursor.getString(7)
                    openOrder.status = cursor.getInt(10)
                    openOrder.inet = cursor.getInt(2)
                    openOrder.stol = cursor.getInt(12)
                    openOrder.deliverer = cursor.getInt(20)
                    openOrder.summa = cursor.getInt(9)
                    val cursorKl = db.rawQuery("select * from klient where kid =?", arrayOf(cursor.getInt(4).toString()))
                    if (cursorKl.moveToFirst()) {
                        if (cursor.getInt(4) > 0)
                            openOrder.klient = "${cursorKl.getString(1)}/${cursorKl.getString(2)}"
                    }
                    cursorKl.close()
                    openOrders.add(openOrder)
                } while (cursor.moveToNext())
            }

            cursor.close()
            db.close()
            return openOrders
        }

        /**
         * Returns closed (state 6) orders of shift ind whose pay is above 0, highest _id first. It
         * therefore also includes pay values other than 1, which getFromBaseNonFiscal leaves out.
         */
        @JvmStatic
        fun getGoodBySmena(ind: Int, context: Context?): ArrayList<OpenOrder> {

            val helper = DatabaseHelper(context)
            val openOrders = ArrayList<OpenOrder>()

            val db = helper.readableDatabase
            val cursor = db.rawQuery("select * from orders where sid = ? AND state = ? AND pay > ? order by _id desc", arrayOf(ind.toString(), "6", "0"))

            if (cursor.moveToFirst()) {
                do {
                    val openOrder = OpenOrder()
                    openOrder.orderId = cursor.getString(1)
                    openOrder.dateOpen = cursor.getString(6)
                    openOrder.dateDead = cursor.getString(7)
                    openOrder.status = cursor.getInt(10)
                    openOrder.inet = cursor.getInt(2)
                    openOrder.stol = cursor.getInt(12)
                    openOrder.deliverer = cursor.getInt(20)
                    openOrder.summa = cursor.getInt(9)
                    val cursorKl = db.rawQuery("select * from klient where kid =?", arrayOf(cursor.getInt(4).toString()))
                    if (cursorKl.moveToFirst()) {
                        if (cursor.getInt(4) > 0)
                            openOrder.klient = "${cursorKl.getString(1)}/${cursorKl.getString(2)}"
                    }
                    cursorKl.close()
                    openOrders.add(openOrder)
                } while (cursor.moveToNext())
            }

            cursor.close()
            db.close()
            return openOrders
        }
    }
}
