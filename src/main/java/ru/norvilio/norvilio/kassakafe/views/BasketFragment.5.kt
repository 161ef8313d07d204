/*
 * Runs the basket panel of a cash-register screen. It checks that a shift is open for the
 * logged-in cashier, numbers and creates new orders, assigns a waiter, and redraws the current
 * order's items with their totals. Shared state lives on mAct.numerator (open basket id, counters,
 * cashier id) and on the order property, and orderIsOpen() gates most actions on both the shift
 * flag and a non-empty open basket id. Each action that changes data saves the order or numerator
 * to the local base, then calls reloadView(), which rebuilds every row and ends with setButtons().
 */
package ru.norvilio.norvilio.kassakafe.views

import android.os.Build
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.OpenOrder
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.utils.DateUtils
import ru.norvilio.norvilio.kassakafe.utils.StatusBasket
import kotlin.math.roundToLong

// This file is an excerpt of BasketFragment. It holds the basket-view logic:
// waiter selection, redrawing the order, checking the shift and opening orders.
// Members used here but declared elsewhere in the class:
//   var basketList: ArrayList<Basket>
//   val linBasket: LinearLayout
//   val linFooter: LinearLayout
//   val smena: Smena
//   val ltInflater: LayoutInflater
//   val mAct: MainActivity
//   val ctx: Context
//   val openOrders: ArrayList<OpenOrder>
//   var klient: Klient
//   val btOpenOrder: ImageButton
//   val btOrderInet: ImageButton
//   val selectBasket: ArrayList<Int>
//   fun setButtons()
//   fun calculateItogoWithActions()
//   fun showAlertOpenSmena()
//   fun showAlertBadLogin()
//   fun showAlertOpenOrder()
//   fun onButtonPressed(link: String)
class BasketFragment: Fragment() {
    /**
     * The order on screen. reloadView swaps in an empty Order when no basket id is open, and
     * newCheck replaces it with a freshly numbered one.
     */
    lateinit var order: Order
    /**
     * The item whose quantity button was tapped last, kept together with its row index numBasket
     * for the "open amount basket" action.
     */
    lateinit var basket: Basket
    /**
     * Copied as-is into the footer's total by reloadView, which only reads it.
     */
    private var StringSumItogo = ""
    /**
     * These extra charges use the same thousandths unit as item sums, and each gets its own row
     * only when it is above zero.
     */
    private var sumDelivery: Long = 0
    private var sumService: Long = 0
    private var sumTimer: Long = 0
    private var numBasket = 0
    /**
     * -1 means no row is selected; otherwise it holds the bindex of the row selected last.
     */
    private var numIndexSelect = 0
    /**
     * When above 1, item names are prefixed with their blindex.
     */
    private var numGuest: Int = 0
    /**
     * The largest timeCook among the items, recomputed from 0 on every reload; it is copied to
     * order.time and used by setOrderDate.
     */
    private var timeCook: Int = 0
    /**
     * edit and isKredit together choose the footer colour in reloadView.
     */
    private var edit: Boolean = false
    private var isKredit: Boolean = false
    /**
     * Must be true for newCheck to create an order and for the quantity buttons to react.
     */
    private var baseOpen = false

    fun selectWaiter(){
        if (orderIsOpen()) {
            order.setChanged(true)
            // The waiter list is built on first use only.
            if (mAct!!.waterList.size == 0) {
                mAct!!.makeWaiterList()
            }
            // The dialog appears only when there is a real choice. The pick is applied in the
            // click callback, so reloadView and the table step run there, after the user answers.
            if (mAct!!.waterList.size > 1) {
                val items = arrayOfNulls<CharSequence>(mAct!!.waterList.size)
                for (n in mAct!!.waterList.indices) {
                    items[n] = mAct!!.waterList[n].lastName + " " + mAct!!.waterList[n].firstName
                }
                val builder = AlertDialog.Builder(mAct!!)
                builder.setTitle("Официанты")
                    .setIcon(R.drawable.users)
                    .setItems(items) { dialog, item ->
                        order.waiter = mAct!!.waterList[item].id
                        order.setChanged(true)
                        reloadView()
                        if (mAct!!.cafe.useTable)
                            onButtonPressed("open table")
                    }
                // The dialog can't be dismissed, so the order always ends up with a waiter chosen
                // from the list.
                builder.setCancelable(false)
                builder.create()
                builder.show()
            } else {
                // With exactly one waiter it is assigned without asking; with none, the cashier's
                // id is used. Both branches save at once, while the dialog branch only marks the
                // order changed.
                if(mAct!!.waterList.isNotEmpty()) {
                    order.waiter = mAct!!.waterList[0].id
                    order.saveToBase(ctx!!)
                    reloadView()
                    if (mAct!!.cafe.useTable)
                        onButtonPressed("open table")
                }else{
                    order.waiter = mAct!!.numerator.kassirId
                    order.saveToBase(ctx!!)
                    reloadView()
                    if (mAct!!.cafe.useTable)
                        onButtonPressed("open table")
                }
            }
        }else{
            // Without an open shift and basket there is no order to assign a waiter to.
            showAlertOpenOrder()
        }
    }

    fun reloadView(){
        Log.e("Basket", "reload View")
        // Keeps order pointing at a blank Order when no basket is open, so the reads below never
        // touch stale data.
        if (mAct!!.numerator.numBasOpen.isEmpty()) {
            order = Order()
        }
        // Selection state is reset because every row view is recreated and old selections would no
        // longer match.
        numIndexSelect = -1
        selectBasket.clear()
        timeCook = 0
        linBasket!!.removeAllViews()
        linFooter!!.removeAllViews()
        // With no open order both panels stay empty, but setButtons below still runs.
        if (orderIsOpen()) {
            // basketList now refers to the order's own product list, not a copy.
            basketList = order.products
            val header = ltInflater!!.inflate(R.layout.basket_banner, linBasket, false)
            val tvNum = header.findViewById<TextView>(R.id.tvCheckNum)
            tvNum.text = "Заказ №_" + order.order
            val tvData = header.findViewById<TextView>(R.id.tvCheckData)
            tvData.text = order.dead
            klient = Klient().getFromBaseByKid(order.klient, ctx!!)
            val tvKlient = header.findViewById<TextView>(R.id.tvCheckKlient)
            tvKlient.text = klient.name
            val tvKlientPhone = header.findViewById<TextView>(R.id.tvCheckKlientPhone)
            // The phone is shown only when it is longer than two characters; otherwise the
            // layout's default text stays.
            if (klient.phone.length > 2)
                tvKlientPhone.text = klient.phone
            linBasket!!.addView(header)
            calculateItogoWithActions()
            if (basketList.size > 0) {
                val count = basketList.size
                for (i in 0 until count) {
                    val basket = basketList[i]
                    val basketItem = ltInflater!!.inflate(R.layout.basket_item, linBasket, false)
                    val bsName = basketItem.findViewById<TextView>(R.id.bsProductName)
                    if (numGuest > 1)
                        bsName.text = basket.blindex.toString() + ". " + basket.name
                    else
                        bsName.text = basket.name
                    val bsOption = basketItem.findViewById<TextView>(R.id.bsOption)
                    bsOption.text = basket.option
                    val bsSumm = basketItem.findViewById<TextView>(R.id.bsSumma)
                    // Sums are kept in thousandths of a ruble; shown as rubles.kopecks
                    val itogKop = (basket.summa % 1000).toDouble()
                    val itogKopStr = (itogKop / 10).roundToLong()
                    val itogRub = basket.summa / 1000
                    val summaText = String.format("%d.%02d", itogRub, itogKopStr)
                    bsSumm.text = summaText
                    // Keeps the longest cooking time among all items.
                    if (basket.timeCook > timeCook)
                        timeCook = basket.timeCook
                    val bsStatus = StatusBasket()
                    bsStatus.mainActivity = mAct
                    bsStatus.status = basket.status
                    val bsColMark = basketItem.findViewById<Button>(R.id.bsCol)
                    bsColMark.setBackgroundColor(bsStatus.color)
                    bsColMark.isAllCaps = false
                    if (basket.ves)
                        bsColMark.text = basket.amount.toString() + basket.unit
                    else
                        bsColMark.text =
                            basket.portion.toString() + basket.unit + " x " + basket.amount
                    // Quantity editing is allowed only for order states below 3 or equal to 7, and
                    // only when baseOpen; the captured basket and i tell the amount screen which
                    // row to change.
                    bsColMark.setOnClickListener {
                        if (order.state < 3 || order.state == 7)
                            if (baseOpen) {
                                this.basket = basket
                                numBasket = i
                                onButtonPressed("open amount basket")
                            }
                    }
                    // Tapping a name toggles its row index in selectBasket. numIndexSelect resets
                    // to -1 only when the set becomes empty, so deselecting one of several rows
                    // leaves it unchanged.
                    bsName.setOnClickListener {
                        if (selectBasket.contains(i)) {
                            selectBasket.removeAt(selectBasket.indexOf(i))
                            bsName.setBackgroundColor(resources.getColor(R.color.menuBack))
                            if (selectBasket.size == 0) {
                                numIndexSelect = -1
                            }
                        } else {
                            selectBasket.add(i)
                            numIndexSelect = basket.bindex
                            bsName.setBackgroundColor(resources.getColor(R.color.lightOrange))
                        }
                    }
                    linBasket!!.addView(basketItem)
                }

                // Extra-charge rows use the same thousandths-to-"rub.kop" conversion as item rows,
                // and appear only when the order has items.
                if (sumService > 0L){
                    val markupItem = ltInflater!!.inflate(R.layout.markup_item, linBasket, false)
                    val markupNameTV = markupItem.findViewById<TextView>(R.id.tvMarkupName)
                    val markupSummaTV = markupItem.findViewById<TextView>(R.id.tvMarkupSumma)
                    markupNameTV.text = "Обслуживание"
                    val itogKop = (sumService % 1000).toDouble()
                    val itogKopStr = (itogKop / 10).roundToLong().toInt()
                    val itogRub = sumService / 1000
                    val summaText = String.format("%d.%02d", itogRub, itogKopStr)
                    markupSummaTV.text = summaText
                    linBasket!!.addView(markupItem)
                }

                if (sumDelivery > 0L){
                    val markupItem = ltInflater!!.inflate(R.layout.markup_item, linBasket, false)
                    val markupNameTV = markupItem.findViewById<TextView>(R.id.tvMarkupName)
                    val markupSummaTV = markupItem.findViewById<TextView>(R.id.tvMarkupSumma)
                    markupNameTV.text = "Доставка"
                    val itogKop = (sumDelivery % 1000).toDouble()
                    val itogKopStr = Math.round(itogKop / 10).toInt()
                    val itogRub = sumDelivery / 1000
                    val summaText = String.format("%d.%02d", itogRub, itogKopStr)
                    markupSummaTV.text = summaText
                    linBasket!!.addView(markupItem)
                }

                if (sumTimer > 0L){
                    val markupItem = ltInflater!!.inflate(R.layout.markup_item, linBasket, false)
                    val markupNameTV = markupItem.findViewById<TextView>(R.id.tvMarkupName)
                    val markupSummaTV = markupItem.findViewById<TextView>(R.id.tvMarkupSumma)
                    markupNameTV.text = "Оплата времени"
                    val itogKop = (sumTimer % 1000).toDouble()
                    val itogKopStr = (itogKop / 10).roundToLong().toInt()
                    val itogRub = sumTimer / 1000
                    val summaText = String.format("%d.%02d", itogRub, itogKopStr)
                    markupSummaTV.text = summaText
                    linBasket!!.addView(markupItem)
                }
            }

            val basketFooter = ltInflater!!.inflate(R.layout.basket_footer, linFooter, false)
            val tvItogo = basketFooter.findViewById<TextView>(R.id.tvItogo)
            tvItogo.text = StringSumItogo
            // In edit mode the total is coloured by credit status; otherwise state 7 gets its own
            // colour and every other state the finished colour.
            if (edit) {
                if (isKredit)
                    tvItogo.setBackgroundColor(resources.getColor(R.color.basketKredit))
                else
                    tvItogo.setBackgroundColor(resources.getColor(R.color.basketBack))
            } else {
                if (order.state == 7)
                    tvItogo.setBackgroundColor(resources.getColor(R.color.status7))
                else
                    tvItogo.setBackgroundColor(resources.getColor(R.color.basketBackEnd))
            }
            linFooter!!.addView(basketFooter)
            // Stores the longest item cooking time on the order.
            order.time = timeCook
            // The order is pushed to the customer-facing monitor on every redraw while that
            // monitor is enabled.
            if (mAct!!.setMonitorBuyer) {
                mAct!!.addToBuyerMonitor(order)
            }
        }
        // Runs even when no order is open, so the buttons always match the current state.
        setButtons()
    }

    fun openSelectedOrder() {
        // Loads the order whose id is stored as the numerator's open basket, then redraws it.
        order.getFromBase(mAct!!.numerator.numBasOpen, ctx!!)
        reloadView()
    }

    fun checkOpenSmena() {
        // Admin mode skips all checks and leaves smenaOpen as it was. A date of "0" counts as
        // unset: a shift never opened or already closed shows the open-shift alert, and an open
        // shift also needs kassirId to match personal, compared as text.
        if (!mAct!!.adminMode) {
            if (smena.openDate == "0") {
                mAct!!.smenaOpen = false
                showAlertOpenSmena()
            } else {
                if (smena.closeDate == "0") {
                    if (mAct!!.numerator.kassirId.toString() == mAct!!.numerator.personal.toString()) {
                        mAct!!.smenaOpen = true
                    } else {
                        mAct!!.smenaOpen = false
                        showAlertBadLogin()
                    }
                } else {
                    mAct!!.smenaOpen = false
                    showAlertOpenSmena()
                }
            }
        }
    }

    fun orderIsOpen(): Boolean {
        // Needs the shift flag and a non-empty open basket id.
        return mAct!!.smenaOpen && mAct!!.numerator.numBasOpen.isNotEmpty() && mAct!!.numerator.numBasOpen != ""
    }

    fun reloadSmena() {
        // The numerator is read first because it supplies the shift number used to load smena.
        mAct!!.numerator.getFromBase(ctx!!)
        smena.getFromBase(mAct!!.numerator.smena, ctx!!)
        checkOpenSmena()
    }

    fun setOrderDate(date: String) {
        if (orderIsOpen()) {
            // The ready time becomes the current time plus timeCook, as computed by DateUtils, and
            // is saved before redrawing.
            order.dead = DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", timeCook)
            order.setChanged(true)
            order.saveToBase(ctx!!)
            reloadView()
        }
    }

    private fun newCheck() {
        // Refreshes smenaOpen before relying on it.
        checkOpenSmena()
        if (mAct!!.smenaOpen) {
            if (baseOpen) {
                // Saves the current order first if it has products, so switching to a new order
                // keeps them.
                if (mAct!!.numerator.numBasOpen.isNotEmpty() && order.products.isNotEmpty()) {
                    order.saveToBase(ctx!!)
                }
                // Both counters go up by one. Example: cafe name "A", shift 5 and numBasket 11
                // give the id "Ak5-12".
                val numBas = mAct!!.numerator.numBasket + 1
                val numOrd = mAct!!.numerator.colOrders + 1
                // This local string shadows the order property, which is why the lines below write
                // this.order.
                val order = mAct!!.cafe.name + "k" + mAct!!.numerator.smena + "-" + numBas.toString()
                mAct!!.numerator.numBasket = numBas
                mAct!!.numerator.colOrders = numOrd
                mAct!!.numerator.numBasOpen = order
                // The numerator is saved first, so the new basket id and counters are stored
                // before the order itself.
                mAct!!.numerator.saveToBase(ctx!!)
                this.order = Order()
                this.order.order = order
                this.order.smena = smena.numSmena
                this.order.inet = 0
                this.order.klient = 0
                this.order.skidka = 0
                this.order.deliver = 0
                this.order.deliverer = 0
                this.order.gosti = 1
                this.order.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                this.order.dend = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                this.order.dead = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                this.order.state = 1
                this.order.table = 1
                this.order.pay = 0
                this.order.waiter = mAct!!.numerator.kassirId
                this.order.products = ArrayList()
                this.order.chut = ArrayList()
                this.order.setChanged(true)
                this.order.saveToBase(ctx!!)
                // Loads the client for klient id 0, which a new order always starts with.
                klient.getFromBaseByKid(this.order.klient, ctx!!)
                numGuest = 1
                // The next screen is chosen in order: waiter choice, then table choice, then
                // catalogue. selectWaiter can open the table screen itself once a waiter is set.
                if (mAct!!.cafe.useWaiter)
                    selectWaiter()
                else if (mAct!!.cafe.useTable) {
                    onButtonPressed("open table")
                } else {
                    onButtonPressed("katalog")
                }
                // New orders start in edit mode, which reloadView uses for the footer colour.
                edit = true
                checkOpenOrders()
                reloadView()
            }
        }
    }

    fun checkOpenOrders() {
        // isInetOrder is set by any stored open order with inet 0 and turns the basket icon red.
        // Orders with another inet value turn the internet icon red, and any of those with status
        // 0 also trigger the warning toast.
        var isInetOrder = false
        var isInetOrderNoPrnty = false
        var inetOrNoPrnt = false
        val orderList = OpenOrder.getFromBase(ctx!!)
        for (order in orderList) {
            if (order.inet == 0) {
                isInetOrder = true
            } else {
                if (order.status == 0) {
                    isInetOrderNoPrnty = true
                    inetOrNoPrnt = true
                } else {
                    isInetOrderNoPrnty = true
                }
            }
        }
        // Both counters take the size of the openOrders list, and the numerator is saved at the
        // end.
        mAct!!.numerator.colOrders = openOrders.size
        mAct!!.numerator.colInternetOrders = openOrders.size
        if (isInetOrder) {
            // Icons change only on API 21 and above, because getDrawable with a theme argument
            // exists from that level; older devices keep their current icon.
            if (Build.VERSION.SDK_INT >= 21)
                btOpenOrder.setImageDrawable(mAct!!.resources.getDrawable(R.drawable.basket_red, null))
        } else {
            if (Build.VERSION.SDK_INT >= 21)
                btOpenOrder.setImageDrawable(mAct!!.resources.getDrawable(R.drawable.basket, null))
        }
        if (isInetOrderNoPrnty) {
            if (Build.VERSION.SDK_INT >= 21)
                btOrderInet.setImageDrawable(mAct!!.resources.getDrawable(R.drawable.eath_red, null))
            if (inetOrNoPrnt)
                mAct!!.yellowToast("Есть неподтвержденные интернет заказы")
        } else {
            if (Build.VERSION.SDK_INT >= 21)
                btOrderInet.setImageDrawable(mAct!!.resources.getDrawable(R.drawable.earth, null))
        }
        mAct!!.numerator.saveToBase(ctx!!)
    }
}
