/*
 * Holds an order received as JSON and turns it into a local Order with basket lines. saveToBase
 * first finds or creates the client by phone and name and reads the cashier from the numerator
 * record. It then saves the order with empty product and chut lists. Each incoming product is
 * matched to a local Item and Option, accepted lines are added to the order's basket, and the
 * order is saved again after every accepted line.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class InetOrder {

    @Expose
    @SerializedName("deliver")
    var deliver = 0
    @Expose
    @SerializedName("deliverer")
    var deliverer = 0
    @Expose
    @SerializedName("pay")
    var pay = 0
    @Expose
    @SerializedName("smena")
    var smena = 0
    @Expose
    @SerializedName("state")
    var state = 0
    @Expose
    @SerializedName("summa")
    var summa = 0
    @Expose
    @SerializedName("time")
    var time = 0
    @Expose
    @SerializedName("order")
    var order = ""
    @Expose
    @SerializedName("phone")
    var phone = ""
    @Expose
    @SerializedName("name")
    var name = ""
    @Expose
    @SerializedName("date")
    var date = ""
    @Expose
    @SerializedName("dead")
    var dead = ""
    @Expose
    @SerializedName("dend")
    var dend = ""
    @Expose
    @SerializedName("products")
    var products = ArrayList<Basket>()
    var chut = ArrayList<Chut>()

    fun saveToBase(context: Context) { //Сохраняем заказ в базу
        val clt = Klient()
        val human = clt.findOrCreateByPhone(this.phone,this.name,context)
        val numPrint = Numerator()
        val numPrint1 = numPrint.getFromBase(context)
        val order = Order()
        order.order = this.order
        order.smena = smena
        // Fixed values mark the local order: inet 1, one guest, table 1, and zero discount,
        // service, delivery and timer sums. summa is copied from the incoming order rather than
        // added up from the lines.
        order.inet = 1
        order.klient = human.kid
        order.skidka = human.skidkaId
        order.deliver = deliver
        order.deliverer = deliverer
        order.gosti = 1
        order.date = this.date
        order.dend = this.dend
        order.dead = this.dead
        order.state = state
        order.time = time
        order.table = 1
        order.pay = pay
        // The cashier stored in the numerator record is recorded as the waiter.
        order.waiter = numPrint1.kassirId
        order.summa = summa
        order.sumSkidka = 0
        order.sumService = 0
        order.sumDelivery = 0
        order.sumTimer = 0
        val bas = ArrayList<Basket>()
        val chu = ArrayList<Chut>()
        order.products = (bas)
        order.chut = (chu)
        order.changed = true
        // Saved once before any lines, so the order exists even when no product is accepted.
        order.saveToBase(context)
        var i = 0
        if (this.products.size > 0) {
            val amountt = products.size
            while (i < amountt) {
                val eItem = products[i]
                val itm = Item().getFromBase(eItem.pid, context)
                // Lines whose item is not in the local table carry no warehouse number and are skipped.
                val sklad = itm.sklad.toIntOrNull()
                if (sklad == null) {
                    i++
                    continue
                }
                val basket = order.products!!
                // The tax group comes from the first item reached while the basket is still empty.
                if (basket.size == 0) {
                    order.nalog = itm.nalog
                }
                val d = Basket()
                d.ordid = (order.order)
                d.pid= (itm.id)
                d.name = (itm.name)
                d.sklad = sklad
                d.unit = (itm.unit!!)
                d.amount = (eItem.amount)
                d.timeCook  = (itm.time)
                d.nds = (itm.nds)
                d.prasch = (itm.prasch)
                d.srasch = (itm.srasch)
                d.make = (itm.make)
                // Items with zero cooking time start in status 4, all others in status 0.
                if (d.timeCook == 0) {
                    d.status = (4)
                } else {
                    d.status = (0)
                }

                val opt = Option().getFromBase(eItem.optionId.toString(), context)
                // A line whose option is not found is dropped and never added to the basket.
                if (opt != null) {
                    d.optionId = (opt.optid)
                    d.option = (opt.opt)
                    d.portion = (opt.port)
                    d.price = (opt.price)
                    d.discont = (opt.price)
                    // bindex is the line's position in the basket, for example 0 for the first
                    // line added.
                    d.bindex= (bas.size)
                    d.blindex = (1)
                    d.gtin = ("")
                    d.serial = ("")
                    var summ: Boolean = true
                    val amount = d.amount!!
                    // When the item's sum flag is True, an existing line with the same option id
                    // absorbs the amount and recomputes its summa. For example, incoming amounts 1
                    // and then 2 for option 5 leave one line with amount 3.
                    if (itm.sum == "True") {
                        for (e in bas) {
                            if (e.optionId.toString() == d.optionId.toString()) {
                                e.amount = e.amount!!.plus(amount)
                                e.setBasketSumma()
                                summ = false
                            }
                        }
                    }
                    if (summ) {
                        d.setBasketSumma()
                        bas.add(d)
                    }
                    order.products = (bas)
                    // The order is saved after each accepted line, including lines that were only
                    // merged into an existing one.
                    order.saveToBase(context)
                }
                i++
            }

        }
    }


}
