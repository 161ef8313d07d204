/*
 * Builds the basket screen for the current order: onCreate resets every per-check counter and
 * flag, then loads the order named by mAct.numerator.numBasOpen when a shift is open. onCreateView
 * inflates the layout and wires the header buttons. When an order is open, it draws a banner, one
 * row per product, rows for the service, delivery and time charges, and an Itogo footer. Money is
 * stored in thousandths and formatted as units.hundredths. Product rows keep their list index, and
 * later amount edits and selections go through that index. reopenOrder reloads the order from
 * storage and then redraws.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.shtrih.fiscalprinter.ShtrihFiscalPrinter
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import ru.obvonex.drivers10.fptr.IFptr
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Kkm
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.Markup
import ru.norvilio.norvilio.kassakafe.models.OpenOrder
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Sklad
import ru.norvilio.norvilio.kassakafe.models.Smena
import ru.norvilio.norvilio.kassakafe.utils.StatusBasket

/**
 * Most state lives in plain fields that onCreate resets, so each new fragment instance starts a
 * new check with one guest and no discount, payments or client.
 */
class BasketFragment : Fragment() {
    /**
     * Holds the bindex of the last product added to the selection, and -1 when nothing is
     * selected.
     */
    private var numIndexSelect = 0
    private var numGuest = 0
    private var sumSkidka: Long = 0 //общая сумма скидки
    private var sumAction: Long = 0
    private var sumCheck: Long = 0
    /**
     * sumService, sumDelivery and sumTimer use the same thousandths scale as product sums, so 1500
     * is shown as 1.50.
     */
    private var sumService: Long = 0
    private var sumDelivery: Long = 0
    private var sumTimer: Long = 0
    private var kkmPresent = false
    private var skidkaId = 0
    private var intBeznal = 0
    private var payNal = 0
    private var payKredit = 0
    private var payBeznal = 0
    private var transactionID = ""
    private var klientPhone = ""
    private var noWaitMark = false
    private var baseOpen = false
    private var edit = false
    /**
     * -1 is set in onCreate and means that no product is marked for deletion.
     */
    private var delProduct = 0
    private var isKredit = false
    private var isCafe = false
    private var kkmSend = 0
    private var dateQr = ""
    private var StringSumItogo = ""
    /**
     * Highest product cooking time in the drawn order; onCreateView resets it to 0 before the rows
     * raise it.
     */
    var timeCook = 0
    /**
     * The product whose amount button was last pressed; numBasket holds its index in basketList.
     */
    lateinit var basket: Basket
    private var numBasket = 0
    private lateinit var shtrih: ShtrihFiscalPrinter
    private lateinit var fptr: IFptr
    lateinit var linBasket: LinearLayout
    lateinit var btCook: Button
    lateinit var btReturn: Button
    lateinit var btNewCheck: ImageButton
    lateinit var btGuest: ImageButton
    lateinit var btOpenOrder: ImageButton
    lateinit var btKlient: ImageButton
    lateinit var btSkidka: ImageButton
    lateinit var btKomment: ImageButton
    lateinit var btOperation: ImageButton
    lateinit var btTable: ImageButton
    lateinit var btDelivery: ImageButton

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
        fptr = mAct.getFptr()
        shtrih = mAct.getShtrih()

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
}
