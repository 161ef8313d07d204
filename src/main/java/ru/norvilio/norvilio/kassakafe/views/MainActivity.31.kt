/*
 * Turns queued cash-register records into fiscal receipts on either an Atol or a Shtrih device.
 * fiscal() drains the queue from the local base on an IO coroutine. It sends records of type 1 to
 * fiscalCheck and all others to cashBack. cashBack builds a receipt with paymentType 2 from the
 * order's basket, spreads any shortfall over the items as a discount, and tries the device up to
 * three times before writing the fiscal number, sign and time back to the record and the order.
 * kkmFree is shared state that stops startFiscal from starting a second drain while one is
 * running.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import com.shtrih.fiscalprinter.ShtrihFiscalPrinter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.obvonex.drivers10.fptr.IFptr
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Atol
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.CashCheck
import ru.norvilio.norvilio.kassakafe.models.CashProduct
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Kkm
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Shtrih
import ru.norvilio.norvilio.kassakafe.utils.DateUtils
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    KatalogFragment.OnFragmentInteractionListener,
    BasketFragment.OnFragmentInteractionListener,
    AuthorisationFragment.OnFragmentInteractionListener,
    SettingsFragment.OnFragmentInteractionListener,
    SmenaFragment.OnFragmentInteractionListener,
    KlientFragment.OnFragmentInteractionListener,
    MessageFragment.OnFragmentInteractionListener,
    PaymentFragment.OnFragmentInteractionListener,
    OperationFragment.OnFragmentInteractionListener,
    OrdersFragment.OnFragmentInteractionListener,
    TovarFragment.OnFragmentInteractionListener,
    SmenaListFragment.OnFragmentInteractionListener,
    KassaListFragment.OnFragmentInteractionListener,
    OtchetFragment.OnFragmentInteractionListener, SettingsMenuFragment.OnFragmentInteractionListener,
    OtchetOperationFragment.OnFragmentInteractionListener, SkladFragment.OnFragmentInteractionListener, TableFragment.OnFragmentInteractionListener,
    DeliveryFragment.OnFragmentInteractionListener, TabelFragment.OnFragmentInteractionListener,
    SellerListFragment.OnFragmentInteractionListener, SellerDocFragment.OnFragmentInteractionListener,
    MooverListFragment.OnFragmentInteractionListener, MooverDocFragment.OnFragmentInteractionListener,
    KatalogListFragment.OnFragmentInteractionListener, InventarFragment.OnFragmentInteractionListener, WriteOffFragment.OnFragmentInteractionListener,
    AmountFragment.OnFragmentInteractionListener, KeyboardFragment.OnFragmentInteractionListener, OptionFragment.OnFragmentInteractionListener, DateTimeFragment.OnFragmentInteractionListener,
    EndDateFragment.OnFragmentInteractionListener, MarkFragment.OnFragmentInteractionListener, WeightFragment.OnFragmentInteractionListener, ServiceConnection,
    SerialListener, ApiCrpt.OnVerificationResultListener {

    private var shtrihPrinter: Shtrih? = null
    private var atolPrinter: Atol? = null
    // When this is non-null, cashBack uses the Atol path and never touches shtrih, even if shtrih
    // is also set.
    private var fptr: IFptr? = null
    private var shtrih: ShtrihFiscalPrinter? = null
    // While false, startFiscal calls findKkm instead of starting a drain.
    private var kkmFind: Boolean = false

    // A record whose cash, card and credit sums add up to zero or less is marked with fd "0" and
    // saved without contacting any device.
    fun cashBack(order: Order, kassa: Kassa) {

        if (kassa.sumNal + kassa.sumBeznal + kassa.sumKredit > 0) {

            // Starts as the current time and is replaced by the time the device reports once the
            // receipt is confirmed.
            val dateTime = arrayOf(Calendar.getInstance(TimeZone.getDefault()).time)
            val klient = Klient().getFromBaseByKid(order.klient,ctx)

            val basketList = order.products
            val check = CashCheck()

            var floFD = 0L
            var floFP = ""
            var cashOk = false

            check.cashierName = numerator.kassirLastName
            // The cashier INN falls back to the cafe INN when the staff member's INN is empty or
            // the literal "None".
            if (personal.inn.isNotEmpty() && personal.inn != "None") check.cashierVATIN = personal.inn else check.cashierVATIN = cafe.inn

            check.paymentType = 2
            check.taxVariant = cafe.nalog
            // A paper receipt is chosen only when cafe.kkmprint is not "False" and printReceipt is
            // set. Otherwise the receipt is electronic: clients with id above 3 get their phone
            // number, and everyone else gets a fixed email.
            if (cafe.kkmprint!="False"&&printReceipt) {
                check.electronic = false
            }else {
                check.electronic = true
                if (klient.id>3) {
                    check.customerPhone = klient.phone
                }else {
                    check.customerEmail = "cash@store.example"
                }
            }

            val products = ArrayList<CashProduct>()
            for (jsonObject in basketList) {
                val basket: Basket = jsonObject
                if (basket.amount > 0) {
                    val product = CashProduct()
                    product.name = "${basket.name} ${basket.option}"
                    product.measurementUnit = basket.unit
                    // Weighted items store their amount in grams, so 250 becomes a quantity of
                    // 0.25. Their price is per portion: a price of 5000 with portion 100 gives
                    // 5000*10000/100/1000 = 500.0 per unit of quantity.
                    if (basket.option.contains("весовой")) {
                        product.quantity = basket.amount.toDouble()/1000
                        product.priceWithDiscount = (Math.round((basket.price*10000/basket.portion).toFloat())).toDouble()/1000
                    }else {
                        product.quantity = (basket.amount.toDouble()/1)
                        product.priceWithDiscount = basket.price.toDouble()/100
                    }
                    // The line total is rounded to three decimals and added to fullPay; for
                    // example, 0.25 × 500.0 gives 125.0.
                    product.price = Math.round(product.priceWithDiscount * product.quantity * 1000).toDouble()/1000
                    check.fullPay += product.price
                    product.tax = basket.nds
                    product.signCalculationObject = basket.prasch
                    product.signMethodCalculation = basket.srasch
                    // A GTIN longer than one character marks the item as marked goods with code
                    // type "05" and passes its serial and mark along.
                    if (basket.gtin.length > 1) {
                        product.goodCodeType = "05"
                        product.goodCodeGTIN = basket.gtin
                        product.goodCodeSerial = basket.serial
                        product.goodCodeMark = basket.mark
                    }else {
                        product.goodCodeGTIN = ""
                        product.goodCodeMark = ""
                    }
                    products.add(product)
                }
            }

            // If every basket line has a zero or negative amount, the record is closed with fd "0"
            // exactly as in the zero-sum case.
            if (products.size==0) {
                kassa.fd="0"
                kassa.saveToBase(ctx)
                return
            }
            check.cashProducts = products

            if (kassa.sumBeznal>0) {
                check.electronicPayment = kassa.sumBeznal.toDouble()/100
            }
            if (kassa.sumNal>0) {
                // Cash is cut down to whole roubles: a sumNal of 12345 becomes 12300, which is
                // 123.0. When there is no card part, the record and the order also take the
                // truncated sum, so they agree with the receipt.
                check.cash = ((kassa.sumNal/100)* 100).toDouble()/100
                if (kassa.sumBeznal==0){
                    kassa.sumNal= ((kassa.sumNal/100)* 100)
                    order.summa = kassa.sumNal
                }
            }
            // Spread the gap between the receipt total and the paid sum over the items as a discount
            if (check.fullPay > (check.cash + check.electronicPayment + check.credit)) {
                val kol = products.size
                val suma = check.fullPay - (check.cash + check.electronicPayment + check.credit)
                var sumrazd = 0.0
                // fullPay is rebuilt below from the adjusted prices rather than reduced by suma
                // directly.
                check.fullPay = 0.0
                if (suma>0) {
                    // Example: fullPay 100.0 and paid 97.0 over 3 items give suma 3.0 and raznica
                    // 1.0. Each item except the last has its unit price cut by raznica/quantity,
                    // rounded to kopecks. The last item absorbs whatever remains (suma minus
                    // sumrazd), so the rounding does not accumulate.
                    val raznica = suma/kol
                    if (raznica>0) {
                        var i_s = 1
                        for (products in products) {
                            if (i_s == kol) {
                                val newprice = ((suma - sumrazd) / products.quantity * 100).roundToLong().toDouble() / 100
                                val tmpprice = ((products.priceWithDiscount - newprice) * 100).roundToLong().toDouble() / 100
                                products.priceWithDiscount = tmpprice
                            } else {
                                val newprice = (raznica / products.quantity * 100).roundToLong().toDouble() / 100
                                products.priceWithDiscount = ((products.priceWithDiscount - newprice) * 100).roundToLong().toDouble() / 100
                                sumrazd += floor(products.quantity * newprice * 100) / 100
                            }
                            // Line totals are floored to kopecks, so the rebuilt fullPay can end
                            // slightly below the paid sum.
                            products.price = Math.floor(products.priceWithDiscount * products.quantity * 100).toDouble() / 100
                            check.fullPay += products.price
                            i_s++
                        }
                    }
                    check.cashProducts = products
                }
            }
            // Up to three attempts to register the receipt on the fiscal device
            var i = 0
            // The loop makes at most three passes and sleeps one second after each, including the
            // last. If neither device is set, the passes do nothing and the loop ends with the
            // error toast.
            do {
                i++
                if (fptr != null) {
                    // connect must return "OK" before the receipt is sent; any other text is shown
                    // as the error for this pass.
                    val init = atolPrinter!!.connect(fptr!!)
                    if (init == "OK") {
                        // A kkm.fdd value of "1.2" selects the FFD 1.2 receipt routine for either
                        // device type.
                        val chk: String = if (kkm.fdd == "1.2") {
                            atolPrinter!!.processCheckFFD1_2(fptr!!, check)
                        } else {
                            atolPrinter!!.processCheck(fptr!!, check)
                        }
                        if (chk == "OK") {
                            val prn = atolPrinter!!.checkDocumentClosed(fptr!!)
                            // Once the device reports the document as closed, i is forced to 3 so
                            // no further attempt is made. This holds even when the follow-up query
                            // fails, in which case cashOk stays false.
                            if (prn.contains("true")) {
                                i = 3
                                fptr!!.setParam(65622, 5)
                                if (fptr!!.fnQueryData() < 0) {
                                    runOnUiThread { redToast("Связь с ККМ потеряна") }
                                } else {
                                    floFP = fptr!!.getParamString(IFptr.LIBFPTR_PARAM_FISCAL_SIGN)
                                    floFD = fptr!!.getParamInt(65598).toLong()
                                    dateTime[0] = fptr!!.getParamDateTime(65590)
                                    cashOk = true
                                }
                                // The device connection is closed after the query whether or not
                                // the query succeeded.
                                fptr!!.close()
                                // A "print" marker means the paper printout failed, but the
                                // receipt still counts as registered.
                                if (prn.contains("print")) {
                                    runOnUiThread { redToast("Ошибка печати ККМ. Проверьте бумагу.") }
                                }
                            } else {
                                runOnUiThread { redToast(prn) }
                            }
                        } else {
                            runOnUiThread { redToast(chk) }
                        }
                    } else {
                        runOnUiThread { redToast(init) }
                    }
                }else if (shtrih!=null) {
                    try {
                        // The driver is connected only when it is not already enabled, so a
                        // connection stays open across passes.
                        if (!shtrih!!.deviceEnabled) shtrihPrinter!!.connect(shtrih!!)
                        if (kkm.fdd=="1.2") shtrihPrinter!!.processCheckFFD12(shtrih!!, check)
                        else shtrihPrinter!!.processCheck(shtrih!!, check)
                        // When isElves is true, cashOk is set without reading the last receipt,
                        // leaving floFD 0, an empty sign and the local time. Otherwise rd holds
                        // the number, the sign and a date in dd.MM.yyyy HH:mm.
                        if (!shtrihPrinter!!.isElves(shtrih!!)) {
                            val rd = shtrihPrinter!!.readLastReceipt(shtrih!!)
                            floFD = java.lang.Long.valueOf(rd[0])
                            floFP = rd[1]!!
                            dateTime[0] = SimpleDateFormat("dd.MM.yyyy HH:mm").parse(rd[2]!!)
                        }
                        cashOk = true
                    }catch (e:Exception) {
                        runOnUiThread { redToast(e.toString()) }
                        e.printStackTrace()
                    }
                }

                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }while (i<3&&!cashOk)

            // On success, the record stores the device's number, sign and time plus the save time,
            // and the order is marked pay 2 and changed.
            if (cashOk) {
                kassa.fd = floFD.toString()
                kassa.fp = floFP
                kassa.frtime = DateUtils.formatDate(dateTime[0],"yyyy-MM-dd HH:mm:ss")
                kassa.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                kassa.saveToBase(ctx)
                order.pay = 2
                order.changed = true
                order.saveToBase(ctx)
            }else {
                runOnUiThread { redToast("ошибка ККМ!") }
            }

        }else {
            kassa.fd="0"
            kassa.saveToBase(ctx)
        }

    }

    // Returns the minutes between order.date and order.dend, using the current time when dend is
    // "0". Both dates must parse as yyyy-MM-dd HH:mm:ss; for example, a 90-minute gap is 5,400,000
    // ms, which gives 90.
    fun calculateTime(order: Order): Int {
        var d1: Date? = null
        var d2: Date? = null
        val date = order.date
        val dend = order.dend
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        try {
            d1 = format.parse(date)
            d2 = if (dend=="0") {
                Date()
            } else format.parse(dend)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val diff = d2!!.time - d1!!.time
        return diff.toInt()/60000
    }

    // Cleared when a drain starts and set again once the queue comes back empty; startFiscal
    // refuses to start a drain while it is false.
    var kkmFree: Boolean = false
    private lateinit var product: Item
    private lateinit var kkm: Kkm
    private lateinit var personal: Personal
    // Read by cashBack when it chooses between a paper and an electronic receipt.
    var printReceipt = false

    // The queue is re-read after each batch, and the loop runs until getFromBaseForFiscal returns
    // nothing. Records stay queued if their handler leaves them matching that query, so the loop
    // keeps going. After each batch, the print button is refreshed on the main thread.
    fun fiscal() {
        CoroutineScope(Dispatchers.IO).launch {
            var kassas = Kassa.getFromBaseForFiscal(ctx)
            var kass = kassas.size
            kkmFree = false
            while (kass > 0) {
                kassas.forEach {
                    val order = Order().getFromBase(it.numDok,ctx)
                    if (it.tip==1) {
                        fiscalCheck(order, it)
                    }else {
                        cashBack(order, it)
                    }
                }
                kassas = Kassa.getFromBaseForFiscal(ctx)
                kass = kassas.size
                withContext(Dispatchers.Main) {
                    setButtonNumPrint()
                }
            }
            kkmFree = true
        }
    }

    // Runs only when checkFiscal passes. It refreshes the button and then either starts a drain,
    // warns that the register is busy, or searches for a device when none has been found yet.
    fun startFiscal() {
        if (checkFiscal()) {
            setButtonNumPrint()
            if (kkmFind) {
                if (kkmFree) {
                    fiscal()
                }else {
                    redToast("ККМ недоступна!")
                }
            }else {
                findKkm()
            }
        }
    }
}
