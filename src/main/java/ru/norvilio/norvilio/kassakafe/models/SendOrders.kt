/*
 * Gathers locally stored sales data into one payload that carries the cafe token from CodeSend.
 * getByDate and getByDateAndNums fill every field: orders, cash records, clients, counts,
 * timesheets and marks for one date, plus the current shift's open date and cashier taken from the
 * shift the numerator points to. getBySmena fills only the token, orders and products for one
 * shift, so the other fields stay null. In every builder the basket lines in products are read
 * only after the orders list is final, so each order's lines are included.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

class SendOrders {
    var code: CodeSend? = null
    var orders: java.util.ArrayList<OrderToServer>? = null
    var products: ArrayList<BasketToServer>? = null
    var kassas: ArrayList<Kassa>? = null
    var klients: ArrayList<Klient>? = null
    var smenas: Smena? = null
    var chut: ArrayList<Chut>? = null
    var tabels: ArrayList<SendTabel>? = null
    var marks: ArrayList<Mark>? = null
    companion object {
        /**
         * date must be non-null, because the !! on the orders query throws otherwise; the same
         * date string then filters every later query.
         */
        fun getByDate(date: String?, ctx: Context): SendOrders {
            val sendOrders = SendOrders()
            val numerator = Numerator()
            sendOrders.code = CodeSend.getTokenCafe(ctx)
            sendOrders.orders = OrderToServer.getFromBaseByDate(date!!, ctx)
            sendOrders.products = ArrayList()
            // Basket lines are appended in the same order as the orders, one getFromBaseList query
            // per order.
            for (orderToServer in sendOrders.orders!!) {
                val basketToServers: java.util.ArrayList<BasketToServer>? =
                    BasketToServer.getFromBaseList(orderToServer.order!!, ctx)
                if (basketToServers != null) {
                    if (sendOrders.products == null) {
                        sendOrders.products = basketToServers
                    } else {
                        sendOrders.products!!.addAll(basketToServers)
                    }
                }
            }
            sendOrders.kassas = Kassa.getFromBaseByDate(date, ctx)
            sendOrders.klients = Klient.getFromBaseListByDate(ctx, date)
            // A fresh Smena receives only openDate and idKassir from the stored shift, so its
            // other fields keep their defaults in the payload.
            sendOrders.smenas = Smena()
            val numerator1 = numerator.getFromBase(ctx)
            // The shift is looked up by the number kept in the numerator; the !! on the next line
            // throws if no shift record is found.
            val smena1 = Smena().getFromBase(numerator1.smena, ctx)
            sendOrders.smenas!!.openDate = smena1!!.openDate
            sendOrders.smenas!!.idKassir = smena1.idKassir
            sendOrders.chut = Chut.getFromBaseByDate(date, ctx)
            // Hours for each timesheet row are counted against the current shift's numSmena, not
            // against the date.
            sendOrders.tabels = SendTabel.getFromBaseByDate(date, smena1.numSmena, ctx)
            sendOrders.marks = Mark.getFromBaseListByDate(ctx, date)
            return sendOrders
        }

        /**
         * Only code, orders and products are filled here.
         */
        fun getBySmena(smena: Int, ctx: Context): SendOrders {
            val sendOrders = SendOrders()
            sendOrders.code = CodeSend.getTokenCafe(ctx)
            sendOrders.orders = OrderToServer.getFromBaseBySmena(smena, ctx)
            sendOrders.products = ArrayList()
            for (orderToServer in sendOrders.orders!!) {
                val basketToServers: java.util.ArrayList<BasketToServer> =
                    BasketToServer.getFromBaseList(
                        orderToServer.order, ctx
                    )
                if (sendOrders.products == null) {
                    sendOrders.products = basketToServers
                } else {
                    sendOrders.products!!.addAll(basketToServers)
                }
            }
            return sendOrders
        }

        /**
         * nums is changed in place: numbers already covered by the date's cash records are
         * removed, so the caller's list is shorter afterwards.
         */
        fun getByDateAndNums(date: String?, nums: java.util.ArrayList<Int>, ctx: Context): SendOrders {
            val sendOrders = SendOrders()
            // Collects order identifiers, so an order reached again through a cash record is not
            // added twice.
            val orderNames = java.util.ArrayList<String?>()
            val numerator = Numerator()
            sendOrders.code = CodeSend.getTokenCafe(ctx)
            sendOrders.orders = OrderToServer.getFromBaseByDate(date!!, ctx)
            for (orderToServer in sendOrders.orders!!) {
                orderNames.add(orderToServer.order)
            }
            sendOrders.kassas = Kassa.getFromBaseByDate(date, ctx)
            sendOrders.klients = Klient.getFromBaseListByDate(ctx, date)
            sendOrders.smenas = Smena()
            val numerator1 = numerator.getFromBase(ctx)
            val smena1 = Smena().getFromBase(numerator1.smena, ctx)
            sendOrders.smenas!!.openDate = smena1!!.openDate
            sendOrders.smenas!!.idKassir = smena1.idKassir
            sendOrders.chut = Chut.getFromBaseByDate(date, ctx)
            sendOrders.tabels = SendTabel.getFromBaseByDate(date, smena1.numSmena, ctx)
            sendOrders.marks = Mark.getFromBaseListByDate(ctx, date)
            // Example: nums [5, 7, 9] with date records numbered 5 and 9 leaves nums as [7], and
            // only record 7 is then fetched by number.
            if (sendOrders.kassas != null && !sendOrders.kassas!!.isEmpty()) {
                for (kassa in sendOrders.kassas!!) {
                    if (nums.contains(kassa.num)) {
                        nums.remove(kassa.num)
                    }
                }
            }
            // Cash records requested by number but not found by date are added, with their orders
            if (!nums.isEmpty()) {
                for (num in nums) {
                    val kassa = Kassa()
                    // The record is looked up by its number within the numerator's current shift,
                    // not within the date.
                    val kassaFromBase = kassa.getFromBase(num, numerator1.smena, ctx)
                    sendOrders.kassas!!.add(kassaFromBase)
                    // Only records with tip 1 or 4 pull in an order, found by the record's own
                    // shift and numDok.
                    if (kassaFromBase.tip == 1 || kassaFromBase.tip == 4) {
                        val orderToServer1 =
                            OrderToServer().getFromBase(kassaFromBase.smena, kassaFromBase.numDok, ctx)
                        if (!orderNames.contains(orderToServer1.order)) {
                            sendOrders.orders!!.add(orderToServer1)
                            orderNames.add(orderToServer1.order)
                        }
                    }
                }
            }
            // Products are built only now, so orders added through requested cash records also get
            // their basket lines.
            sendOrders.products = ArrayList()
            for (orderToServer in sendOrders.orders!!) {
                val basketToServers: java.util.ArrayList<BasketToServer> =
                    BasketToServer.getFromBaseList(
                        orderToServer.order, ctx
                    )
                if (sendOrders.products == null) {
                    sendOrders.products = basketToServers
                } else {
                    sendOrders.products!!.addAll(basketToServers)
                }
            }
            return sendOrders
        }
    }
}
