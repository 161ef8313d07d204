/*
 * Handles the till's basket for the current order: it adds scanned or chosen products, attaches or
 * removes excise marks, and recomputes and saves the order totals. insertProduct builds a Basket
 * line from the activity's selected product and option. For marked goods it hands off to
 * setMarkData, either directly or after the scan dialog. setMarkData also removes the line at
 * index delProduct once its mark has been scanned again. calculateItogoWithActions turns
 * basketList, actions, markups and the client discount into the order sums and the total text. The
 * order, basket and sums are shared fields, so every change ends in saveToBase and reloadView.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import kotlin.math.roundToInt
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Mark
import ru.norvilio.norvilio.kassakafe.models.Skidka
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

/**
 * Money fields hold amounts at ten times the precision shown, so 123456 is displayed as 123.46
 * after dividing by 10 and rounding.
 */
class BasketFragment : Fragment() {
    lateinit var basket: Basket
    lateinit var product: Basket
    /**
     * edit allows changes to the order, baseOpen gates insertion, and numGuest is copied into each
     * new line's blindex and into order.gosti.
     */
    private var edit      = false
    private var baseOpen  = false
    private var numGuest  = 0
    /**
     * Starts at 0. A negative value means the next mark scan adds product. Zero or more is the
     * basketList index removed after a confirming scan; it is reset to -1 after a removal.
     */
    private var delProduct  = 0
    /**
     * While false, insertProduct passes its arguments to setMarkData as a mark scan instead of
     * adding a product. It is set true once a scan has been applied.
     */
    private var noWaitMark  = false
    private var sumCheck    = 0L
    private var sumSkidka   = 0L
    private var sumTimer    = 0L
    private var sumService  = 0L
    private var sumDelivery = 0L
    private var isKredit = false

    /**
     * Holds the last "Итого" text built by calculateItogoWithActions, with the discount appended
     * in brackets when there is one.
     */
    private var StringSumItogo = ""
    /**
     * Scan dialog; it is closed by setMarkData only when it is non-null.
     */
    private var skanMark : AlertDialog? = null

    /* ---------- расчёт с actions, markups, timer ---------- */
    private fun calculateItogoWithActions() {
        // The client discount is reloaded on every run, and postpay == 1 marks the order as
        // credit.
        skidka = Skidka().getFromBase(order.skidka, ctx)
        isKredit = skidka.postpay == 1
        sumSkidka   = 0
        sumService  = 0
        sumDelivery = 0
        sumTimer    = 0
        sumCheck    = 0
        var sum            = 0L
        val listAction   = ArrayList<Basket>()
        /* --- actions --- */
        if (basketList.size > 0) {
            // Takes the time part of order.date. Fixed-width HH:MM:SS strings compare as text in
            // time order, so the >= and <= window checks below work on strings.
            val currentDate  = order.date.split(" ")[1]    // HH:MM:SS
            var i = 0
            while (i < basketList.size) {
                // sum is the plain goods total, before markups and discounts. It is the base for
                // every percentage markup.
                sum += basketList[i].summa
                for (act in mAct.actions) {
                    if (currentDate >= act.start &&
                        currentDate <= act.end  &&
                        act.prices.contains(basketList[i].optionId.toString())
                    ) {
                        // listAction holds the same Basket objects as basketList. Merging
                        // therefore adds this line's amount into the first collected line with the
                        // same option and recomputes that line's summa.
                        var isNotFind = true
                        basketList[i].action = act
                        if (listAction.isNotEmpty()) {
                            for (j in listAction.indices) {
                                if (basketList[i].optionId.toString() ==
                                    listAction[j].optionId.toString()) {
                                    listAction[j].amount += basketList[i].amount
                                    listAction[j].setBasketSumma()
                                    isNotFind = false
                                    break
                                }
                            }
                        }
                        // A newly collected line stops the scan at its first matching action.
                        // After a merge, the scan goes on to the remaining actions.
                        if (isNotFind) {
                            listAction += basketList[i]
                            break
                        }
                    }
                }
                i++
            }
            // sumCheck stays 0 for an empty basket.
            sumCheck = sum
        }
        /* --- расчёт скидки по action --- */
        if (listAction.size > 0) {
            // A collected line counts only when its amount reaches the action's level.
            listAction.forEach { prod ->
                if (prod.amount >= prod.action!!.level) {
                    when (prod.action!!.tip) {
                        "0" -> sumSkidka += prod.summa * prod.action!!.procent /
                                10000
                        "1" -> { if (!prod.option.contains("весовой"))
                            // Tip "1" discounts one unit per full group of three. For amount 7 and
                            // price 100: 7/3 = 2, so 2*100*10 = 2000. Tip "2" does the same per
                            // group of two. Lines whose option contains "весовой" are skipped for
                            // both.
                            sumSkidka += (prod.amount / 3 * prod.price * 10).toLong() }
                        "2" -> { if (!prod.option.contains("весовой"))
                            sumSkidka += prod.amount / 2 * prod.price * 10 }
                    }
                }
            }
        }
        /* --- markups --- */
        markups.forEach { mk ->
            when (mk.tip) {
                // Service markup. Vid 1 adds a fixed col. Vid 2 adds col percent of sum. Vid 3 and
                // 4 add the fixed col when sum is below, or at or above, level*10. Vid 5 and 6 do
                // the same with the percentage. Example: vid 6, col 10, level 500, sum 600000
                // gives 600000 >= 5000, so 60000 is added.
                1->{
                    when(mk.vid){
                        1 -> sumService += (mk.col * 10).toLong()
                        2 -> sumService += mk.col * sum/100 // в процентах
                        3 -> if(sum < mk.level*10)sumService += (mk.col * 10).toLong()
                        4 -> if(sum >= mk.level*10)sumService += (mk.col * 10).toLong()
                        5 -> if(sum < mk.level*10)sumService += (mk.col * sum/100)
                        6 -> if(sum >= mk.level*10)sumService += (mk.col * sum/100)
                    }
                }
                // Delivery markups follow the same vid rules and apply only when order.deliver ==
                // 1.
                2->{
                    if (order.deliver == 1) {
                        when (mk.vid) {
                            1 -> sumDelivery += (mk.col * 10).toLong()
                            2 -> sumDelivery += mk.col * sum / 100
                            3 -> if (sum < mk.level * 10) sumDelivery += (mk.col * 10).toLong()
                            4 -> if (sum >= mk.level * 10) sumDelivery += (mk.col * 10).toLong()
                            5 -> if (sum < mk.level * 10) sumDelivery += (mk.col * sum / 100)
                            6 -> if (sum >= mk.level * 10) sumDelivery += (mk.col * sum / 100)
                        }
                    }
                }
                // Timer markup is priced per minute from mAct.calculateTime. It assigns rather
                // than adds, so the last matching timer markup wins.
                3->{
                    val minutes = mAct.calculateTime(order)
                    when(mk.vid){
                        1 -> sumTimer = minutes.toLong() *  mk.col * 10
                        3 -> if(minutes < mk.level) sumTimer = minutes.toLong() *  mk.col * 10
                        4 -> if(minutes >= mk.level) sumTimer = minutes.toLong() *  mk.col * 10
                    }
                }
            }
        }
        // Markups join the check before the client discount, so the percentage discounts below
        // also reduce the service, delivery and timer amounts.
        sumCheck += sumDelivery + sumService + sumTimer
        /* --- client discount --- */
        when (skidka.vid) {
            // Vid 1 and 6 are fixed amounts. Vid 2, 3 and 5 are col percent of sumCheck. Any other
            // vid adds nothing.
            1 -> sumSkidka += skidka.col * 10L
            2 -> sumSkidka += sumCheck * skidka.col / 100
            3 -> sumSkidka += sumCheck * skidka.col / 100
            5 -> sumSkidka += sumCheck * skidka.col / 100
            6 -> sumSkidka += skidka.col * 10L
        }
        // Caps action and client discounts together at the check amount, so the total never goes
        // below zero.
        if(sumSkidka > sumCheck) sumSkidka = sumCheck
        val sumTextSkidka  = (sumSkidka / 10.0).roundToInt()
        val skidkaPercent = if (sumSkidka > 0) {
            sumCheck -= sumSkidka
            String.format(" (%d.%02d)", sumTextSkidka/100, sumTextSkidka % 100)
        } else ""
        /* --- вывод --- */
        val sumTextItogo = (sum / 10.0).roundToInt()
        val sumCheckToText = (sumCheck / 10.0).roundToInt()
        val sumDeliveryToText = (sumDelivery / 10.0).roundToInt()
        val sumServiceToText = (sumService / 10.0).roundToInt()
        val sumTimerToText = (sumTimer / 10.0).roundToInt()
        // The order is written back only while it belongs to the current shift. Older orders are
        // shown but left unchanged in storage.
        if (order.smena == mAct.numerator.smena) {
            order.summa         = sumTextItogo
            order.sumDelivery   = sumDeliveryToText
            order.sumService    = sumServiceToText
            order.sumTimer      = sumTimerToText
            order.sumSkidka     = sumTextSkidka
            // An order with an empty goods total gets state 1.
            if (sum == 0L) order.state = 1
            order.changed = true
            order.saveToBase(ctx)
        }
        StringSumItogo = String.format(
            "Итого:%d.%02d",
            sumCheckToText/100,
            sumCheckToText % 100
        ) + skidkaPercent
    }

    /**
     * col is the quantity as text. An empty col, or a closed base, makes the call do nothing. A
     * non-numeric col makes toInt throw.
     */
    fun insertProduct(col: String, gtin: String, serial: String, mark: String, reqId: String, reqTime: String) {
        if (mAct.smenaOpen && !mAct.adminMode) {
            if (col.isNotEmpty() && baseOpen) {
                // With no open basket number in the numerator, a new check is started before
                // anything is added.
                if (mAct.numerator.numBasOpen.isEmpty()) newCheck()
                // Changes are allowed only in edit mode and while order.state is below 3.
                if (edit && order.state < 3) {
                    if (!noWaitMark) {
                        setMarkData(gtin, serial,mark, reqId, reqTime)
                    } else {
                        val prod = mAct.product
                        if (prod != null) {
                            // Every line in an order must share one nalog. The first product sets
                            // it, and a product with another nalog starts a new check after the
                            // alert.
                            if (order.products.isEmpty()) {
                                order.nalog = prod.nalog
                            } else {
                                if (order.nalog != prod.nalog) {
                                    showAlertOpenNewOrder()
                                    newCheck()
                                    order.nalog = prod.nalog
                                }
                            }
                            product = Basket()
                            product.ordid = order.order
                            product.pid = prod.id
                            product.name = prod.name
                            product.sklad = Integer.valueOf(prod.sklad)
                            product.unit = prod.unit!!
                            product.amount = col.toInt()
                            product.timeCook = prod.time
                            product.nds = prod.nds
                            product.prasch = prod.prasch
                            product.srasch = prod.srasch
                            product.make = prod.make
                            // A product with no cooking time gets status 4 straight away; other
                            // products start at 0.
                            product.status = if (product.timeCook == 0) 4 else 0
                            val opt = mAct.option
                            if (opt != null) {
                                product.optionId = opt.optid
                                product.option = opt.opt
                                product.portion = opt.port
                                product.price = opt.price
                                product.discont = opt.price
                                val list = order.products
                                // bindex is the line's position at insertion time.
                                product.bindex = list.size
                                product.blindex = numGuest
                                // The order time, used for action windows, is stamped when the
                                // first line is added.
                                if (list.size == 0) {
                                    order.date = DateUtils.getCurrentDate(
                                        "yyyy-MM-dd HH:mm:ss"
                                    )
                                }
                                // Excise goods need a mark. With no scanned gtin and serial, the
                                // scan dialog opens and noWaitMark becomes false, so the next call
                                // goes to setMarkData. Otherwise setMarkData appends the line
                                // itself.
                                if (prod.akcis == "1") {
                                    if (gtin.isEmpty() && serial.isEmpty()) {
                                        noWaitMark = false
                                        showAlertScanMark()
                                    }else {
                                        setMarkData(gtin, serial, mark, reqId, reqTime)
                                    }
                                } else {
                                    if(prod.akcis == "1"){
                                        product.gtin    = gtin
                                        product.serial  = serial
                                        product.mark    = mark
                                        product.reqId   = reqId
                                        product.reqTime = reqTime
                                    }else{
                                        product.gtin    = ""
                                        product.serial  = ""
                                        product.mark    = ""
                                        product.reqId   = ""
                                        product.reqTime = ""
                                    }
                                    var addInList = true
                                    // When the product allows summing, its quantity is added to
                                    // every existing line with the same option, not just the
                                    // first, and no new line is added.
                                    if (prod.sum == "True" && prod.akcis != "1") {
                                        for (i in list.indices) {
                                            if (list[i].optionId.toString() ==
                                                product.optionId.toString()) {
                                                val amount = list[i].amount + product.amount
                                                list[i].amount = amount
                                                list[i].setBasketSumma()
                                                addInList = false
                                            }
                                        }
                                    }
                                    if (addInList) {
                                        product.setBasketSumma()
                                        list += product
                                    }
                                    // The line list is reassigned, the guest number stored and the
                                    // order saved before the view is rebuilt.
                                    order.products = list
                                    order.gosti = numGuest
                                    order.changed = true
                                    order.saveToBase(ctx)
                                }
                            }
                            reloadView()
                        }
                    }
                }
            }
        } else {
            showAlertOpenSmena()
        }
    }

    // установить данные по маркировке
    fun setMarkData(gtin: String, serial: String, smark: String, reqId: String, reqTime: String){
        // A negative delProduct means this scan attaches a mark to the pending product. Otherwise
        // it confirms removal of line delProduct.
        if (delProduct < 0) {
            // A gtin of "1" skips the Mark table. The line is appended with these values and no
            // sale is recorded.
            if (gtin == "1"){
                product.gtin    = gtin
                product.serial  = serial
                product.mark    = smark
                product.reqId   = reqId
                product.reqTime = reqTime
                product.setBasketSumma()
                basketList += product
                order.products = basketList
                order.changed = true
                order.saveToBase(ctx)
                if (skanMark != null) closeAlertScanMark()
                noWaitMark = true
                reloadView()
            }else {
                val mark = Mark()
                mark.getFromBase(gtin, serial,ctx)
                // A mark with a stored sale date has already been sold, so the product is not
                // added.
                if (mark.selDate.length > 1) {
                    Toast.makeText(
                        ctx,
                        "Данный товар уже продан",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    product.gtin = gtin
                    product.serial = serial
                    product.mark = smark
                    product.reqId = reqId
                    product.reqTime = reqTime
                    product.setBasketSumma()
                    basketList += product
                    order.products = basketList
                    order.changed = true
                    order.saveToBase(ctx)
                    if (skanMark != null) closeAlertScanMark()
                    noWaitMark = true
                    // Records the sale on the mark so the same code is refused next time and can
                    // be checked again on removal.
                    mark.idprod = product.pid
                    mark.selDate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                    mark.saveToBase(ctx)
                    reloadView()

                }
            }
        } else {
            // A gtin of "1" removes the line without checking or clearing any Mark record.
            if (gtin == "1"){
                basketList.removeAt(delProduct)
                delProduct = -1
                mAct.removingMark = false
                order.products = basketList
                order.changed = true
                order.saveToBase(ctx)
                if (skanMark != null) closeAlertScanMark()
                noWaitMark = true
                reloadView()
                if (order.state == 7) {
                    // Orders in state 7 ask the activity to recompute the cashback sum after a
                    // removal.
                    onButtonPressed("set summa cashback")
                }
            } else {
                // The scanned code must match the gtin and serial held in product. A mismatch only
                // shows a toast.
                if (product.gtin == gtin && product.serial == serial) {
                    val mark = Mark()
                    mark.getFromBase(gtin, serial,ctx)
                    // An idprod of 0 means the stored mark was never tied to a sale, so the line
                    // is kept.
                    if (mark.idprod == 0) {
                        Toast.makeText(
                            ctx,
                            "Маркированный товар не принят",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    } else {
                        // The mark is cleared first, so the code can be sold again, and then the
                        // line is removed and delProduct reset to -1.
                        mark.clearInBase(ctx)
                        basketList.removeAt(delProduct)
                        delProduct = -1
                        mAct.removingMark = false
                        order.products = basketList
                        order.changed = true
                        order.saveToBase(ctx)
                        if (skanMark != null) closeAlertScanMark()
                        noWaitMark = true
                        reloadView()
                        if (order.state == 7) {
                            onButtonPressed("set summa cashback")
                        }
                    }
                } else {
                    Toast.makeText(
                        ctx,
                        "Отсканируйте другой товар",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Returns true when any line has a gtin longer than one character, so lines added with the "1"
     * code do not count. An empty basket gives false.
     */
    private fun checkMarking() : Boolean{
        var res = false
        for(prod in basketList){
            if(prod.gtin.length > 1) res = true
        }
        return res
    }

    /**
     * Clears the Mark record for every line with a non-empty gtin, including "1" lines, by loading
     * each record and clearing it in the database.
     */
    private fun clearMarking(){
        for(prod in basketList){
            if(prod.gtin.isNotEmpty()){
                Mark().getFromBase(prod.gtin, prod.serial,ctx).clearInBase(ctx)
            }
        }
    }

    // Обнвление нумератора в родительском активити
    fun reloadNumerator() {
        // Reloads the shift counters from storage before redrawing, so the open-basket check in
        // insertProduct sees current values.
        mAct.numerator.getFromBase(ctx)
        reloadView()
    }

    fun saveOpenOrder() {
        // Saves only an open order from the current shift. Saving also sets the changed flag
        // first.
        if (orderIsOpen()) {
            if (order.smena == mAct.numerator.smena) {
                order.changed = true
                order.saveToBase(ctx)
            }
        }
    }

    /**
     * The dialog cannot be dismissed. Its only button asks the activity to open the shift through
     * onButtonPressed.
     */
    fun showAlertOpenSmena() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("Откройте смену")
            .setMessage("смена закрыта.")
            .setCancelable(false)
            .setPositiveButton(
                "Да"
            ) { _, _ ->
                onButtonPressed("open smena")
            }
        val alert: AlertDialog = builder.create()
        alert.show()
    }
}
