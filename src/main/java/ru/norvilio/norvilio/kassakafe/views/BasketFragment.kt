/*
 * Keeps the basket screen's state in a Fragment: the view references, the order and its lines, the
 * client, the discount and the payment totals, plus handles to two fiscal printer drivers.
 * Nullable fields start at null, numbers start at zero and flags start at false. Each lateinit
 * field throws UninitializedPropertyAccessException if it is read before it is assigned.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.shtrih.fiscalprinter.ShtrihFiscalPrinter
import ibox.pro.sdk.external.PaymentController
import ibox.pro.sdk.external.ReversePaymentContext
import ibox.pro.sdk.external.entities.TransactionItem
import java.util.Collections
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Chut
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Kkm
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.Mark
import ru.norvilio.norvilio.kassakafe.models.Markup
import ru.norvilio.norvilio.kassakafe.models.OpenOrder
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Shtrih
import ru.norvilio.norvilio.kassakafe.models.Skidka
import ru.norvilio.norvilio.kassakafe.models.Sklad
import ru.norvilio.norvilio.kassakafe.models.Smena
import ru.norvilio.norvilio.kassakafe.utils.Constants
import ru.norvilio.norvilio.kassakafe.utils.DateUtils
import ru.norvilio.norvilio.kassakafe.utils.StatusBasket
import ru.obvonex.drivers10.fptr.IFptr

/**
 * Basket screen state: the views, the order and payment figures,
 * the client data and the printer handles.
 */
class BasketFragment : Fragment() {

    /**
     * Callback contract with a single method that receives one String argument.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }

    /**
     * Stays null until assigned, so any call through it needs a safe call such as
     * mListener?.onFragmentInteraction(...).
     */
    private var mListener: OnFragmentInteractionListener? = null
    private var noWaitMark = false
    /**
     * Two separate printer driver handles, one of type IFptr and one of type ShtrihFiscalPrinter,
     * and both start as null.
     */
    private var fptr: IFptr? = null
    private var shtrih: ShtrihFiscalPrinter? = null

    /**
     * This array and every lateinit field below must be assigned before their first read.
     */
    lateinit var dataArray: Array<String>

    var inCashSumm = 0

    var transactionID: String = ""
    var klientPhone = ""


    private var numBasket = 0
    private var numGuest = 0
    var baseOpen = false



    private var delProduct = 0
    private var edit = false

    private var numIndexSelect: Int = 0

    lateinit var ctx: Context
    lateinit var mAct: MainActivity
    lateinit var ltInflater: LayoutInflater
    var timeCook = 0

    lateinit var v: View

    // Элементы управления на фрагменте
    lateinit var linBasket: LinearLayout
    lateinit var linFooter: LinearLayout
    private var dateQr: String = ""
    lateinit var btTable: ImageButton
    lateinit var btKomment: ImageButton
    lateinit var btGuest: ImageButton
    lateinit var btDelivery: ImageButton
    lateinit var btOperation: ImageButton
    lateinit var btOpenOrder: ImageButton
    lateinit var btOrderInet: ImageButton
    lateinit var btCook: Button
    lateinit var btReturn: Button
    lateinit var btPrecheck: Button
    lateinit var btPay: Button
    lateinit var btNewCheck: ImageButton
    lateinit var btKlient: ImageButton
    lateinit var btSkidka: ImageButton

    /**
     * Nullable, unlike the lateinit views, so code must check it for null before it shows or
     * dismisses the dialog.
     */
    var skanMark: AlertDialog? = null



    lateinit var sklads: ArrayList<Sklad>
    private var skidkaId: Int = 0
    lateinit var kassa: Kassa
    lateinit var kkm: Kkm
    lateinit var smena: Smena
    lateinit var markups: ArrayList<Markup>
    lateinit var skidka: Skidka    // класс скидка
    lateinit var waiter: Personal


    lateinit var order: Order
    /**
     * Has the same Order type as order but is a separate reference.
     */
    lateinit var backOrder: Order
    lateinit var basket: Basket
    lateinit var product: Basket
    lateinit var basketList: ArrayList<Basket>
    private var StringSumItogo: String = ""
    lateinit var selectBasket: ArrayList<Int>

    lateinit var viewSdacha: LinearLayout



    private var isCafe: Boolean = false

    lateinit var openOrders: ArrayList<OpenOrder>

    lateinit var klient: Klient



    // region  Суммы
    var sumCheck = 0L
    /**
     * The check, action, discount, timer, delivery and service sums are Long, while payNal,
     * payBeznal and payKredit are Int, so combining them needs an explicit conversion such as
     * payNal.toLong().
     */
    var sumAction = 0L
    var sumSkidka: Long = 0
    var sumTimer: Long = 0
    var sumDelivery: Long = 0
    var sumService = 0L
    var payNal = 0
    var payBeznal = 0
    var payKredit = 0
    private var kkmSend = 0
    private var kkmPresent = false
    private var isKredit = false
    private var intBeznal = 0

    /**
     * The Atol and Shtrih drivers are taken from the activity rather than created here, so both
     * printer handles are the activity's instances.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mAct = activity as MainActivity
        ctx = mAct.applicationContext
        basketList = arrayListOf<Basket>()
        openOrders = OpenOrder.getFromBase(ctx)
        smena = Smena().getFromBase(mAct.numerator.smena,ctx)
        klient = Klient()
        kassa = Kassa()
        kkm = Kkm()
        kkmPresent = false
        dateQr = ""
        StringSumItogo = ""
        markups = Markup.getFromBaseList(ctx)
        kkmPresent = mAct.kkmPresent
        fptr = mAct.fptr
        shtrih = mAct.shtrih

        edit = false
        skidkaId = 0
        sumSkidka = 0
        sumAction = 0
        sumCheck = 0
        sumService = 0
        sumDelivery = 0
        sumTimer = 0
        intBeznal = 0
        numGuest = 1
        kkmSend = 0
        payNal = 0
        payBeznal = 0
        payKredit = 0
        transactionID = ""
        klientPhone = ""
        order = Order()
        isKredit = false
        isCafe = false

        // checkOpenSmena runs before the mAct.smenaOpen test below, so that test reads the flag
        // after the shift check.
        checkOpenSmena()
        if(mAct.smenaOpen && mAct.numerator.numBasOpen.length > 0){
            order.getFromBase(mAct.numerator.numBasOpen,ctx)
            basketList = order.products
            klient = Klient().getFromBaseByKid(order.klient,ctx)
            // An order can be edited only while its state is below 4 and pay is 0; a paid or
            // later-state order stays read-only.
            if(order.state < 4 && order.pay == 0) edit = true
        }

        sklads = Sklad.getFromBaseList(ctx)

        // Only cafe types "0" and "1" count as a cafe; every other ctype leaves isCafe false.
        if(mAct.cafe.ctype == "0" || mAct.cafe.ctype == "1") isCafe = true

        waiter = Personal()
        noWaitMark = true
        delProduct = -1
        baseOpen = true
        // numIndexSelect is -1 and selectBasket is empty, so the screen starts with no selected
        // rows.
        numIndexSelect = -1
        selectBasket = arrayListOf()
    }

    /**
     * Repeats the order loading from onCreate without resetting the other counters, so discount
     * and payment fields keep their values. It then redraws with reloadView and switches to the
     * catalog.
     */
    fun reopenOrder(){
        if(mAct.smenaOpen && mAct.numerator.numBasOpen.length > 0){
            order.getFromBase(mAct.numerator.numBasOpen,ctx)
            basketList = order.products
            klient = Klient().getFromBaseByKid(order.klient,ctx)
            if(order.state < 4 && order.pay == 0) edit = true
        }
        // baseOpen is set even when no order number is stored, and the amount buttons depend on
        // this flag.
        baseOpen = true
        reloadView()
        onButtonPressed("katalog")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //Очищаем маркер таймера
        timeCook = 0
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_basket, container, false)
        ltInflater = layoutInflater

        // Each lateinit view field is bound here, and later code touches these fields only after
        // onCreateView has run.
        linBasket = v.findViewById(R.id.linBasket)
        linFooter = v.findViewById(R.id.linBasketFooter)
        btNewCheck = v.findViewById(R.id.btNewCheck)
        btGuest = v.findViewById(R.id.btGuest)
        btOpenOrder = v.findViewById(R.id.btOpenOrder)
        btOrderInet = v.findViewById(R.id.btOpenOrderInet)
        btKlient = v.findViewById(R.id.btKlient)
        btSkidka = v.findViewById(R.id.btSkidka)
        btKomment = v.findViewById(R.id.btKomment)
        btOperation = v.findViewById(R.id.btOperation)
        btPay = v.findViewById(R.id.btPayment)
        btPrecheck = v.findViewById(R.id.btPrechek)
        btCook = v.findViewById(R.id.btCook)
        btReturn = v.findViewById(R.id.btReturn)
        btTable = v.findViewById(R.id.btTable)
        btDelivery = v.findViewById(R.id.btDelivery)

        // The table and delivery buttons get listeners only when the feature is enabled. Delivery
        // also needs mAct.deliverers, so in every other case the buttons stay in their layout
        // state with no click handler.
        if(mAct.cafe.useTable){
            btTable.visibility = View.VISIBLE
            btTable.setOnClickListener {
                onButtonPressed("open table")
            }
        }

        if(mAct.cafe.useDelivery && mAct.deliverers){
            btDelivery.visibility = View.VISIBLE
            btDelivery.setOnClickListener {
                onButtonPressed("open delivery")
            }
        }

        btNewCheck.setOnClickListener {
            newCheck()
        }
        btGuest.setOnClickListener {
            // Only increases the counter. Once it is above 1, rows drawn later get their blindex
            // as a prefix.
            numGuest++
        }

        btOpenOrder.setOnClickListener {
            // The stored order number and the list parameter are cleared before the "orders"
            // action, and then the catalog is requested.
            mAct.numerator.numBasOpen = ""
            mAct.openOrdersParam = ""
            mAct.openOrdersTip = "open"
            onButtonPressed("orders")
            onButtonPressed("katalog")
        }

        btOrderInet.setOnClickListener {
            mAct.numerator.numBasOpen = ""
            mAct.openOrdersParam = ""
            mAct.openOrdersTip = "openInet"
            onButtonPressed("orders")
            onButtonPressed("katalog")
        }

        // Устанавливаем данные на экран
        if(orderIsOpen()){
            //рисуем продукты из корзины на экране
            basketList = order.products
            //выводим номер заказа
            val basket = inflater.inflate(R.layout.basket_banner, linBasket,false)
            // The banner goes first in linBasket, so it sits above the product rows. The client
            // phone is shown only if it is longer than two characters.
            basket.findViewById<TextView>(R.id.tvCheckNum).text = "Заказ №_ "+order.order
            basket.findViewById<TextView>(R.id.tvCheckData).text = order.dead
            //выводим имя клиента
            klient = Klient().getFromBaseByKid(order.klient,ctx)
            basket.findViewById<TextView>(R.id.tvCheckKlient).text = klient.name
            //выводим телефон
            if(klient.phone.length > 2) basket.findViewById<TextView>(R.id.tvCheckKlientPhone).text = klient.phone
            //размещаем полоску на экране
            linBasket.addView(basket)
            //подсчитываем итог
            calculateItogoWithActions()
            // перебираем таблицу с корзиной и выводим продукты на экран
            if(basketList.size > 0){
                // Each row keeps its position i, which the amount and selection handlers capture,
                // so a row acts on the list entry it was drawn from.
                for (i in 0 until basketList.size){
                    var product: Basket
                    product = basketList[i]
                    //продукт в корзине
                    val basket = inflater.inflate(R.layout.basket_item, linBasket, false)
                    val bsProductName: TextView = basket.findViewById(R.id.bsProductName)
                    if(numGuest > 1)
                        bsProductName.text =  product.blindex.toString() +". "+product.name
                    else
                        bsProductName.text = product.name
                    basket.findViewById<TextView>(R.id.bsOption).text = product.option
                    val bs_summa: TextView = basket.findViewById(R.id.bsSumma)
                    // Example: summa 12345 gives 12345/1000 = 12, and 345/10.0 = 34.5 rounds to
                    // 35, so the text is "12.35".
                    val summa = String.format("%d.%02d",product.summa/1000, (product.summa%1000/10.0).roundToLong())
                    bs_summa.text = summa
                    // добавляем таймер готовности
                    var x = product.timeCook
                    // Keeps the maximum, not the sum: products with times 10, 25 and 15 leave
                    // timeCook at 25.
                    if(x > timeCook) timeCook = x
                    val statusBasket = StatusBasket()
                    statusBasket.setMainActivity(mAct)
                    statusBasket.setStatus(product.status)
                    val bsCol: Button = basket.findViewById(R.id.bsCol)
                    bsCol.setBackgroundColor(statusBasket.color)
                    bsCol.setAllCaps(false)
                    if (product.ves)
                        // Weighed goods show only the amount and unit, while portioned goods show
                        // portion, unit and multiplier, such as "200g x 2".
                        bsCol.text = product.amount.toString()+product.unit
                    else
                        bsCol.text = product.portion.toString()+product.unit+" x "+product.amount
                    //изменение количества продукта по нажатию на количество в корзине
                    bsCol.setOnClickListener {
                        // The amount can be changed only in states 0 to 2 or state 7, and only
                        // when baseOpen is set. The product and its index are stored before the
                        // action is fired.
                        if((order.state < 3 || order.state == 7) && baseOpen){
                            this@BasketFragment.basket = product
                            numBasket = i
                            onButtonPressed("open amount basket")
                        }
                    }
                    //выделение продукта
                    bsProductName.setOnClickListener {
                        // removeAt(indexOf(i)) removes the stored value i. A plain remove with an
                        // Int would be read as a position in the list.
                        if(selectBasket.contains(i)){
                            selectBasket.removeAt(selectBasket.indexOf(i))
                            bsProductName.setBackgroundColor(resources.getColor(R.color.menuBack))
                            // Removing one of several selected rows leaves numIndexSelect at the
                            // last added bindex; it returns to -1 only when the selection is
                            // empty.
                            if(selectBasket.size == 0) numIndexSelect = -1
                        } else {
                            selectBasket.add(i)
                            numIndexSelect = product.bindex
                            bsProductName.setBackgroundColor(resources.getColor(R.color.lightOrange))
                        }
                    }
                    //добавляем на экран позицию products
                    linBasket.addView(basket)
                }
                // выводим строки услуг
                // обслуживание
                if(sumService > 0){
                    // The three charge rows are drawn only when the basket has at least one
                    // product and the charge is above zero, so a zero charge never gets a row.
                    val markupView = inflater.inflate(R.layout.markup_item, linBasket, false)
                    val tvMarkupName: TextView = markupView.findViewById(R.id.tvMarkupName)
                    val tvMarkupSumma: TextView = markupView.findViewById(R.id.tvMarkupSumma)
                    tvMarkupName.text = "Обслуживание"
                    val summa = String.format("%d.%02d",sumService/1000, (sumService%1000/10.0).roundToInt())
                    tvMarkupSumma.text = summa
                    linBasket.addView(markupView)
                }
                // доставка
                if(sumDelivery > 0){
                    val markupView = inflater.inflate(R.layout.markup_item, linBasket, false)
                    val tvMarkupName: TextView = markupView.findViewById(R.id.tvMarkupName)
                    val tvMarkupSumma: TextView = markupView.findViewById(R.id.tvMarkupSumma)
                    tvMarkupName.text = "Доставка"
                    val summa = String.format("%d.%02d",sumDelivery/1000, (sumDelivery%1000/10.0).roundToInt())
                    tvMarkupSumma.text = summa
                    linBasket.addView(markupView)
                }
                // за время
                if(sumTimer > 0){
                    val markupView = inflater.inflate(R.layout.markup_item, linBasket, false)
                    val tvMarkupName: TextView = markupView.findViewById(R.id.tvMarkupName)
                    val tvMarkupSumma: TextView = markupView.findViewById(R.id.tvMarkupSumma)
                    tvMarkupName.text = "Оплата времени"
                    val summa = String.format("%d.%02d",sumTimer/1000, (sumTimer%1000/10.0).roundToInt())
                    tvMarkupSumma.text = summa
                    linBasket.addView(markupView)
                }
            }
            //размещаем на экране строчку Итого
            val basketFooter = inflater.inflate(R.layout.basket_footer, linFooter, false)
            val tvItogo: TextView = basketFooter.findViewById(R.id.tvItogo)
            // кредит
            if(edit){
                // In editable orders the colour shows credit or normal mode. Closed orders use the
                // state 7 colour or the finished colour. The text comes from StringSumItogo, which
                // onCreate resets to an empty string.
                if(isKredit)
                    tvItogo.setBackgroundColor(resources.getColor(R.color.basketKredit))
                else
                    tvItogo.setBackgroundColor(resources.getColor(R.color.basketBack))
            } else {
                if(order.state == 7)
                    tvItogo.setBackgroundColor(resources.getColor(R.color.status7))
                else
                    tvItogo.setBackgroundColor(resources.getColor(R.color.basketBackEnd))
            }

            tvItogo.text = StringSumItogo
            linFooter.addView(basketFooter)
            //записываем в заказ время
            order.time = timeCook
            //сохраняем изменения в открытом заказе на мониторе
            if(mAct.setMonitorBuyer) mAct.addToBuyerMonitor(order)
        }
        // These calls run whether or not an order is open, so the buttons and the open-order check
        // are refreshed on every view creation.
        setButtons()
        checkOpenOrders()
        return v
    }


    private fun setButtons() {
        if (orderIsOpen() && baseOpen){
            // A paid order first has all editing buttons hidden, and then only the operations or
            // return buttons are shown again.
            if (order.pay>0) {
                btKlient.visibility = View.GONE
                btKomment.visibility = View.GONE
                btSkidka.visibility = View.GONE
                btOperation.visibility = View.GONE
                btPay.visibility = View.GONE
                btReturn.visibility = View.GONE
                if (order.state == 7){
                    btOperation.visibility = View.VISIBLE
                    if (order.pay == 1){ btReturn.visibility = View.VISIBLE }
                } else {
                    // Paid orders not in state 7 show the return button only while the open orders
                    // list is in "back" mode.
                    if (mAct.openOrdersTip == "back"){
                        btReturn.visibility = View.VISIBLE
                    }
                }
            }
            else {
                btOperation.visibility = View.VISIBLE
                if (order.state == 7) {
                    btReturn.visibility = View.VISIBLE
                    btPay.visibility = View.GONE
                    btKlient.visibility = View.GONE
                    btKomment.visibility = View.GONE
                    btSkidka.visibility = View.GONE
                } else {
                    btReturn.visibility = View.GONE
                    // A cooking order can be paid only after state 1, while other orders need
                    // state above 0 and a non-empty basket; for example, state 1 with needCook
                    // hides pay, but the same state without needCook and with 2 items shows it.
                    if (order.needCook) {
                        if (order.state > 1) {
                            btPay.visibility = View.VISIBLE
                        } else btPay.visibility = View.GONE
                    } else {
                        if ((order.state > 0) && (basketList.size > 0)) {
                            btPay.visibility = View.VISIBLE
                        } else btPay.visibility = View.GONE
                    }

                    btKlient.visibility = View.VISIBLE
                    btKomment.visibility = View.VISIBLE
                    // A discount can be chosen only after a client is attached (klient other than
                    // 0).
                    if (order.klient == 0) btSkidka.visibility = View.GONE
                    else btSkidka.visibility = View.VISIBLE
                }
            }
            // This runs after the branch above and overrides it: below state 6, operations is
            // always shown and the bill button appears only at state 5 when firstPay is off; from
            // state 6 on, the cook button is hidden and pay is shown again for pay code 1.
            if (order.state < 6) {
                btOperation.visibility = View.VISIBLE
                if ((!mAct.firstPay) && (order.state == 5))
                    btPrecheck.visibility = View.VISIBLE
                else btPrecheck.visibility = View.GONE
            }else{
                if (order.state == 7)
                    btPrecheck.visibility = View.GONE
                else btPrecheck.visibility = View.VISIBLE
                if (order.pay == 1) btPay.visibility = View.VISIBLE
                btCook.visibility = View.GONE
            }
            // cook
            if (order.state == 0){
                // The cook button's label names the next step in the state chain (0 accept, 1 cook
                // or collect, 2 correction, 3 ready, 4 hand out, ship or courier), and the btCook
                // handler below carries it out.
                btCook.visibility = View.VISIBLE
                btCook.text = "принять"
            } else if (order.state == 1){
                if (order.needCook) {
                    btCook.text = "приготовить"
                    btCook.visibility = View.VISIBLE
                } else if (order.inet == 1) {
                    btCook.text = "собрать"
                    btCook.visibility = View.VISIBLE
                }else btCook.visibility = View.GONE
            } else if (order.state == 2){
                btCook.text = "коррекция"
                btCook.visibility = View.VISIBLE
            } else if (order.state == 3){
                btCook.visibility = View.VISIBLE
                btCook.text = "готово"
            } else if (order.state == 4){
                btCook.visibility = View.VISIBLE
                // A delivery order with no deliverer set (0) reads "курьер", and the handler opens
                // the delivery screen instead of changing the state.
                if (order.deliver == 1){
                    if (order.deliverer != 0) btCook.text = "отгрузить"
                    else btCook.text = "курьер"
                } else btCook.text = "выдать"
            } else btCook.visibility = View.GONE
            // pay
            if (order.pay == 1){
                if (kkmPresent) btPay.text = "без ККМ"
                else btPay.text = "оплатить"
            } else btPay.text = "оплатить"

            // An unpaid order prints a bill ("счет"); any paid order reprints ("печать").
            if (order.pay == 0) btPrecheck.text = "счет"
            else btPrecheck.text = "печать"

            // return
            if (order.state == 7){
                // The return label for a closed order (state 7) depends on pay: 0 for payout, 1
                // for no till, anything else for completed.
                if (order.pay == 0) btReturn.text = "выплата"
                else if (order.pay == 1) btReturn.text = "без ККМ"
                else btReturn.text = "завершен"
            }

        }else{
            // With no open order, or with baseOpen false, every action button is hidden.
            btKlient.visibility = View.GONE
            btKomment.visibility = View.GONE
            btSkidka.visibility = View.GONE
            btOperation.visibility = View.GONE
            btPay.visibility = View.GONE
            btReturn.visibility = View.GONE
            btCook.visibility = View.GONE
            btPrecheck.visibility = View.GONE
        }
        btCook.setOnClickListener {
            // The condition is checked again because the click comes later than the moment
            // visibility was decided.
            if (orderIsOpen() && baseOpen) {
                // Below state 3, a cooking order gets a deadline of now plus timeCook and moves to
                // 3; an internet order to be collected also moves to 3; every other order goes
                // straight to 4.
                if (order.state < 3) {
                    order.changed = true
                    if (order.needCook) {
                        order.dead = DateUtils.getDatePlus(
                            "yyyy-MM-dd HH:mm:ss",
                            timeCook
                        )
                        order.setStatusOrder(3, ctx)
                        if (isCafe) sendToMonitors()
                    } else {
                        if (order.inet == 1) order.setStatusOrder(3, ctx)
                        else order.setStatusOrder(4, ctx)
                    }
                } else if (order.state == 3) {
                    order.setStatusOrder(4, ctx)
                    if (mAct.setMonitorOrder) mAct.addToOrderMonitor(order)
                    if (mAct.setMonitorCook) mAct.addToCookMonitor(order)
                } else if (order.state == 4) {
                    // At state 4 with delivery but no deliverer, only the delivery screen opens;
                    // with a deliverer, the order moves to 5 and prints a delivery slip.
                    if (order.deliver == 1) {
                        if (order.deliverer == 0) onButtonPressed("open delivery")
                        else {
                            if (!mAct.firstPay) mAct.outProducts(order)
                            order.setStatusOrder(5, ctx)
                            printPrechek("доставка")
                            // A nonzero unpaid sum leaves the order to be paid later and stops
                            // editing, while a zero sum or a credit sale is settled at once under
                            // the order's discount name and client.
                            if ((sumCheck != 0L) && !isKredit) {
                                edit = false
                                mAct.numerator.numBasOpen = ""
                            } else {
                                val skidka = Skidka().getFromBase(order.skidka, ctx)
                                onButtonPressed("goHome")
                                makePayment(
                                    1,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    skidka.name,
                                    klient.kid
                                )
                            }
                        }
                    } else {
                        if (!mAct.firstPay) mAct.outProducts(order)
                        order.setStatusOrder(5, ctx)
                        // For a paid order, a pickup order goes on to 6 while a delivery order
                        // stays at 5; in both cases the open basket number is cleared and saved.
                        if (order.pay > 0) {
                            if (order.deliver == 0) order.setStatusOrder(6, ctx)
                            mAct.numerator.numBasOpen = ""
                            mAct.numerator.saveToBase(ctx)
                        }
                        if (mAct.setMonitorOrder) mAct.addToOrderMonitor(order)
                        if (mAct.setMonitorCook) mAct.addToCookMonitor(order)
                    }
                }
                // The chat message follows the state after the transition, so moving from 3 to 4
                // sends "заказ собран и готов к выдаче"; state 0 or 6 and above sends nothing.
                if (order.inet == 1) {
                    when (order.state){
                        1 -> createChut("заказ принят")
                        2 -> createChut("корректировка заказа")
                        3 -> createChut("сборка/приготовление заказа")
                        4 -> createChut("заказ собран и готов к выдаче")
                        5 -> createChut("заказ передан в доставку")
                    }
                    if (mAct.cafe.stat) onButtonPressed("send to server")
                }
                // The state has changed, so the view is reloaded and the buttons are recalculated.
                reloadView()
            }
        }
        btKlient.setOnClickListener {
            if (edit && baseOpen){
                if (orderIsOpen()) onButtonPressed("klient")
                else {
                    // With no open order, newCheck creates one first so that the client can be
                    // attached to it.
                    newCheck()
                    onButtonPressed("klient")
                }
            }
        }

        btPay.setOnClickListener { pressButtonPay() }
        btSkidka.setOnClickListener {
            if (edit && baseOpen) {
                onButtonPressed("katalog")
                val listSkidki = Skidka.getFromBaseList(ctx)
                dataArray = Array(listSkidki.size) { "" }
                var i = 0
                for (ii in listSkidki.indices) {
                    val skidka = listSkidki[ii]
                    dataArray[i] = skidka.name
                    i++
                }
                val builder = AlertDialog.Builder(mAct)
                builder.setTitle("Выбор скидки")
                    .setIcon(R.drawable.percent)
                    .setItems(dataArray){ _: DialogInterface, ii: Int ->
                        run {
                            order.skidka = listSkidki[ii].id
                            reloadView()
                        }
                    }
                // The dialog cannot be dismissed without choosing, so a discount is always chosen
                // once it opens.
                builder.setCancelable(false)
                builder.create()
                builder.show()
            }
        }
        btKomment.setOnClickListener {
            if (edit && baseOpen){
                if (orderIsOpen()) onButtonPressed("open chut")
                else showAlertOpenOrder()
            }
        }
        btOperation.setOnClickListener {
            if (orderIsOpen()){
                // Outside edit mode, a paid order or an unpaid order below state 6 asks for the
                // admin password, and an unpaid closed order (state 7) opens the back menu.
                if (edit) {
                    onButtonPressed("katalog")
                    if (numIndexSelect >= 0) menuOperationBasket()
                    else {
                        if (order.inet == 0) {
                            // The cafe type "9" switches to the shop variants of both the offline
                            // and the internet order menus.
                            if (mAct.cafe.ctype == "9") menuOperationShop()
                            else menuOperation()
                        }
                        else {
                            if (mAct.cafe.ctype == "9") menuOperationInetShop()
                            else menuOperationInet()
                        }
                    }
                } else {
                    if (order.pay>0){
                        showInputAdminPassword()
                    }else {
                        if (order.state == 7){
                            menuOperationBack()
                        }
                        else if (order.state<6) {
                            showInputAdminPassword()
                        }
                    }
                }
            }
        }
        btPrecheck.setOnClickListener {
            if (orderIsOpen() && baseOpen) {
                // Below state 6 a draft bill is printed; from 6 on the paid check is printed.
                if (order.state < 6) printPrechek("предварительный счет")
                else createPayCheck()
            }
        }
        btReturn.setOnClickListener {
            if ((orderIsOpen())) {
                // A paid order in state 6 starts a return; in state 7, an unpaid order shows the
                // payout alert, and otherwise the till record is loaded with code 4 before the
                // payback or the return check.
                if ((order.pay > 0) && (order.state == 6)) {
                    makeReturn()
                } else if (order.state == 7) {
                    if (order.pay == 0) {
                        showBackAlert()
                    } else {
                        kassa.getFromBaseByCheck(order.order, 4, ctx)
                        if (order.pay == 1) paybackOrder()
                        else createBackCheck()
                    }
                }
            }
        }
    }

    /**
     * Starts payment for the open order: it routes to the KKM cancel alert, the payment screen, or
     * an immediate makePayment, and it always ends with reloadView.
     */
    fun pressButtonPay(){
        if (orderIsOpen() && baseOpen) {
            if(basketList.size > 0) {
                if ((order.state == 6) || (order.state == 7)) {
                    // A closed order with pay code 1 and a till present loads the till record with
                    // code 1 and asks whether to cancel it, instead of paying again.
                    if ((order.pay == 1) && (kkmPresent)) {
                        kassa.getFromBaseByCheck(order.order, 1, ctx)
                        mAct.showAlertCanselKKM(kassa)
                    } else {
                        if ((sumCheck != 0L) && !isKredit) {
                            edit = false
                            baseOpen = false
                            onButtonPressed("payment")
                        } else {
                            val skidka = Skidka().getFromBase(order.skidka, ctx)
                            onButtonPressed("goHome")
                            // Only orders below state 3 are moved to 5 before a direct payment;
                            // orders already further along keep their state.
                            if (order.state < 3) {
                                order.changed = true
                                order.setStatusOrder(5, ctx)
                            }
                            makePayment(
                                1, 0, 0, 0, 0, 0, 0, skidka.name, klient.kid
                            )
                        }
                    }
                } else {
                    if ((sumCheck != 0L) && !isKredit) {
                        edit = false
                        baseOpen = false
                        onButtonPressed("payment")
                    } else {
                        val skidka = Skidka().getFromBase(order.skidka, ctx)
                        onButtonPressed("goHome")
                        if (order.state < 3) {
                            order.changed = true
                            order.setStatusOrder(5, ctx)
                        }
                        makePayment(
                            1, 0, 0, 0, 0, 0, 0, skidka.name, klient.kid
                        )
                    }
                }
            }
            reloadView()
        }
    }

    /**
     * The item's index in dataArray chooses the case below; "Назад" (index 7) has no case and only
     * reloads the view.
     */
    fun menuOperation(){
        if (orderIsOpen() && baseOpen) {
            dataArray = arrayOf("Очистить заказ", "Отменить заказ", "Корректировка",
                "Сменить стол", "Количество гостей", "Доставка",
                "Отправить на кухню", "Назад")
            val builder = AlertDialog.Builder(mAct)
            builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray){ _: DialogInterface, i: Int ->
                    run {
                        when (i) {
                            0 -> {
                                // The basket can be cleared only before state 3, and not while
                                // checkMarking reports marked items; in that case the delete mark
                                // alert is shown.
                                if (order.state < 3){
                                    if (!checkMarking()){
                                        basketList = ArrayList()
                                        order.products = basketList
                                        order.changed = true
                                        order.saveToBase(ctx)
                                    } else {
                                        showAlertDeleteMark()
                                    }
                                }
                            }
                            // Cancelling sets state 9, clears the open basket number, and tells
                            // the cook, monitors and waiter about the cancelled order before
                            // refreshing the open orders.
                            1 -> {
                                if (!checkMarking()){
                                    order.state = 9
                                    order.changed = true
                                    order.saveToBase(ctx)
                                    mAct.numerator.numBasOpen = ""
                                    mAct.numerator.saveToBase(ctx)
                                    if (mAct.setPovar) mAct.addToCook(order)
                                    if (mAct.setMonitorCook) mAct.addToCookMonitor(order)
                                    if (mAct.setMonitorOrder) {
                                        mAct.addToOrderMonitor(order)
                                    }
                                    // The waiter and cashier ids are compared as strings, and the
                                    // waiter is notified only when someone other than the current
                                    // cashier owns the order.
                                    if (mAct.cafe.useWaiter && (order.waiter.toString() != mAct.numerator.kassirId.toString()))
                                        mAct.addOrderToWaiter(order)
                                    checkOpenOrders()
                                } else {
                                    showAlertDeleteMark()
                                }
                            }
                            2 -> {
                                // A correction can be started only before state 4, and it always
                                // sets state 2.
                                if (order.state < 4) {
                                    order.state = 2
                                    order.changed = true
                                    order.saveToBase(ctx)
                                }
                            }
                            3 -> onButtonPressed("open table")
                            4 -> changeGosti()
                            5 -> {
                                if (mAct.cafe.useDelivery) showAlertSetDelivery()
                            }
                            6 -> sendToMonitors()
                        }
                        reloadView()
                    }
                }
                builder.setCancelable(false)
                builder.create()
                builder.show()
        }else{
            showAlertOpenOrder()
        }
    }
    /**
     * Passes the order to each target the activity enables: the cook monitor, order monitor, cook
     * and waiter, then prints the basket if a printer is present and a collection sheet if
     * cafe.schet is set.
     */
    private fun sendToMonitors()
    {
        if (mAct.setMonitorCook) mAct.addToCookMonitor(order)
        if (mAct.setMonitorOrder) mAct.addToOrderMonitor(order)
        if (mAct.setPovar) mAct.addToCook(order)
        if (mAct.cafe.useWaiter && (order.waiter.toString() != mAct.numerator.kassirId.toString()))
            mAct.addOrderToWaiter(order)
        if (mAct.printerPresent) printBasket()
        if (mAct.cafe.schet) printPrechek("сборный лист")
    }

    // Вывод окна с повторящимися операциями
    fun menuOperationShop() {
        // baseOpen defaults to false, and while it is false every menu only shows
        // showAlertOpenOrder.
        if (orderIsOpen() && baseOpen) {
            // The position of each label is the index matched in the when below; reordering labels
            // requires renumbering the branches. "Назад" at index 4 has no branch and only reaches
            // reloadView.
            dataArray = arrayOf("Очистить заказ", "Отменить заказ", "Корректировка", "Доставка", "Назад")
            val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
            builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray) { dialog, i ->
                    when (i) {
                        0 -> {
                            // Clearing is allowed only below state 3. The new empty list is
                            // assigned to both basketList and order.products, so both refer to the
                            // same list afterwards.
                            if (order.state < 3) {
                                basketList = ArrayList()
                                order.products = basketList
                                order.changed = true
                                order.saveToBase(ctx)
                            }
                        }
                        1 -> {
                            // Cancel sets state 9 with no state check. It then empties numBasOpen
                            // so the numerator no longer points at this order before
                            // checkOpenOrders runs.
                            order.state = 9
                            order.changed = true
                            order.saveToBase(ctx)
                            mAct.numerator.numBasOpen = ""
                            mAct.numerator.saveToBase(ctx)
                            checkOpenOrders()
                        }
                        2 -> {
                            // Correction here requires state below 4 (the internet menus use below
                            // 5) and moves the order back to state 2.
                            if (order.state < 4) {
                                order.state = 2
                                order.changed = true
                                order.saveToBase(ctx)
                            }
                        }
                        3 -> {
                            if (mAct.cafe.useDelivery) showAlertSetDelivery()
                        }
                    }
                    // Runs after every choice, including "Назад" and delivery when useDelivery is
                    // false.
                    reloadView()
                }

            // The dialog cannot be dismissed by back or an outside touch, so the user must pick an
            // entry, even if it is only "Назад".
            builder.setCancelable(false)
            builder.create()
            builder.show()
        } else showAlertOpenOrder()

    }

    // Вывод окна с интернет операциями
    fun menuOperationInet() {
        if (orderIsOpen() && baseOpen) {
            dataArray = arrayOf("Отменить заказ", "Корректировка", "Сменить стол", "Количество гостей", "Доставка", "Назад")
            val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
            builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray) { dialog, i ->
                    when (i) {
                        0 -> {
                            order.state = 9
                            order.changed = true
                            order.saveToBase(ctx)
                            mAct.numerator.numBasOpen = ""
                            mAct.numerator.saveToBase(ctx)
                            // The order is saved as state 9 before it is passed on, so the cooks,
                            // the kitchen monitor and the order monitor receive the cancelled
                            // state, each only when its mAct flag is on.
                            if (mAct.setPovar) mAct.addToCook(order)        // передаём заказ поварам
                            if (mAct.setMonitorCook) mAct.addToCookMonitor(order)          // передаём на монитор поваров
                            if (mAct.setMonitorOrder) mAct.addToOrderMonitor(order)       // передаём на монитор заказов
                            // Both ids are compared as strings. The waiter is notified only when
                            // the waiter mode is on and the order belongs to someone other than
                            // the current cashier.
                            if (mAct.cafe.useWaiter && order.waiter.toString() != mAct.numerator.kassirId.toString()) {
                                mAct.addOrderToWaiter(order)
                            }
                            // createChut copies order.state at call time, so the chat message
                            // records state 9.
                            createChut("заказ отменен продавцом")
                            checkOpenOrders()
                            reloadView()
                        }
                        1 -> {
                            if (order.state < 5) {
                                order.state = 2
                                order.changed = true
                                order.saveToBase(ctx)
                                reloadView()
                            }
                        }
                        2 -> {
                            // Changing the table is handed to the host through the "open table"
                            // string; nothing is saved here.
                            onButtonPressed("open table")
                        }
                        3 -> {
                            changeGosti()
                        }
                        4 -> {
                            if (mAct.cafe.useDelivery) showAlertSetDelivery()
                        }
                    }
                    reloadView()
                }

            builder.setCancelable(false)
            builder.create()
            builder.show()
        } else showAlertOpenOrder()
    }

    // Вывод окна с интернет и доставка операциями
    fun menuOperationInetShop() {
        if (orderIsOpen() && baseOpen) {
            dataArray = arrayOf("Отменить заказ", "Корректировка", "Доставка", "Назад")
            val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
            builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray) { dialog, i ->
                    when (i) {
                        0 -> {
                            // Same cancel as the internet menu, but without passing the order to
                            // cooks, monitors or a waiter.
                            order.state = 9
                            order.changed = true
                            order.saveToBase(ctx)
                            mAct.numerator.numBasOpen = ""
                            mAct.numerator.saveToBase(ctx)
                            createChut("заказ отменен продавцом")
                            checkOpenOrders()
                            reloadView()
                        }
                        1 -> {
                            if (order.state < 5) {
                                order.state = 2
                                order.changed = true
                                order.saveToBase(ctx)
                                reloadView()
                            }
                        }
                        2 -> {
                            if (mAct.cafe.useDelivery) showAlertSetDelivery()
                        }
                    }
                    reloadView()
                }

            builder.setCancelable(false)
            builder.create()
            builder.show()
        } else showAlertOpenOrder()
    }

    // Вывод окна с операциями с позициями в заказе
    fun menuOperationBasket() {
        if (orderIsOpen() && baseOpen) {
            // The size is numGuest + 5. Indexes 0..numGuest-1 are existing guests, numGuest is a
            // new guest, and four fixed entries follow. With numGuest = 2: "Гость 1", "Гость 2",
            // "Гость3", then the four fixed entries at 3..6.
            dataArray = Array<String>(numGuest + 5) { "" }
            var i = 0
            while (i < numGuest) {
                dataArray[i] = "Гость ${i+1}"
                i++
            }
            dataArray[numGuest] = "Гость${numGuest+1}"
            dataArray[numGuest+1] = "Отменить разделение"
            dataArray[numGuest+2] = "Блюдо выдано"
            dataArray[numGuest+3] = "Отменить выдачи"
            dataArray[numGuest+4] = "Назад"

            val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
            builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray) { dialog, i ->
                    when (i) {
                        // For a new guest, numGuest is incremented before it is assigned. With
                        // numGuest = 2, picking index 2 makes numGuest 3 and moves the selected
                        // items to guest 3.
                        numGuest -> {
                            numGuest++
                            for (index in selectBasket){
                                basketList[index].blindex= numGuest
                            }
                            // Sorting uses Basket's own compareTo. None of the guest branches
                            // calls saveToBase; they only set order.changed.
                            Collections.sort(basketList)
                            order.products = basketList
                            order.gosti = numGuest
                            order.changed = true
                        }
                        in 0..numGuest-1 -> {
                            for (index in selectBasket){
                                basketList[index].blindex= i+1
                            }
                            Collections.sort(basketList)
                            order.products = basketList
                            order.gosti = numGuest
                            order.changed = true
                        }
                        // Undoing the split puts every item, not only the selected ones, back to
                        // guest 1 and resets both the order's guest count and numGuest to 1.
                        numGuest+1 ->{
                            for (basket in basketList) {basket.blindex = 1}
                            order.products = basketList
                            order.gosti = 1
                            order.changed = true
                            numGuest = 1
                        }
                        numGuest+2 -> {
                            for (index in selectBasket){
                                basketList[index].status = 4
                            }
                            order.products = basketList
                            // checkOrderStatus runs after products is reassigned, so it sees the
                            // new item status 4.
                            order.checkOrderStatus()
                            order.changed = true
                        }
                        numGuest+3 -> {
                            // Resetting to status 0 does not call checkOrderStatus, unlike the
                            // branch above.
                            for (index in selectBasket){
                                basketList[index].status = 0
                            }
                            order.products = basketList
                            order.changed = true
                        }

                    }
                    reloadView()
                }

            builder.setCancelable(false)
            builder.create()
            builder.show()
        } else showAlertOpenOrder()
    }

    // Вывод окна с операциями пока заказ не завершен
    fun menuOperationClose() {
        if (orderIsOpen() && baseOpen) {
            dataArray = arrayOf("Корректировка", "Завершить", "Назад")

            val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
            builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray) { dialog, i ->
                    when (i) {
                        0 -> {
                            // Correction reopens the order at state 2, zeroes deliver and
                            // deliverer, and sets edit so the screen knows a correction is in
                            // progress.
                            order.state = 2
                            order.deliver = 0
                            order.deliverer = 0
                            order.changed = true
                            order.saveToBase(ctx)
                            edit = true
                            reloadView()
                        }
                        1 -> {
                            // Finishing is skipped for a return (state 7). Otherwise the order is
                            // set to state 6 and numBasOpen is cleared.
                            if (order.state != 7){
                                order.state = 6
                                order.changed = true
                                order.saveToBase(ctx)
                                edit = false
                                mAct.numerator.numBasOpen = ""
                                mAct.numerator.saveToBase(ctx)
                                reloadView()
                            }

                        }
                        // This menu calls reloadView only inside its branches, so "Назад" needs
                        // its own call.
                        2 -> {
                            reloadView()
                        }
                    }
                }

            builder.setCancelable(false)
            builder.create()
            builder.show()
        } else showAlertOpenOrder()
    }

    // Вывод окна с операциями возврата
    fun menuOperationBack(){
        if (orderIsOpen() && baseOpen) {
            dataArray = arrayOf( "Отменить", "Назад")

            val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
            builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray) { dialog, i ->
                    when (i) {
                        0 -> {
                            // The only action is cancellation to state 9; index 1 ("Назад") only
                            // reaches the reloadView after the when.
                            order.state = 9
                            order.changed = true
                            order.saveToBase(ctx)
                            mAct.numerator.numBasOpen = ""
                            mAct.numerator.saveToBase(ctx)
                            checkOpenOrders()
                            reloadView()
                        }
                    }
                    reloadView()
                }

            builder.setCancelable(false)
            builder.create()
            builder.show()
        } else showAlertOpenOrder()
    }

    // изменение количества товара, при 0 позиция удаляется
    fun changeAmount(amount: String) {
        // "0" or an empty string means delete. Other text goes to toInt, which throws
        // NumberFormatException on non-numeric input; "00" counts as a new amount, not a deletion.
        if (amount != "0" && amount.isNotEmpty()) {
            // An empty gtin marks an unmarked item. For marked items the amount cannot be edited
            // here and only the toast is shown.
            if (basket.gtin == "") {    // немаркированный товар
                if (order.state == 7) {    // возврат
                    // In a return the amount can only stay the same or go down. With basket.amount
                    // = 3, input "2" is applied and "5" is ignored.
                    if (basket.amount >= amount.toInt()) {
                        basket.amount = amount.toInt()
                        basket.setBasketSumma()
                    }
                } else {
                    basket.amount = amount.toInt()
                    basket.setBasketSumma()
                }
            } else {

                Toast.makeText(ctx, "Маркированный товар", Toast.LENGTH_SHORT).show()
            }
        } else {
            // A marked item (gtin neither empty nor "1") outside a return is not removed here. Its
            // position is stored in delProduct, removingMark is set, and the mark scan dialog is
            // opened, which leaves the removal to that flow.
            if (basket.gtin.isNotEmpty() && order.state != 7 && basket.gtin != "1") {
                product = basket
                delProduct = numBasket
                mAct.removingMark = true
                noWaitMark = false
                showAlertScanMark()
            } else { basketList.removeAt(numBasket) }
        }

        // Runs on every path, including the marked-item toast and a return amount that was
        // refused, so the order is always saved.
        order.products = basketList
        order.changed = true
        order.saveToBase(ctx)
        reloadView()
    }

    // Рассчет суммы к возврату
    fun calcReturnSumm() {
        // Drops the first character, the "в" that makeReturn prepends, to find the source order:
        // "в123" gives "123".
        val orderNum = order.order.substring(1)
        backOrder = Order().getFromBase(orderNum, ctx)
        // The payment split is read from the Kassa record of the source check, and each part is
        // copied into the return fields.
        val kassa = Kassa().getFromBaseByCheck(backOrder.order, 1, ctx)
        payNal = kassa.sumNal
        payBeznal = kassa.sumBeznal
        payKredit = kassa.sumKredit
        // For a card part, mAct.isSBP is set from this record: on when its comment holds "СБП", off
        // otherwise. Only otherwise, and only when set2can is on, is the transaction id kept.
        if (payBeznal > 0){
            mAct.isSBP = kassa.comment.contains("СБП")
            if (!mAct.isSBP && mAct.set2can) transactionID = kassa.transactionID
        }
        klientPhone = klient.phone


    }

    // Сделать из чека возврат
    fun makeReturn(){
        // The source order is reloaded from the base by number rather than copied from the current
        // order object.
        backOrder = Order().getFromBase(order.order, ctx)
        // The "в" prefix separates the return number from the source number; calcReturnSumm
        // depends on it being exactly one character.
        backOrder.order = "в" + backOrder.order
        backOrder.smena = mAct.numerator.smena
        // Creation, end and dead times are all set to the current time, and pay is reset to 0.
        backOrder.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
        backOrder.dend = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
        backOrder.dead = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
        backOrder.state = 7
        backOrder.pay = 0
        backOrder.waiter = mAct.numerator.kassirId
        var products = backOrder.products
        // Every item is relinked to the prefixed order number so that it is saved under the
        // return.
        for (basket in products) {
            basket.ordid = backOrder.order
        }
        backOrder.products = products
        backOrder.changed = true
        backOrder.saveToBase(ctx)
        // The return becomes the open order in the numerator and replaces the current order before
        // the view reloads.
        mAct.numerator.numBasOpen = backOrder.order
        mAct.numerator.saveToBase(ctx)
        order = backOrder
        reloadView()
    }

    // создает сообщение чата по заказу
    fun createChut(message: String) {
        // The message takes a snapshot of the order's number, inet index, state and pay at call
        // time, so callers change and save the order first.
        val chut = Chut()
        chut.index = order.inet
        chut.order = order.order
        chut.status = order.state
        chut.pay = order.pay
        chut.text = message
        chut.print = false
        chut.tip = 2
        chut.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
        chut.name = mAct.numerator.kassirFirstname
        chut.saveToBase(ctx)
    }

    // Изменить количество гостей
    fun changeGosti(){
        // Unlike the menus, this checks only orderIsOpen(), not baseOpen.
        if (orderIsOpen()) {
            dataArray = arrayOf(
                " 1 - * ",
                " 2 - * * ",
                " 3 - * * * ",
                " 4 - * * * * ",
                " 5 - * * * * * ",
                " 6 - * * * * * * ",
                " 7 - * * * * * * * ",
                " 8 - * * * * * * * * ",
                " 9 - * * * * * * * * * ",
                "10 - * * * * * * * * * * "
            )
            val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
            builder.setTitle("Количество гостей")
                .setIcon(R.drawable.users).setItems(dataArray) { dialog, i ->
                    order.gosti = i + 1
                    order.changed = true
                    order.saveToBase(ctx)
                    reloadView()
                }
            builder.setCancelable(false)
            builder.create()
            builder.show()
        } else showAlertOpenOrder()
    }

    fun selectWaiter(){
        if (orderIsOpen()) {
            order.changed = true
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
                        order.changed = true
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
            order.changed = true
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
                this.order.changed = true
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
        // hasTillOrder is set by any stored open order with inet 0 and turns the basket icon red.
        // Orders with another inet value turn the internet icon red, and any of those with status
        // 0 also trigger the warning toast.
        var hasTillOrder = false
        var hasInetOrder = false
        var hasUnconfirmedInetOrder = false
        val orderList = OpenOrder.getFromBase(ctx!!)
        for (order in orderList) {
            if (order.inet == 0) {
                hasTillOrder = true
            } else {
                if (order.status == 0) {
                    hasInetOrder = true
                    hasUnconfirmedInetOrder = true
                } else {
                    hasInetOrder = true
                }
            }
        }
        // Both counters are counted from the freshly loaded orderList, and the numerator is saved
        // at the end.
        mAct!!.numerator.colOrders = orderList.count { it.inet == 0 }
        mAct!!.numerator.colInternetOrders = orderList.count { it.inet != 0 }
        if (hasTillOrder) {
            // Icons change only on API 21 and above, because getDrawable with a theme argument
            // exists from that level; older devices keep their current icon.
            if (Build.VERSION.SDK_INT >= 21)
                btOpenOrder.setImageDrawable(mAct!!.resources.getDrawable(R.drawable.basket_red, null))
        } else {
            if (Build.VERSION.SDK_INT >= 21)
                btOpenOrder.setImageDrawable(mAct!!.resources.getDrawable(R.drawable.basket, null))
        }
        if (hasInetOrder) {
            if (Build.VERSION.SDK_INT >= 21)
                btOrderInet.setImageDrawable(mAct!!.resources.getDrawable(R.drawable.eath_red, null))
            if (hasUnconfirmedInetOrder)
                mAct!!.yellowToast("Есть неподтвержденные интернет заказы")
        } else {
            if (Build.VERSION.SDK_INT >= 21)
                btOrderInet.setImageDrawable(mAct!!.resources.getDrawable(R.drawable.earth, null))
        }
        mAct!!.numerator.saveToBase(ctx!!)
    }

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
                        // listAction holds copies of the lines, so merging adds this line's amount
                        // into the first collected copy with the same option and recomputes that
                        // copy's summa; the order's own lines stay as they are.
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
                            listAction += basketList[i].let { l -> Basket().apply { optionId = l.optionId; option = l.option
                                portion = l.portion; price = l.price; amount = l.amount; summa = l.summa; action = act } }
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
                                    // the first existing line with the same option, and no new
                                    // line is added.
                                    if (prod.sum == "True" && prod.akcis != "1") {
                                        for (i in list.indices) {
                                            if (list[i].optionId.toString() ==
                                                product.optionId.toString()) {
                                                val amount = list[i].amount + product.amount
                                                list[i].amount = amount
                                                list[i].setBasketSumma()
                                                addInList = false
                                                break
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

    fun showAlertOpenNewOrder() {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("Открытие нового чека")
            .setMessage("Система налогообложения отличается от других товаров в заказе. Будет открыт новый заказ")
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
            }
        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertBadLogin() {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("Смените пользователя")
            .setMessage("Смена открыта под другим пользователем.\n Кассовые операции недоступны.\n Кассир: ${mAct.numerator.kassirLastName}")
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
            }
        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertOpenOrder() {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("Откройте заказ")
            .setMessage("нет открытого заказа.")
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
            }
        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertOpenKlient() {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("Выберите клиента")
            .setMessage("Для выполнения выбранного действия выберите клиента.")
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
                onButtonPressed("klient")
            }
        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertVoidAddress() {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("Нет адреса доставки")
            .setMessage("Введите у клиента адрес доставки")
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
            }
        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertSetDelivery() {
        var mess = ""
        var tit = ""
        if (order.deliver == 1) {
            tit = "Отмена доставки заказа"
            mess = "Отменить доставку заказа?"
        } else {
            tit = "Отправка заказа в доставку"
            mess = "Отправить заказ в доставку?"
        }
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle(tit)
            .setMessage(mess)
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
                setDelivery()
            }
            .setNegativeButton("Нет") { _, _ ->
            }
        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertScanMark() {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("Найден подакцизный товар")
            .setMessage("Отсканируйте марку.")
            .setCancelable(false)
            .setNeutralButton("Брак марки"){ _, _ ->
                setMarkData("1","","","","")
            }
            .setNegativeButton("Отмена") { _, _ ->
                noWaitMark = true
                delProduct = -1
                mAct.removingMark = false
                closeAlertScanMark()
            }
        skanMark = builder.create()
        skanMark!!.show()
    }

    fun showAlertDeleteMark() {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("Удаляется маркированный товар")
            .setMessage("Отсканируйте марку.")
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
            }
        skanMark = builder.create()
        skanMark!!.show()
    }

    fun closeAlertScanMark() {
        if (skanMark != null) {
            skanMark!!.dismiss()
        }
    }

    fun showAlertSdacha(summ: String, text: String) {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = layoutInflater
        // The view is inflated again on each call and kept in a shared property, so only the
        // latest change dialog is held there.
        viewSdacha = inflater.inflate(R.layout.sdacha_dialog, null) as LinearLayout

        builder.setView(viewSdacha)
            .setCancelable(true)
        val tvText = viewSdacha.findViewById<TextView>(R.id.tvText)
        val tvSdacha = viewSdacha.findViewById<TextView>(R.id.tvSdacha)

        tvText.text = text
        tvSdacha.text = summ

        val dialog = builder.create()
        dialog.show()
    }

    //платит пользователь и пишет в базу
    fun makePayment(
        tipOper: Int,
        sumBonus: Int,
        sumNal: Int,
        sumBeznal: Int,
        vnes: Int,
        sdacha: Int,
        plusSkidka: Int,
        comment: String,
        persId: Int
    ) {
        baseOpen = false
        if (!isCafe) sendToMonitors()
        intBeznal = sumBeznal
        if (sdacha > 0) {
            // Change is passed in whole units and always printed with zero minor units, for
            // example sdacha 5 gives "5.00" plus a currency suffix.
            var text = String.format("%d.%02d", sdacha, 0)
            text = text + "\u0440"
            showAlertSdacha(text, "сдача")
        }

        //номер чека
        kassa = Kassa()
        // The next check number is saved to the numerator before the receipt is saved, so each
        // payment uses up a number even if a later step fails.
        kassa.num = mAct.numerator.numCheck + 1
        mAct.numerator.numCheck = kassa.num
        mAct.numerator.saveToBase(ctx)

        kassa.smena = smena.numSmena
        val date: String = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
        kassa.date = date
        kassa.tip = tipOper
        kassa.numDok = order.order
        // Cash and change are multiplied by 100 here, while card and bonus sums are stored as
        // received.
        kassa.sumNal = sumNal * 100
        kassa.sumBeznal = sumBeznal
        kassa.sumBonus = sumBonus
        kassa.sumSkidka = order.sumSkidka + plusSkidka
        kassa.sumSdacha = sdacha * 100
        kassa.uuid = UUID.randomUUID().toString()

        // A check counts as empty when it has no cash, no card sum and is not on credit;
        // bonus-only payments count as empty.
        val isNotVoidCheck = ((sumNal != 0) || (sumBeznal != 0) || (isKredit))
        //проверить данные кредита
        if (isKredit) {
            // The credit uses the order discount from before plusSkidka is added further down, for
            // example summa 1000 and sumSkidka 100 give 900.
            kassa.sumKredit = order.summa - order.sumSkidka
        } else kassa.sumKredit = 0

        kassa.idKontragent = persId
        kassa.comment = comment
        kassa.fd = ""
        kassa.fp = ""
        kassa.frtime = ""
        // A terminal transaction id is copied only for card payments that go through the terminal
        // and are not SBP; transactionItem must be set by then, or the !! throws.
        if (mAct.set2can && kassa.sumBeznal > 0 && !mAct.isSBP) {
            kassa.transactionID = mAct.transactionItem!!.id
        }
        kassa.saveToBase(ctx)

        //отправка сдачи на монитор покупателя
        if (mAct.setMonitorBuyer) {
            val link = Constants.SERVERADDRESS + "/rec/" + kassa.uuid
            var message = ""
            // sumSdacha is in minor units, so 500 becomes the message "5.00"; with no change an
            // empty message is still sent with the link.
            if (kassa.sumSdacha > 0) {
                message =
                    String.format("%d.%02d", kassa.sumSdacha / 100, kassa.sumSdacha % 100)
            }
            mAct.sendSdachaToBuyerMonitor(message, link)
        }

        // pay 1 marks a real check with a KKM present; an empty check or no KKM gives pay 2.
        if (isNotVoidCheck && kkmPresent) {
            order.pay = 1
        } else {
            order.pay = 2
        }

        // The extra discount is added before calcDiscont and checkOrderStatus, so both see the
        // updated total.
        order.sumSkidka = order.sumSkidka + plusSkidka
        order.calcDiscont()
        //определяю закрыт ли заказ полностью по сумме
        order.checkOrderStatus()
        order.changed = true
        order.saveToBase(ctx)
        //списываем продукты, если первый платеж
        if (mAct.firstPay) {
            mAct.outProducts(order)
        }
        edit = false

        if (sumNal > 0) {
            smena.colKassa = smena.colKassa + 1
            smena.sumKassa = smena.sumKassa + sumNal * 100
            smena.closeSumma = smena.closeSumma + sumNal * 100
        }
        if (sumBeznal > 0) {
            smena.colBeznal = smena.colBeznal + 1
            smena.sumBeznal = smena.sumBeznal + sumBeznal
        }
        if (sumBonus > 0) {
            smena.colBonus = smena.colBonus + 1
            smena.sumBonus = smena.sumBonus + sumBonus
        }
        // The shift adds the order's whole discount, earlier ones included, not only plusSkidka.
        if (order.sumSkidka > 0) {
            smena.colSkidka = smena.colSkidka + 1
            smena.sumSkidka = smena.sumSkidka + order.sumSkidka
        }
        //внутренний заказ (inet == 0) или интернет-заказ
        if (order.inet == 0) {
            smena.colOrders = smena.colOrders + 1
        } else smena.colInternetOrders = smena.colInternetOrders + 1
        if (isKredit) {
            smena.colKredit = smena.colKredit + 1
            smena.sumKredit = smena.sumKredit + kassa.sumKredit
        }
        smena.saveToBase(ctx)
        //Отпрпвляем в базу официанту если указан
        if (mAct.cafe.useWaiter && (order.waiter.toString() != mAct.numerator.kassirId.toString())) {
            mAct.addOrderToWaiter(order)
        }

        if (order.inet == 1) {
            createChut("Ваш заказ выполнен, пожалуйста оставьте отзыв")
        }

        //создание чека Продажи
        createPayCheck()
        //настойки создания заказа
        mAct.numerator.numBasOpen = ""
        // Resetting numBasOpen and these flags before checkOpenOrders and reloadView lets the
        // screen show no order as open.
        baseOpen = true
        edit = false
        checkOpenOrders()
        reloadView()
        if (mAct.kkmPresent) mAct.startFiscal()
    }

    fun makeReturnBeznal(step: String) {
        // Step "0" with a terminal only starts the wait; the refund itself goes on when twoCanPay
        // calls back with step "1".
        if (mAct.set2can && step == "0") {
            //проверка оплаты
            mAct.waitTerminalAnswer = true
            showPaymentDialog()
            //дальше идет проверка и вызов снова
        } else {
            order.pay = 1
            paybackOrder()
        }
    }

    fun twoCanPay(transactionItem: TransactionItem?) {
        //вернулась транзакция оплаты
        if (mAct.waitTerminalAnswer) {
            mAct.waitTerminalAnswer = false
            mAct.transactionItem = transactionItem
            makeReturnBeznal("1")
        }
    }

    fun paybackOrder() {
        isKredit = false
        // A kassa with neither cash nor card is treated as a credit sale.
        if ((kassa.sumNal == 0) && (kassa.sumBeznal == 0)) isKredit = true
        // pay 0 means the payment has not been refunded yet; once pay is 1 the else branch makes
        // the return check.
        if (order.pay == 0) {
            // можно возвращать  является прихоодом
            if ((kassa.sumBeznal > 0) && (kassa.sumNal <= inCashSumm)) {
                if (mAct.isSBP) {
                    mAct.cancelSBP(kassa.sumBeznal, order)
                } else {
                    makeReturnBeznal("0")
                }
            } else if ((kassa.sumNal) <= inCashSumm) {
                //хватает наличку взять со смены
                order.pay = 1
                order.changed = true
                order.saveToBase(ctx)
                paybackOrder()
            }
        } else {
            //создаем чек возврата
            order.changed = true
            order.saveToBase(ctx)
            createBackCheck()
            mAct.numerator.numBasOpen = ""
            baseOpen = true
            reloadView()
            if (mAct.kkmPresent) mAct.startFiscal()
        }
    }

    private fun makePayBack(comment: String) {
        mAct.numerator.numCheck = mAct.numerator.numCheck + 1 // увеличиваем номер чека
        mAct.numerator.saveToBase(ctx)
        inCashSumm = smena.closeSumma
        kassa = Kassa()
        kassa.tip = 4
        kassa.uuid = UUID.randomUUID().toString()  // генерится случайный UUID
        kassa.comment = "возврат покупки $comment"  // комментарий
        kassa.fd = ""
        kassa.fp = ""
        kassa.frtime = ""
        kassa.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")  // дата операции
        kassa.smena = mAct.numerator.smena
        kassa.sumNal = 0
        kassa.sumBeznal = 0
        kassa.sumSkidka = 0
        kassa.sumKredit = 0
        kassa.num = mAct.numerator.numCheck
        kassa.numDok = order.order
        kassa.idKontragent = mAct.numerator.kassirId
        calcReturnSumm()
        val summZakaz = order.summa - order.sumSkidka
        if (order.sumSkidka > 0) kassa.sumSkidka = order.sumSkidka
        if (payNal > 0 || payBeznal > 0) {
            if (payNal >= summZakaz) { //оплачено наличными
                kassa.sumNal = summZakaz
                kassa.sumBeznal = 0
            } else { // оплачено безналичными
                if (payBeznal >= summZakaz) {
                    kassa.sumNal = 0
                    kassa.sumBeznal = summZakaz
                } else {
                    kassa.sumBeznal = payBeznal
                    kassa.sumNal = summZakaz - payBeznal
                }
            }
        } else {
            kassa.sumKredit = summZakaz
            kassa.sumNal = 0
            kassa.sumBeznal = 0
            kassa.fd = "0"
        }
        if (kassa.sumNal <= inCashSumm) { //сумма наличных в заказе меньше суммы в кассе
            kassa.saveToBase(ctx)  // сохранение заказа на возврат в БД
            if (kassa.sumNal > 0) {
                // копейки не выводятся
                val str =
                    kassa.sumNal / 100
                val str1 = 0
                val mas2 = String.format("%d.%02d", str, str1) + "р"
                showAlertSdacha(mas2, "возврат")
            }
            smena.colKassaBack = smena.colKassaBack + 1  // количество возвратов + 1
            smena.sumKassaBack = smena.sumKassaBack + summZakaz  // сумма возвратов + сумма заказа
            smena.sumBeznal = smena.sumBeznal - kassa.sumBeznal  // сумма безнала - сумма безнал расчета
            smena.sumKredit = smena.sumKredit - payKredit  // сумма долгов - сумма долгов заказа
            smena.closeSumma =
                smena.closeSumma - kassa.sumNal  // сумма в кассе - сумма нал расчета
            smena.saveToBase(ctx)
            if (mAct.setMonitorCook)
                mAct.addToCookMonitor(order)
            if (mAct.setPovar)
                mAct.addToCook(order)
            if (kassa.sumNal == 0 && kassa.sumBeznal == 0) {
                order.pay = 1
                order.changed = true
                order.saveToBase(ctx)
            }
            clearMarking()
            paybackOrder()
        } else {
            showAlertSdacha("ошибка", "нет суммы в кассе")
        }
    }

    private fun showPaymentDialog() {
        val reversePaymentContext = ReversePaymentContext()
        reversePaymentContext.transactionID = transactionID
        if (payBeznal == kassa.sumBeznal)
            reversePaymentContext.action = PaymentController.ReverseAction.CANCEL
        else
            reversePaymentContext.action = PaymentController.ReverseAction.RETURN
        reversePaymentContext.returnAmount = kassa.sumBeznal / 100.0
        reversePaymentContext.currency = mAct.CURRENCY
        reversePaymentContext.extID = "norvilio"

        reversePaymentContext.setSuppressSignatureWaiting(true)
        reversePaymentContext.setNFC(false)

        val dialog =
            ReversePaymentDialog(mAct, reversePaymentContext, this)
        dialog.show()
    }

    fun showBackAlert() {
        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.maxLines = 2

        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(input)
            .setTitle("Введите причину возврата")
            .setPositiveButton("Ввод") { _, _ ->
                var str = input.text.toString()
                if (str.isNotEmpty()) {
                    if (str.length > 32)
                        str = str.substring(0, 32)
                }
                makePayBack(str)
            }
        val alert = builder.create()
        alert.show()
    }

    fun showInputAdminPassword() {
        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.maxLines = 1

        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(input)
            .setTitle("Введите пароль администратора")
            .setPositiveButton("Ввод") { _, _ ->
                if (input.text.isNotEmpty()) {
                    val str = input.text.toString()
                    val per = Personal().getFromBase(4, ctx)
                    if (AuthorisationFragment.toMD5(str) == per.password) {
                        menuOperationClose()
                    }
                }
            }
        val alert = builder.create()
        alert.show()
    }

    fun selectedKlient(klientId: Int) {
        if (mAct.smenaOpen) {
            if (mAct.numerator.numBasOpen.isEmpty()) {
                newCheck()
            }
            order.klient = klientId
            klient = Klient().getFromBaseByKid(klientId, ctx)
            order.skidka = klient.skidkaId
            reloadView()
        }
    }

    fun selectTable(numStol: Int) {
        if (mAct.smenaOpen) {
            if (mAct.numerator.numBasOpen.isEmpty()) {
                newCheck()
            }
            order.table = numStol
            order.changed = true
            order.saveToBase(ctx)
        }
    }

    fun setDelivery() {
        if (order.deliver == 1) { //если установлена отмена доставки
            order.deliver = 0
            order.deliverer = 0
            order.state = 1
            order.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
            order.dead = DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", 60)
        } else {    // если доставка установливается
            if (order.klient == 0) {
                showAlertOpenKlient()
            } else {
                val klient = Klient().getFromBaseByKid(order.klient, ctx)
                if (klient.address.isNullOrEmpty()) {
                    showAlertVoidAddress()
                } else {
                    order.deliver = 1
                    order.setStatusOrder(4, ctx)  // доставка
                    order.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                    order.dead = DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", 60)
                }
            }
        }
        order.changed = true // метка для обновления заказа с сервером
        order.saveToBase(ctx)
        if (order.deliverer == 0)
            onButtonPressed("open delivery") // открытие формы выбора доставщика
        checkOpenOrders() // проверка общей суммы заказов
        reloadView() // вывод заказов
    }

    fun setDriver(driverId: Int) {
        if (orderIsOpen()) {
            if (order.deliver == 0) {
                order.deliverer = driverId
                setDelivery()
            } else {
                order.deliverer = driverId
                order.changed = true // метка для обновления заказа с сервером
                order.saveToBase(ctx)
                reloadView()
            }
            checkOpenOrders()
        }
    }

    private fun printBasket() {
        for (sklad in sklads) {
            if (sklad.printer) {
                val prn = Printer().getFromBaseBySklad(sklad.id, ctx)
                if (prn.id > 0) {
                    prn.clearCommandList() // очистка команд принтеру
                    prn.initPrinterPos() // инициализация принтера
                    prn.setFont(0) // шрифт А
                    var numWith: Int
                    var spacer: String
                    val header: String
                    if (prn.width <= 42) {
                        header = " Блюдо               Количество \n"
                        spacer = "--------------------------------\n"
                        numWith = 32
                    } else {
                        header = " Блюдо                               Количество \n"
                        spacer =
                            "------------------------------------------------\n"
                        numWith = 48
                    }
                    prn.addText(
                        "Заказ: " + order.order.split("-")[1] + "\n",
                        17,
                        "center"
                    )  // установка текста
                    var fill = "Дата: " + order.date
                    var fill2 = Printer.probelCheck("Дата: " + order.date + sklad.name, numWith)
                    prn.addText(fill + fill2 + sklad.name + "\n", 0, "left")
                    if (mAct.cafe.useWaiter) {
                        waiter.getFromBase(order.waiter, ctx)
                        prn.addText(
                            "Официант: " + waiter.lastName + " " + waiter.firstName + "\n",
                            0,
                            "left"
                        )
                    }
                    prn.addText(spacer, 0, "center")
                    prn.addText(klient.name + " " + klient.phone + "\n", 0, "right")
                    fill = ""
                    if (mAct.cafe.useTable)
                        fill = "Стол #" + order.table
                    fill2 = "Гостей #" + order.gosti
                    fill += Printer.probelCheck(fill + fill2, numWith) + fill2 + "\n"
                    prn.addText(fill, 0, "center")
                    prn.addText(spacer, 0, "center")
                    prn.addText(header, 0, "center")
                    prn.addText(spacer, 0, "center")
                    var inPrint = false
                    val sum = basketList.size
                    for (i in 0 until sum) {
                        val posit: Basket = basketList[i]
                        if (posit.sklad.toString() == sklad.id.toString()) {
                            inPrint = true
                            var kolName = (i + 1).toString() + "."
                            var summForm = " (" + posit.option + ") x " + posit.amount
                            if (posit.option.contains("весовой", false))
                                summForm = " (" + posit.option + ") x " + posit.amount + posit.unit
                            if (posit.blindex != 0)
                                kolName = "" + posit.blindex + "-" + kolName
                            else
                                kolName = "--" + kolName
                            fill = kolName + posit.name + summForm
                            fill2 =
                                posit.name.uppercase(Locale.ROOT)
                            fill2 = kolName + fill2 + Printer.probelCheck(fill, numWith) + summForm
                            prn.addText("$fill2\n", 0, "left")

                        }
                    }
                    prn.addText(spacer, 0, "center")
                    for (str in Chut.getFromBaseForPrint(order.order, ctx)) {
                        prn.addText("${str.text}\n", 0, "center")
                    }
                    prn.addBarcode(order.order.split("-")[1]) // добавить штрихкод
                    prn.addPrintCut() // команда отрезания бумаги
                    if (inPrint)
                        mAct.addPrinter(prn)
                }
            }
        }
    }

    fun createSlip() {
        val listForPrint = ArrayList<String>()
        val item: TransactionItem? = mAct.transactionItem

        listForPrint.add(mAct.bankName.toString())
        listForPrint.add(mAct.clientName.toString())
        listForPrint.add(mAct.clientLegalName.toString())
        listForPrint.add(mAct.clientPhone.toString())
        listForPrint.add(mAct.clientWeb.toString())
        listForPrint.add("Дата и время операции: " + item!!.date)
        listForPrint.add("Номер терминала: " + item.terminalName)
        listForPrint.add("Номер чека: " + item.invoice)
        listForPrint.add("Карта: " + item.card.iin + " " + item.card.panMasked)
        listForPrint.add("Код подтверждения: " + item.approvalCode)

        if (item.emvData != null) {
            listForPrint.add("AID: " + item.emvData?.get("AID"))
            listForPrint.add("TSI: " + item.emvData?.get("TSI"))
            listForPrint.add("TVR: " + item.emvData?.get("TVR"))
        }

        listForPrint.add("Сумма: " + item.amount)
        listForPrint.add("Комиссия: 0.00")
        listForPrint.add("Статус: УСПЕШНО")
        if (mAct.isRequiresSignature)
            listForPrint.add("Подпись клиента: _______________\n")
        else
            listForPrint.add("Подтверждено вводом PIN\n")

        if (mAct.printerPresent && mAct.cafe.kkmprint == "False") {
            val prn = Printer().getFromBase(mAct.cafe.printer, ctx)
            prn.clearCommandList() // очистка команд принтеру
            prn.initPrinterPos() // инициализация принтера
            prn.setFont(1)
            for (dat in listForPrint) {
                prn.addText(dat, 0, "left")
            }
            prn.addPrintCut() // команда отрезания бумаги
            mAct.addPrinter(prn)
        } else if (fptr != null && mAct.cafe.kkmprint == "True") {
            val fptr1 = fptr as IFptr
            fptr1.open()
            fptr1.beginNonfiscalDocument()

            for (dat in listForPrint) {
                // Устанавливаем текст печатаемой строки
                fptr1.setParam(65536, dat)
                // Устанавливаем выравнивание текста
                fptr1.setParam(
                    65538,
                    1
                )
                // Выводим текст на печать
                fptr1.printText()
            }

            fptr1.endNonfiscalDocument()
            fptr1.close()
        } else if (shtrih != null && mAct.cafe.kkmprint == "True") {
            val shtrihHelper = Shtrih()
            try {
                shtrihHelper.startNonFiscal(shtrih!!)
                for (dat in listForPrint) {
                    shtrihHelper.addText(shtrih!!, dat)
                }
                shtrihHelper.endNonFiscal(shtrih!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    // Builds the printed receipt (header, order lines, totals, payment and fiscal data),
    // queues it for the receipt printer and then sends the order to the server.
    fun createPayCheck(){
        // The slip is requested before the receipt gate below, so it is produced even when no
        // receipt is printed.
        if(mAct.set2can && intBeznal>0&&!mAct.isSBP)createSlip()
        // The receipt is built only when a printer is present, kkmprint is the string "False" and
        // printReceipt is on.
        if(  mAct.printerPresent && (mAct.cafe.kkmprint=="False") &&  mAct.printReceipt)
        {
            // A receipt is printed only for a stored record with num above 0; order!! throws if no
            // order is set.
            val kassa = Kassa().getFromBaseByCheck(order!!.order,1,ctx)
            if(kassa.num>0){
                val check = Printer().getFromBase(mAct.cafe.printer,ctx)
                check.clearCommandList()
                check.initPrinterPos()
                check.setFont(1)

                // with is the line width used for padding; wTovar and wHeaderRight are the second
                // addText argument, which is 1 in the default layout and 17 and 16 in the wider
                // ones.
                var width = check.width
                var wTovar = 1
                var wHeaderRight = 1

                var sline = "--------------------------------\n"
                var sheader = "Товар     Цена х Кол-во = Сумма \n"

                // narrow paper keeps the short layout, 42 chars and wider paper (printed as 64) get the long one
                when{
                    // Any width above 42 is forced to 64, so wide paper always gets the 64-column
                    // rules and header.
                    check.width>42-> {
                        width = 64
                        sline = "----------------------------------------------------------------\n"
                        sheader = " Товар                                Цена х Количество = Сумма \n"
                        wTovar = 17
                        wHeaderRight = 16
                    }
                    check.width==42-> {
                        sline = "------------------------------------------\n"
                        sheader = " Товар          Цена х Количество = Сумма \n"
                        wTovar = 17
                        wHeaderRight = 16
                    }
                }


                if(mAct.cafe.bannerChek.length>0){

                    check.addText(mAct.cafe.bannerChek,0,"center")
                }


                check.addText("${mAct.cafe.namecafe}\n",wTovar,"center")
                check.addText("${mAct.cafe.address}\n",0,"center")
                // Prints the part of the order id after the first "-"; an id without "-" throws
                // IndexOutOfBoundsException.
                check.addText("заказ: ${order!!.order.split("-")[1]}\n",wTovar,"right")

                check.addText("Покупатель: ${klient.name} ${klient.phone}\n",0,"left")
                var s = order!!.date
                // When dend is longer than 11 characters, everything from index 11 onward is
                // appended to the date after a "-".
                if(order!!.dend.length>11){
                    s = order!!.date+"-"+order!!.dend.substring(11)

                }
                var x = "Кассир ${mAct.numerator.kassirLastName}"

                // Cashier on the left and date on the right, joined by the fill that
                // Printer.probelCheck returns for the combined text.
                var x2 = x+ Printer.probelCheck(x+s,width)+s
                check.addText("${x2}",0,"left")
                var x1 = "Смена #${order!!.smena}"
                var x2check = "Чек #${kassa.num}"
                var x0=" "

                if(mAct.cafe.useTable)x0 = "Стол #${order!!.table}"
                var x3 = " "
                if(order!!.gosti>1)x3 = "Гостей #${order!!.gosti}"
                var words = Printer.probelCheck(x1+x2check+x0+x3,width)
                // Only the last third of the fill is kept, and it is reused as the separator
                // between the four fields. For example, a 9-character fill keeps its last 3
                // characters.
                x2 = words.substring(words.length-words.length/3)
                check.addText("${x1}${x2}${x2check}${x2}${x0}${x2}${x3}\n",0,"center")

                check.addText(sline,0,"center")
                check.addText(sheader,0,"center")

                var basketItem:Basket
                var stitle:String
                var sumS:String
                var sumi:Int
                var weightTovar:Boolean
                var priceS:String
                for (i in 0 until basketList.size){
                    basketItem = basketList[i]
                    weightTovar = false
                    // Amounts are in kopecks. For a weight item the line sum is
                    // price*amount/portion with integer division: 15000*250/100 gives 37500,
                    // printed as "=375.00".
                    sumi = (basketItem.price*basketItem.amount)
                    if(basketItem.option.contains("весовой")){
                        weightTovar = true
                        sumi = sumi/basketItem.portion
                    }
                    // The %d.%02d pattern with /100 and %100 turns kopecks into rubles, for
                    // example 12345 becomes 123.45.
                    sumS = String.format("=%d.%02d",(sumi)/100,(sumi)%100)
                    if(weightTovar){

                        priceS = "${basketItem.portion}${basketItem.unit}-"+String.format("%d.%02d",(basketItem.price)/100,(basketItem.price)%100)+
                                "x"+basketItem.amount+basketItem.unit

                    }else {
                        priceS = "${basketItem.portion}${basketItem.unit}-"+String.format("%d.%02d",(basketItem.price)/100,(basketItem.price)%100)+
                                "x"+basketItem.amount

                    }


                    stitle = "${i+1}."+"${basketItem.name} (${basketItem.option}) "
                    // A gtin longer than one character adds the [M] mark to the item title.
                    if(basketItem.gtin.length>1)stitle+="[M]"
                    x2 = stitle+ Printer.probelCheck(stitle+priceS+sumS,width)+priceS+sumS
                    check.addText("${x2}\n",0,"left")
                }

                // Delivery, service and time lines continue the numbering after the last basket
                // item.
                var keyb_bl = basketList.size

                if(order!!.sumDelivery>0){
                    sumS = String.format("%d.%02d",(order!!.sumDelivery)/100,(order!!.sumDelivery)%100)
                    keyb_bl++
                    x2 = "${keyb_bl}."+"ДОСТАВКА:"+ Printer.probelCheck("${keyb_bl}."+"ДОСТАВКА:"+sumS,width)+ sumS
                    check.addText("${x2}\n",0,"left")
                }

                if(order!!.sumService>0){
                    sumS = String.format("%d.%02d",(order!!.sumService)/100,(order!!.sumService)%100)
                    keyb_bl++
                    x2 = "${keyb_bl}."+"ОБСЛУЖИВАНИЕ:"+ Printer.probelCheck("${keyb_bl}."+"ОБСЛУЖИВАНИЕ:"+sumS,width)+ sumS
                    check.addText("${x2}\n",0,"left")
                }

                if(order!!.sumTimer>0){
                    sumS = String.format("%d.%02d",(order!!.sumTimer)/100,(order!!.sumTimer)%100)
                    keyb_bl++
                    x2 = "${keyb_bl}."+"ВРЕМЯ:"+ Printer.probelCheck("${keyb_bl}."+"ВРЕМЯ:"+sumS,width)+ sumS
                    check.addText("${x2}\n",0,"left")
                }

                // The discount line is printed only for a positive sumSkidka, right-aligned with a
                // fixed fill width of 21.
                if(kassa.sumSkidka>0) {
                    sumS =    String.format("%d.%02d",(kassa.sumSkidka)/100,(kassa.sumSkidka)%100)
                    x2 = "СКИДКА:"+  Printer.probelCheck("СКИДКА:"+sumS,21)+ sumS
                    check.addText("${x2}\n",wHeaderRight,"right")
                }


                // the total stays in sum$ for the fiscal QR code below
                sumS =   String.format("%d.%02d",(kassa.sumBeznal+kassa.sumNal+kassa.sumKredit)/100,(kassa.sumBeznal+kassa.sumNal+kassa.sumKredit)%100)
                // The total is the sum of the card, cash and credit payments from the Kassa
                // record; bonuses are not included.
                x2 = "ИТОГ:"+ Printer.probelCheck("ИТОГ:"+sumS,21)+ sumS
                check.addText("${x2}\n",wTovar,"right")


                check.addText(sline,0,"center")


                var sumPay:String
                x = ""
                // A bonus payment and a cash payment each add a cash-drawer-open command to the
                // printer queue.
                if(kassa.sumBonus>0){

                    sumPay = String.format("%d.%02d",(kassa.sumBonus)/100,(kassa.sumBonus)%100)
                    x += "ВНЕСЕНО:\n  БОНУСАМИ: ${sumPay}\n"
                    check.addCashboxOpen()

                }else
                    x += "ВНЕСЕНО:\n"

                // The cash line shows sumNal plus sumSdacha, the cash actually handed over, and
                // always prints zero kopecks.
                if((kassa.sumNal+ kassa.sumSdacha) > 0){

                    sumPay = String.format("%d.%02d",(kassa.sumNal+ kassa.sumSdacha)/100,0)
                    x += "  НАЛИЧНЫМИ: ${sumPay}\n"
                    check.addCashboxOpen()

                }
                if(kassa.sumBeznal>0) {
                    sumPay =
                        String.format("%d.%02d", (kassa.sumBeznal) / 100, (kassa.sumBeznal) % 100)
                    x += " ЭЛЕКТРОННО: ${sumPay}\n"

                }
                if(kassa.sumKredit>0){
                    sumPay = String.format("%d.%02d",(kassa.sumKredit)/100,(kassa.sumKredit)%100)
                    x+= " КРЕДИТ: ${sumPay}\n"
                }


                check.addText(x,0,"left")

                // Change is printed as a separate line after the payment block.
                if(kassa.sumSdacha>0){
                    sumPay = String.format("%d.%02d",(kassa.sumSdacha)/100,0)
                    x2 = "СДАЧА:   ${sumPay}\n"
                    check.addText("${x2}",0,"left")
                }



                check.addText(sline,0,"center")
                // card payment details from the acquiring terminal
                if(mAct.set2can && kassa.sumBeznal>0 && !mAct.isSBP){

                    val transactionItem: TransactionItem? = mAct.transactionItem
                    if(transactionItem!=null){
                        check.addText(mAct.bankName+" ",0,"left")
                        check.addText(mAct.clientName+" ",0,"left")
                        check.addText(mAct.clientLegalName+" ",0,"left")
                        check.addText(mAct.clientPhone+" ",0,"left")
                        check.addText(mAct.clientWeb.toString(),0,"left")
                        check.addText("Дата и время операции: ${transactionItem.date}",0,"left")
                        check.addText("Номер терминала: ${transactionItem.terminalName}",0,"left")
                        check.addText("Номер чека: ${transactionItem.invoice}",0,"left")
                        check.addText("Карта: ${transactionItem.card.iin} ${transactionItem.card.panMasked}",0,"left")
                        check.addText("Код подтверждения: ${transactionItem.approvalCode}",0,"left")
                        // The AID, TSI and TVR lines are printed only when emvData is not null.
                        if(transactionItem.emvData!=null){
                            check.addText("AID: ${transactionItem.emvData["AID"]} ",0,"left")
                            check.addText("TSI: ${transactionItem.emvData["TSI"]} ",0,"left")
                            check.addText("TVR: ${transactionItem.emvData["TVR"]}",0,"left")
                        }
                        check.addText("Тип операции: ${transactionItem.operation}",0,"left")
                        check.addText("Сумма: ${transactionItem.amount}",0,"left")
                        check.addText("Комиссия: 0.00 ",0,"left")
                        check.addText("Статус: УСПЕШНО",0,"left")
                    }

                }
                // kkm is reloaded from storage; the fiscal block is printed only when a factory
                // number is stored.
                kkm.getFromBase(ctx)
                if(kkm.znum.length>0){

                    var z="ЗН ККТ: ${kkm.znum}"
                    var rnkkm="РН ККТ: ${kkm.regnum}"
                    var fn="ФН №${kkm.fnnum}"
                    var fdchek="ФД №${kassa.fd}"
                    var fpchek="ФП №${kassa.fp}"
                    var inn="ИНН: ${mAct.cafe.inn}"

                    var system = "СНО: "
                    var site="Сайт ФНС: ${kkm.fnswww}"
                    // An empty tax code on the order is filled from the cafe setting.
                    // Integer.valueOf throws on non-numeric text.
                    if(order!!.nalog.length ==0 )order!!.nalog = mAct.cafe.nalog.toString()
                    // Codes 1 and 2 both print УСН; any code outside 0 to 4 prints ПАТЕНТ.
                    when(Integer.valueOf(order!!.nalog)){
                        0-> system+="ОСН"
                        1-> system+="УСН"
                        2-> system+="УСН"
                        3-> system+="ЕНВД"
                        4-> system+="ЕСХН"
                        else -> system+="ПАТЕНТ"
                    }

                    check.addText("${mAct.cafe.oooip}\n",0,"left")
                    check.addText("КАССОВЫЙ ЧЕК${Printer.probelCheck("КАССОВЫЙ ЧЕК ПРИХОД",width)}ПРИХОД\n",0,"left")

                    check.addText("${z}${Printer.probelCheck(z+inn,width)}${inn}\n",0,"left")
                    check.addText("${rnkkm}${Printer.probelCheck(rnkkm+fdchek,width)}${fdchek}\n",0,"left")
                    check.addText("${fn}${Printer.probelCheck(fn+fpchek,width)}${fpchek}\n",0,"left")
                    check.addText("${site}${Printer.probelCheck(site+system,width)}${system}\n",0,"left")

                    // Without a fiscal time, the QR code carries the receipt uuid.
                    if(kassa.frtime.length==0){
                        check.print_qr_code("https://receipts.example/rec/${kassa.uuid}")
                    }
                    else{
                        // Otherwise the QR string takes year, month, day, hour, minute and second
                        // from fixed positions of frtime, from 0-4 to 17-19. It also adds the
                        // total, the FN number, FD and FP, so frtime must be at least 19
                        // characters long.
                        check.print_qr_code("t=${kassa.frtime.substring(0,4)}${kassa.frtime.substring(5,7)}${kassa.frtime.substring(8,10)}T${kassa.frtime.substring(11,13)}${kassa.frtime.substring(14,16)}${kassa.frtime.substring(17,19)}&s=${sumS}&fn=${kkm.fnnum}&i=${kassa.fd}&fp=${kassa.fp}&n=1")
                    }


                    check.addText(sline,0,"center")

                }

                if(mAct.cafe.footerChek.length>0)check.addText("${mAct.cafe.footerChek}\n",0,"center")
                // The cut is queued last, after the optional footer, and only then is the receipt
                // handed to mAct for printing.
                check.addPrintCut()

                mAct.addPrinter(check)
            }
        }

        // Runs on every call, including when no receipt was built.
        baseOpen = true
        onButtonPressed("send to server")

    }


    // Builds the pre-check receipt (header, item lines, discount, total, barcode) and queues it for printing
    fun printPrechek(tip:String)
    {
        if (mAct.printerPresent) {
            val printer = Printer().getFromBase(mAct.cafe.printer, ctx)
            // The command list is cleared and the printer reset before any text, so commands from
            // an earlier receipt are not carried into this one.
            printer.clearCommandList()
            printer.initPrinterPos()
            printer.setFont(0)
            var chertaPechaka = ""
            var tovar = ""
            var longPrintWidth = 48
            var shortPrintWidth = 24
            // Any width above 42 gets the 48/24-column layout, and anything else the 32/16 one;
            // for example, a width of 42 gives 32 columns.
            if (printer.width > 42) {
                tovar = " Товар               Цена х Количество = Сумма \n"
                chertaPechaka = "------------------------------------------------\n"
                longPrintWidth = 48
                shortPrintWidth = 24
            } else {
                tovar = "Товар     Цена х Кол-во = Сумма \n"
                chertaPechaka = "--------------------------------\n"
                longPrintWidth = 32
                shortPrintWidth = 16
            }
            printer.addText(mAct.cafe.namecafe + "\n", 0x0011, "center")
            var line = tip + "\n"
            printer.addText(chertaPechaka, 0x0000, "center")
            printer.addText(line, 0x0010, "center")
            // The order number is the part after the first hyphen, so an order string without a
            // hyphen throws IndexOutOfBoundsException here and again at the barcode.
            line = "Заказ: " + order.order.split("-")[1] + "\n"
            printer.addText(line, 0x0011, "center")
            line = klient.name + " " + klient.phone + "\n"
            printer.addText(line, 0x0000, "center")
            printer.addText(chertaPechaka, 0x0000, "center")
            printer.addText(
                "Кассир " + mAct.numerator.kassirLastName +
                        Printer.probelCheck(
                            "Кассир " + mAct.numerator.kassirLastName + order.date,
                            longPrintWidth
                        ) + order.date + "\n", 0x0000, "left"
            )
            // The courier line is added only for this one tip value and needs order.deliverer to
            // load a Personal record.
            if (tip == "доставка") {
                val kuryer = Personal().getFromBase(order.deliverer, ctx)
                line = "Курьер " + kuryer.lastName + kuryer.phone

                printer.addText(
                    "Курьер " + kuryer.lastName + Printer.probelCheck(
                        line,
                        longPrintWidth
                    ) + kuryer.phone + "\n", 0x0000, "left"
                )
            }

            line = "Смена #" + order.smena
            printer.addText(
                line + Printer.probelCheck(
                    line + order.dend,
                    longPrintWidth
                ) + order.dend + "\n", 0x0000, "left"
            )
            // Table and guest fields default to a single space, so the line keeps its spacing when
            // the table is unused or there is only one guest.
            var stolTableNum = " "
            var gostiNum = " "
            if (mAct.cafe.useTable) {
                stolTableNum = "Стол #" + order.table
            }
            if (order.gosti > 1) {
                gostiNum = "Гостей #" + order.gosti
            }
            line = "Счет" + stolTableNum + gostiNum
            // Each gap gets only the latter half of the padding, that is length minus length/2
            // characters, so the table and guest fields sit spread across the line.
            printer.addText(
                "Счет" +
                        Printer.probelCheck(line, longPrintWidth)
                            .substring(Printer.probelCheck(line, longPrintWidth).length / 2) + stolTableNum +
                        Printer.probelCheck(line, longPrintWidth)
                                        .substring(Printer.probelCheck(line, longPrintWidth).length / 2) +
                        gostiNum + "\n", 0x0000, "center"
            )
            printer.addText(chertaPechaka, 0x0000, "center")
            printer.addText(tovar, 0x0000, "center")
            printer.addText(chertaPechaka, 0x0000, "center")
            var i = 0
            // The lambda parameter shadows the basket field, so inside the loop basket means the
            // current line.
            basketList.forEach { basket ->
                i++
                printer.addText(i.toString() + "." + basket.name + "\n", 0x0000, "left")
                var weightFlag = false
                // Amounts are in hundredths. For a weighed item the line total is divided by the
                // portion, with integer division: price 50000, amount 250 and portion 1000 give
                // 12500, printed as "=125.00".
                var summ = basket.price * basket.amount
                if (basket.option.contains("весовой")) {
                    summ = summ / basket.portion
                    weightFlag = true
                }
                val summItem = String.format(
                    "=" + "%d.%02d",
                    summ / 100,
                    summ % 100
                )

                if (weightFlag) {
                    line =
                        " (" + basket.option + ") " + basket.portion + basket.unit + "-" + String.format(
                            "%d.%02d",
                            basket.price / 100,
                            basket.price % 100
                        ) + " x " + basket.amount + basket.unit
                } else {
                    line =
                        " (" + basket.option + ") " + basket.portion + basket.unit + "-" + String.format(
                            "%d.%02d",
                            basket.price / 100,
                            basket.price % 100
                        ) + " x " + basket.amount
                }

                // The padding is placed between the description and the amount so the amount ends
                // at the right margin.
                line += Printer.probelCheck(line + summItem, longPrintWidth) + summItem + "\n"

                printer.addText(
                    line,
                    0x0000, "right"
                )
            }
            printer.addText(chertaPechaka, 0x0000, "center")
            var summItem: String
            if (sumSkidka > 0) {
                // The last three digits are rounded to two decimals: 123450 gives "123.45".
                summItem = String.format(
                    "%d.%02d", sumSkidka / 1000,
                    Math.round((sumSkidka % 1000) / 10.0).toInt()
                )

                printer.addText(
                    "СКИДКА:" + Printer.probelCheck(
                        "СКИДКА:" + summItem,
                        shortPrintWidth
                    ) +
                            summItem + "\n", 0x0010, "right"
                )
            }
            // The total is formatted the same way as the discount, so 98765 gives "98.77".
            summItem = String.format(
                "%d.%02d", sumCheck / 1000, ((sumCheck % 1000) / 10.0).roundToInt()
            )

            printer.addText(
                "ИТОГ:" + Printer.probelCheck(
                    "ИТОГ:" + summItem,
                    shortPrintWidth
                ) + summItem + "\n",
                0x0011, "right"
            )
            printer.addText(chertaPechaka, 0x0000, "center")
            printer.addBarcode(order.order.split("-")[1])
            printer.addPrintCut()
            // Only after the cut is added is the printer passed on, so the queued object holds the
            // complete receipt.
            mAct.addPrinter(printer)
        }
    }

    /**
     * Prints only when all three flags in the first check allow it, but always ends by sending
     * "send to server" to the host. Money values are integer hundredths, split into whole and
     * two-digit parts with / 100 and % 100.
     */
    fun createBackCheck() {
        if (mAct.printerPresent && mAct.cafe.kkmprint == "False" && mAct.printReceipt) {
            val prods = order.products
            val klient = Klient().getFromBaseByKid(order.klient, ctx)
            val printer = Printer().getFromBase(mAct.cafe.printer, ctx)
            var width = 32
            var tab = 1
            var separator = "--------------------------------\n"
            var stroka = "Товар     Цена х Кол-во = Сумма \n"
            // Clearing first keeps commands from an earlier receipt out of this one, and the init
            // and font commands must come before any text.
            printer.clearCommandList()
            printer.initPrinterPos()
            printer.setFont(1)
            // Widths up to 42 are used as given, and only exactly 42 switches to the wider header
            // and tab 17. Any wider printer is treated as 64 columns.
            if (printer.width <= 42) {
                width = printer.width
                if (width == 42) {
                    tab = 17
                    separator = "------------------------------------------\n"
                    stroka = " Товар          Цена х Количество = Сумма \n"
                }
            } else {
                width = 64
                separator = "----------------------------------------------------------------\n"
                stroka = " Товар                                Цена х Количество = Сумма \n"
                tab = 17
            }
            if (mAct.cafe.bannerChek.length > 0) printer.addText(mAct.cafe.bannerChek + "\n", 0, "center")
            printer.addText(mAct.cafe.namecafe + "\n", tab, "center")
            printer.addText(mAct.cafe.address + "\n", 0, "center")
            // Needs a hyphen in order.order; with none, index 1 throws IndexOutOfBoundsException.
            printer.addText(
                "возврат: " + order.order.split("-")[1] + "\n",
                tab,
                "right"
            )
            printer.addText("Покупатель: " + klient.name + " " + klient.phone + "\n", 0, "left")
            // Drops the first 11 characters of dend, so a shorter string throws.
            val dend = order.date + "-" + order.dend.substring(11)
            val kassir = "Кассир " + mAct.numerator.kassirLastName
            printer.addText(
                kassir + Printer.probelCheck(
                    kassir + dend,
                    width
                ) + dend + "\n", 0, "left"
            )
            val nomerD = "Смена #" + order.smena
            val nomerC = "Чек #" + kassa.num
            val nomerS = "  Стол #" + order.table
            val nomerG = "  Гостей #" + order.gosti
            val stolG = Printer.probelCheck(nomerD + nomerC + nomerS + nomerG, width)
            // The padding from probelCheck is cut to its last third and inserted three times
            // between the four fields. For example, with 9 padding characters each gap gets 3.
            printer.addText(
                nomerD + stolG.substring(stolG.length - stolG.length / 3) + nomerC + stolG.substring(
                    stolG.length - stolG.length / 3
                ) + nomerS + stolG.substring(stolG.length - stolG.length / 3) + nomerG + "\n", 0, "center"
            )
            printer.addText(separator, 0, "center")
            printer.addText("$stroka\n", 0, "center")
            for ((index, prod) in prods.withIndex()) {
                // Weighed items (option contains "весовой") divide by portion and show the unit
                // after the amount. For example, price 5000, amount 250 and portion 100 give
                // 12500, printed as "=125.00".
                var itogo = prod.price * prod.amount
                var prodEdIzmSymbvol = "х"
                if (prod.option.contains("весовой")) {
                    prodEdIzmSymbvol = ""
                    itogo = (prod.price * prod.amount) / prod.portion
                }
                val itogo2 =
                    "=" + itogo / 100 + "." + String.format("%02d", itogo % 100)
                val s = if (prodEdIzmSymbvol=="") {
                    prod.portion.toString() + prod.unit + "-" + prod.price / 100 + "." + String.format(
                        "%02d",
                        prod.price % 100
                    ) + "x" + prod.amount + prod.unit
                } else {
                    prod.portion.toString() + prod.unit + "-" + prod.price / 100 + "." + String.format(
                        "%02d",
                        prod.price % 100
                    ) + "x" + prod.amount
                }
                val i = (1 + index).toString() + "." + prod.name + " (" + prod.option + ") " +
                        if (prod.gtin.length > 1)
                            "[M]"
                        else ""
                val i1 =
                    i + s + itogo2
                var probels = ""
                // A line longer than the width is padded against twice the width so it fills two
                // rows. A line of exactly the width gets no padding.
                if (i1.length > width) {
                    probels = Printer.probelCheck(i1, width * 2)
                } else if (i1.length < width) {
                    probels = Printer.probelCheck(i1, width)
                }
                printer.addText(
                    i + probels + s + itogo2 + "\n", 0, "left"
                )
            }
            // The total is cash plus non-cash only; credit is not added.
            val sumPrint = kassa.sumBeznal + kassa.sumNal
            // The padding here uses a fixed width of 21, whatever the printer width is.
            var itogo = "ИТОГ:" + Printer.probelCheck(
                "ИТОГ:" + sumPrint / 100 + "." + String.format(
                    "%02d",
                    sumPrint % 100
                ), 21
            ) + sumPrint / 100 + "." + String.format("%02d", sumPrint % 100)
            printer.addText(
                itogo + "\n", tab, "right"
            )
            printer.addText(separator, 0, "center")
            itogo = "ВЫДАНО:"
            // Any cash amount also queues a cash-drawer open command.
            if ((kassa.sumNal > 0)) {
                itogo =
                    itogo + "  НАЛИЧНЫМИ: " + kassa.sumNal / 100 + "." + String.format(
                        "%02d",
                        0
                    )
                printer.addCashboxOpen()
            }
            if (kassa.sumBeznal > 0)
                itogo =
                    itogo + " ЭЛЕКТРОННО: " + kassa.sumBeznal / 100 + "." + String.format(
                        "%02d",
                        kassa.sumBeznal % 100
                    )
            if (kassa.sumKredit > 0)
                itogo =
                    itogo + " КРЕДИТ: " + kassa.sumKredit / 100 + "." + String.format(
                        "%02d",
                        kassa.sumKredit % 100
                    )
            printer.addText(itogo + "\n", 0, "left")
            printer.addText(separator, 0, "center")
            // Terminal details are printed only for non-SBP card payments with set2can on.
            // transactionItem must then be non-null, or the !! throws.
            if (mAct.set2can    && kassa.sumBeznal > 0   &&   (!mAct.isSBP)) {
                val ti = mAct.transactionItem!!
                printer.addText(mAct.bankName + " ", 0, "left")
                printer.addText(mAct.clientName + " ", 0, "left")
                printer.addText(mAct.clientLegalName + " ", 0, "left")
                printer.addText(mAct.clientPhone + " ", 0, "left")
                printer.addText(mAct.clientWeb + "\n", 0, "left")
                printer.addText("Дата и время операции: " + ti.date + "\n", 0, "left")
                printer.addText(
                    "Номер терминала: " + ti.terminalName + " ", 0, "left"
                )
                printer.addText("Номер чека: " + ti.invoice + "\n", 0, "left")
                printer.addText(
                    "Карта: " + ti.card.iin + " " + ti.card.panMasked + " ",
                    0,
                    "left"
                )
                printer.addText("Код подтверждения: " + ti.approvalCode, 0, "left")
                // The !! calls rely on the null check just above. Missing keys print as "null".
                if (ti.emvData != null) {
                    printer.addText("AID: " + ti.emvData!!["AID"] + " ", 0, "left")
                    printer.addText("TSI: " + ti.emvData!!["TSI"] + " ", 0, "left")
                    printer.addText("TVR: " + ti.emvData!!["TVR"] + "\n", 0, "left")
                }
                printer.addText(
                    "Тип операции: " + ti.operation + " ", 0, "left"
                )
                printer.addText("Сумма: " + ti.amount + " ", 0, "left")
                printer.addText("Комиссия: 0.00\n", 0, "left")
                printer.addText("Статус: УСПЕШНО\n", 0, "left")
            }
            // The fiscal block appears only when the reloaded record has a non-empty znum.
            kkm.getFromBase(ctx)
            if (kkm.znum.length > 0) {
                val zn = "ЗН ККТ: " + kkm.znum
                val rn = "РН ККТ: " + kkm.regnum
                val fn = "ФН №" + kkm.fnnum
                val fd = "ФД №" + kassa.fd
                val fp = "ФП №" + kassa.fp
                val inn = "ИНН: " + mAct.cafe.inn
                var sno = ""
                val site = "Сайт ФНС: " + kkm.fnswww
                // An empty tax code falls back to the cafe setting. toInt throws
                // NumberFormatException on non-numeric text, and codes outside 0–4 fall to the
                // last label.
                if (order.nalog.length == 0) order.nalog = mAct.cafe.nalog.toString()
                when (order.nalog.toInt()) {
                    0 -> {
                        sno = "СНО: ОСН"
                    }
                    1 -> {
                        sno = "СНО: УСН"
                    }
                    2 -> {
                        sno = "СНО: УСН"
                    }
                    3 -> {
                        sno = "СНО: ЕНВД"
                    }
                    4 -> {
                        sno = "СНО: ЕСХН"
                    }
                    else -> {
                        sno = "СНО: ПАТЕНТ"
                    }
                }
                val oooip = mAct.cafe.oooip
                printer.addText(oooip + "\n", 0, "left")
                val typePrint="КАССОВЫЙ ЧЕК"
                val kkt="ВОЗВРАТ ПРИХОДА"

                // Each footer row puts one field left and one right, with probelCheck padding
                // between them at the current width.
                printer.addText(
                    typePrint +Printer.probelCheck(
                        typePrint + " " + kkt,
                        width
                    ) +kkt + "\n",
                    0,
                    "left"
                )
                printer.addText(
                    zn + Printer.probelCheck(
                        zn + inn,
                        width
                    ) + inn + "\n",
                    0,
                    "left"
                )
                printer.addText(
                    rn + Printer.probelCheck(
                        rn + fd,
                        width
                    ) + fd + "\n",
                    0,
                    "left"
                )
                printer.addText(
                    fn + Printer.probelCheck(
                        fn + fp,
                        width
                    ) + fp + "\n",
                    0,
                    "left"
                )
                printer.addText(
                    site + Printer.probelCheck(
                        site + sno,
                        width
                    ) + sno + "\n",
                    0,
                    "left"
                )
                // Without frtime, the QR code holds a link built from the record's uuid. Otherwise
                // it holds a query string of time, sum, fn, fd and fp.
                if (kassa.frtime.length == 0)
                    printer.print_qr_code("https://kassa.example/rec/${kassa.uuid}")
                else {
                    // Fixed slices need at least 19 characters and skip the separators at
                    // positions 4, 7, 10, 13 and 16.
                    val y = kassa.frtime.substring(0, 4)
                    val M = kassa.frtime.substring(5, 7)
                    val dD = kassa.frtime.substring(8, 10)
                    val T = kassa.frtime.substring(11, 13)
                    val m: String = kassa.frtime.substring(14, 16)
                    val s = kassa.frtime.substring(17, 19)

                    printer.print_qr_code("t="+y+M+dD+"T"+T+m+s+"&s="+sumPrint / 100 + "." + String.format(
                        "%02d",
                        sumPrint % 100
                    )+"&fn="+kkm.fnnum+"&i="+kassa.fd+"&fp="+kassa.fp+"&n=1")
                }
            }
            printer.addText(separator, 0, "center")
            if (mAct.cafe.footerChek.length > 0) printer.addText(mAct.cafe.footerChek + "\n", 0, "center")
            // The cut must be the last queued command before the printer is passed to the
            // activity.
            printer.addPrintCut()
            mAct.addPrinter(printer)
        }
        onButtonPressed("send to server")
    }

    override fun onStop() {
        super.onStop()
        // Nothing is saved unless orderIsOpen() holds. The order itself is saved only if it has a
        // number and belongs to the current shift.
        if (orderIsOpen()) {

            if (order.order != null && order.smena==mAct.numerator.smena) {
                // The order is flagged as changed before saving it.
                order.changed = true
                order.saveToBase(ctx)
            }
            mAct.numerator.saveToBase(ctx)
            smena.saveToBase(ctx)
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement the listener, or attaching fails with RuntimeException.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context должен реализовывать интерфейс OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference keeps callbacks from reaching a detached host.
        mListener = null
    }

    fun onButtonPressed(link: String) {
        if (mListener != null) mListener!!.onFragmentInteraction(link)
    }
}
