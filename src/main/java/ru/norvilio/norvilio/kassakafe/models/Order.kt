/*
 * Order holds one cafe order: its header values, its line items in products (Basket objects) and
 * its chut entries (Chut objects), with Gson annotations on the fields that are serialized.
 * saveToBase writes it to the SQLite tables orders and basket through DatabaseHelper, running
 * calcDiscont first. getFromBase loads it back by order number, re-derives state from item
 * statuses with checkOrderStatus, and saves again if state moved. setStatusOrder pushes item
 * statuses forward, raises state and saves. The companion functions read or delete orders rows
 * filtered by the sid column.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kotlin.math.roundToLong

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

class Order {
    /**
     * Set to true by getFromBase when re-derivation changes state, and reset to false at the start
     * of getFromBase; while true, saveToBase stamps dend with the current time.
     */
    var changed = false

    @SerializedName("order")
    @Expose
    var order = ""

    @SerializedName("inet")
    @Expose
    var inet = 0

    /**
     * The getter recomputes on every read and overwrites the backing field, so assigned values are
     * lost. The result is true only while state is below 3 and some item has status 0 with a
     * positive timeCook.
     */
    var needCook = false
    get() {
        field = false
        if (state < 3) for (basket in products) {
            if (basket.status == 0 && basket.timeCook > 0) field = true
        }
        return field
    }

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
    var gosti = 1

    @SerializedName("waiter")
    @Expose
    var waiter: Int = 0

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

    @SerializedName("products")
    @Expose
    var products = arrayListOf<Basket>()

    /**
     * chut and nalog carry no Gson annotations, unlike the fields above; getFromBase fills both
     * from the database.
     */
    var chut = arrayListOf<Chut>()
    var nalog = ""



    /**
     * Does nothing unless order has at least two characters. It upserts the order row by ordnum,
     * then replaces every basket row for this order with the current products, so the stored items
     * always mirror the in-memory list after a save.
     */
    fun saveToBase(context: Context?) {
        if (order.length > 1) {
            if(products.size > 0){
                // Per-item discont values are refreshed from sumSkidka before they are written
                // below.
                calcDiscont()
            }
            // dend is refreshed only when the caller has set changed; the flag is not reset
            // here.
            if (changed) {
                dend = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
            }
            // A new helper and connection are opened on each call, and the connection is closed at
            // the end of the method.
            val dbHelper = DatabaseHelper(context)
            val database = dbHelper.writableDatabase
            val contentValues = ContentValues()
            contentValues.put("ordnum", order)
            contentValues.put("inet", inet)
            contentValues.put("sid", smena)
            contentValues.put("buyer", klient)
            contentValues.put("skidka", skidka)
            contentValues.put("date", date)
            contentValues.put("dead", dead)
            contentValues.put("dend", dend)
            contentValues.put("summa", summa)
            contentValues.put("state", state)
            contentValues.put("time", time)
            contentValues.put("stol", table)
            contentValues.put("gosti", gosti)
            contentValues.put("waiter", waiter)
            contentValues.put("pay", pay)
            contentValues.put("deliv", deliver)
            contentValues.put("sumdel", sumDelivery)
            contentValues.put("sumserv", sumService)
            contentValues.put("sumtimer", sumTimer)
            contentValues.put("derer", deliverer)
            contentValues.put("sumskid", sumSkidka)
            contentValues.put("nalog", nalog)

            // Every existing row with this ordnum is updated by its _id (column 0); a single new
            // row is inserted only when none exists.
            val c = database.rawQuery("select * from orders where ordnum = ? ", arrayOf(order))
            if (c.moveToFirst()) {
                do {
                    database.update("orders", contentValues, "_id = " + c.getInt(0), null)
                } while (c.moveToNext())
            } else database.insert("orders", null, contentValues)
            c.close()

            // Old item rows are deleted by _id before reinsertion, so items removed from products
            // do not linger in the table.
            val cb = database.rawQuery("select * from basket where ordid = ? ", arrayOf(order))
            if (cb.moveToFirst()) {
                do {
                    database.delete("basket", "_id = " + cb.getInt(0), null)
                } while (cb.moveToNext())
            }
            cb.close()

            if (products.size > 0) {
                val quantity = products.size
                repeat(quantity) {
                    val basket = products[it]
                    // The same ContentValues is reused, and clearing it keeps the order columns
                    // out of each item row.
                    contentValues.clear()
                    contentValues.put("pid", basket.pid)
                    contentValues.put("pname", basket.name)
                    contentValues.put("opt", basket.option)
                    contentValues.put("optid", basket.optionId)
                    contentValues.put("port", basket.portion)
                    contentValues.put("unit", basket.unit)
                    contentValues.put("price", basket.price)
                    contentValues.put("col", basket.amount)
                    contentValues.put("time", basket.timeCook)
                    // Each row's ordid comes from the item's own ordid, and getFromBase only finds
                    // items whose ordid equals the order number.
                    contentValues.put("ordid", basket.ordid)
                    contentValues.put("sklad", basket.sklad)
                    contentValues.put("nds", basket.nds)
                    contentValues.put("prasch", basket.prasch)
                    contentValues.put("srasch", basket.srasch)
                    contentValues.put("gtin", basket.gtin)
                    contentValues.put("serial", basket.serial)
                    contentValues.put("bind", basket.bindex)
                    contentValues.put("blind", basket.blindex)
                    // The waiter column takes the order's waiter as a string, not the item's own
                    // waiter field.
                    contentValues.put("waiter", waiter.toString())
                    contentValues.put("status", basket.status)
                    contentValues.put("making", basket.make)
                    contentValues.put("summa", basket.summa)
                    contentValues.put("discont", basket.discont)
                    contentValues.put("mark", basket.mark)
                    contentValues.put("reqid", basket.reqId)
                    contentValues.put("reqtime", basket.reqTime)
                    // ves is stored as 1 or 0; getFromBase turns 1 back into true and any other
                    // value into false.
                    if(basket.ves) contentValues.put("ves",1) else contentValues.put("ves",0)
                    database.insert("basket", null, contentValues)

                }
            }
            database.close()
        }
    }

    /**
     * Fills this instance in place and returns it. Columns are read by position, and column 0 is
     * the _id. If several order rows match, the last one's values win; if none match, the header
     * fields keep their previous values. products and chut are always replaced, with empty lists
     * when no rows match.
     */
    fun getFromBase(order_id: String, context: Context?): Order {
        this.changed = false
        val dbHelper = DatabaseHelper(context)
        val database = dbHelper.readableDatabase
        var c = database.rawQuery("select * from orders where ordnum = ? ", arrayOf(order_id))
        if (c.moveToFirst()) {
            do {
                order = c.getString(1)
                inet = c.getInt(2)
                smena = c.getInt(3)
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
                nalog = c.getString(22)
            } while (c.moveToNext())
        }
        c.close()
        val basket = arrayListOf<Basket>()
        c = database.rawQuery("select * from basket where ordid = ? ", arrayOf(order_id))
        if (c.moveToFirst()) {
            do {
                val bas = Basket()
                bas.pid = c.getInt(1)
                bas.name = c.getString(2)
                bas.optionId = c.getInt(3)
                bas.option = c.getString(4)
                bas.portion = c.getInt(5)
                bas.unit = c.getString(6)
                bas.price = c.getInt(7)
                bas.amount = c.getInt(8)
                bas.timeCook = c.getInt(9)
                bas.ordid = c.getString(10)
                bas.sklad = c.getInt(11)
                bas.nds = c.getInt(12)
                bas.prasch = c.getInt(13)
                bas.srasch = c.getInt(14)
                bas.gtin = c.getString(15)
                bas.serial = c.getString(16)
                bas.bindex = c.getInt(17)
                bas.blindex = c.getInt(18)
                bas.waiter = c.getString(19)
                bas.status = c.getInt(20)
                bas.make = c.getString(21)
                bas.summa = c.getLong(22)
                bas.discont = c.getInt(23)
                bas.ves = if(c.getInt(24) == 1) true else false
                bas.mark = c.getString(25)
                bas.reqId = c.getString(26)
                bas.reqTime = c.getString(27)
                basket.add(bas)
            } while (c.moveToNext())
        }
        products = basket
        c.close()

        chut = arrayListOf()
        c = database.rawQuery("select * from chut where ordid = ? ", arrayOf(order_id))
        if (c.moveToFirst()) {
            do {
                val chu = Chut()
                chu.index = c.getInt(1)
                chu.order = c.getString(2)
                chu.name = c.getString(3)
                chu.tip = c.getInt(4)
                chu.text = c.getString(5)
                chu.date = c.getString(6)
                chu.status = c.getInt(7)
                chu.pay = c.getInt(8)
                chu.delivery = c.getInt(9)
                if (c.getInt(10) > 0) chu.print = true else chu.print = false
                chut.add(chu)
            } while (c.moveToNext())
        }
        c.close()
        database.close()
        // The local copy keeps the state as loaded. When checkOrderStatus changes it, changed is
        // set so that the follow-up save refreshes dend and persists the new state.
        var state = state
        checkOrderStatus()
        if (state != this.state) {
            this.changed = true
            // saveToBase opens its own connection, because the one used above is already closed.
            saveToBase(context)
        }

        return this
    }

    /**
     * For every orders row with this ordnum, the item and chut rows are cleared through
     * Basket.clearBaseByOrder and Chut.clearBaseByOrder before the order row itself is deleted.
     */
    fun deleteFromBase(context: Context) {
        val dbHelper = DatabaseHelper(context)
        val database = dbHelper.writableDatabase
        val c = database.rawQuery("select * from orders where ordnum = ? ", arrayOf(order))
        if (c.moveToFirst()) {
            do {
                Basket.clearBaseByOrder(order, context)
                Chut.clearBaseByOrder(order, context)
                database.delete("orders", " _id = ?", arrayOf(c.getInt(0).toString()))
            } while (c.moveToNext())
        }
        c.close()
        database.close()
    }

    /**
     * stoCook ends true when every item has status 2 or more, and stoReady when every item has
     * status 4 or more; both stay true for an empty products list. Example: statuses [4,4], pay 1,
     * deliver 0, state 3 gives 6; the same with pay 0 gives 5. Statuses [2,3] with state 3 give 4.
     * States 7 and above never change, and unpaid orders in state 1 or 2 stay put even when all
     * items are ready.
     */
    fun checkOrderStatus() {
        var stoCook = true
        var stoReady = true
        for (basket in products) {
            if (basket.status < 2) stoCook = false
            if (basket.status < 4) stoReady = false
        }
        if (stoReady && state < 7) {
            if (pay > 0 && (deliver == 0 || deliver == 3)) {
                state = 6
            } else {
                // This branch can lower state from 6 to 5 when the order is unpaid or deliver is
                // not 0 or 3.
                if (state > 2) state = 5
            }
        } else if (stoCook && state < 7 && state > 2) {
            state = 4
        }
    }

    /**
     * Raises item statuses to a floor chosen by status. For 3 and 4, only items with a positive
     * timeCook are raised; for 5, 6 and 7, all items are. Any other status changes no items. state
     * is only ever raised, and the order is saved in every case.
     */
    fun setStatusOrder(status: Int, context: Context?) {
        when (status) {
            3 -> {
                for (basket in products) {
                    if (basket.status < 1 && basket.timeCook > 0) basket.status = 1
                }
            }
            4 -> {
                for (basket in products) {
                    if (basket.status < 2 && basket.timeCook > 0) basket.status = 2
                }
            }
            5 -> {
                for (basket in products) if (basket.status < 4) basket.status = 4
            }
            6 -> {
                // Only status 6 stamps dend directly; the other statuses rely on changed during
                // the save.
                dend = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                for (basket in products) if (basket.status < 4) basket.status = 4
            }
            7 -> {
                for (basket in products) if (basket.status < 5) basket.status = 5
            }
        }
        if (state < status) state = status
        saveToBase(context)
    }

    /**
     * Adds up the items' summa values as a Long, so large totals do not overflow Int.
     */
    fun getFullSumma(): Long {
        var summ: Long = 0
        for (basket in products) {
            summ += basket.summa
        }
        return summ
    }

    /**
     * Adds up the discont fields exactly as stored, without multiplying them by amount.
     */
    fun getFullDiscont(): Long {
        var summ: Long = 0
        for (basket in products) {
            summ += basket.discont
        }
        return summ
    }

    /**
     * Spreads sumSkidka times 10 over items whose mark length is not 29; items with such marks
     * keep their discont. Nothing is recomputed when the scaled discount is zero, no items
     * qualify, or the discount is not below their total. Example: sumSkidka 5 gives 50; qualifying
     * summa values 300 and 200 give fullSumm 500 and pr 0.9, so the first item gets 270, divided
     * by amount 1 times 10, giving discont 27.
     */
    fun calcDiscont(){
        var fullDiscont = sumSkidka.toLong() * 10
        val quantity = products.size
        var fullSumm: Long = 0
        val pos = arrayListOf<Int>()
        if(fullDiscont > 0) repeat(quantity){
            val basket = products[it]
            if(basket.mark.length != 29){
                fullSumm += basket.summa
                pos.add(it)
            }
        }
        if(fullDiscont < fullSumm && pos.size > 0){
            // pr is the share of the total left after the discount, not the discount itself.
            val pr = (fullSumm-fullDiscont).toDouble() / fullSumm.toDouble()
            repeat(pos.size){
                val index = pos[it]
                val basket = products[index]
                var skidka = (basket.summa.toDouble() * pr).roundToLong()
                // The last qualifying item takes its summa minus whatever discount remains, so
                // rounding leftovers from earlier items land on it.
                if(it == pos.size-1) skidka = basket.summa-fullDiscont
                // Weighed items (ves) are scaled by portion over amount times 10; other items are
                // divided by amount times 10.
                if(basket.ves) skidka = (skidka * basket.portion / (basket.amount*10).toDouble()).roundToLong()
                else skidka = (skidka.toDouble() / (basket.amount*10).toDouble()).roundToLong()
                basket.discont = skidka.toInt()
                products[index] = basket
                // The remaining discount shrinks by the difference Basket.getSummaDiscont reports
                // for this item under its new discont.
                fullDiscont -= (basket.summa-basket.getSummaDiscont())
            }
        }
    }

    companion object {
        @JvmStatic
        fun deleteFromBaseBySmena(smena: Int, context: Context) {
            val dbHelper = DatabaseHelper(context)
            val database = dbHelper.writableDatabase
            val c = database.rawQuery("select * from orders where sid = $smena", null)
            if (c.moveToFirst()) {
                do {
                    val order_id = c.getString(1)
                    Basket.clearBaseByOrder(order_id, context)
                    Chut.clearBaseByOrder(order_id, context)
                    database.delete("orders", "_id = ?", arrayOf(c.getInt(0).toString()))
                } while (c.moveToNext())
            }
            c.close()
            database.close()
        }

        @JvmStatic
        fun deliveryList(smena: Int, driver_id: Int, context: Context): ArrayList<Order> {
            val orders = arrayListOf<Order>()
            val dbHelper = DatabaseHelper(context)
            val database = dbHelper.readableDatabase
            val c = database.rawQuery(
                "select * from orders where sid = ? and derer = ? and state < ? ",
                arrayOf(smena.toString(), driver_id.toString(), "6")
            )

            if (c.moveToFirst()) {
                do {
                    val order = Order()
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
                    order.nalog = c.getString(22)
                    orders.add(order)
                } while (c.moveToNext())
            }
            c.close()
            database.close()
            return orders
        }

        @JvmStatic
        fun getColOrders(smena: Int, status: Int, inet: Int, context: Context): Int {
            val dbHelper = DatabaseHelper(context)
            val database = dbHelper.readableDatabase
            val c = database.rawQuery(
                "select * from orders where sid = ? and state = ? and inet = ? ",
                arrayOf(smena.toString(), status.toString(), inet.toString())
            )
            var colOrder = 0
            if (c.moveToFirst()) {
                do {
                    colOrder++
                } while (c.moveToNext())
            }
            c.close()
            database.close()
            return colOrder
        }
    }

}
