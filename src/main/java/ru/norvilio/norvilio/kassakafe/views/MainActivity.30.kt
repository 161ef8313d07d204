/*
 * Turns a paid order into a fiscal receipt and records the device's response. fiscalCheck builds a
 * CashCheck from the order's basket lines, its delivery, service and time charges, and the kassa's
 * payment sums. It then sends the check to whichever device handle is set: the ATOL driver in
 * fptr, or the Shtrih driver in shtrih. It retries up to five times, nudging payment amounts by
 * 0.01 after certain errors. On success the fiscal number, sign and time are written to the kassa
 * record, and the order is marked as paid.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import com.shtrih.fiscalprinter.ShtrihFiscalPrinter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToLong
import ru.obvonex.drivers10.fptr.IFptr
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Atol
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

/**
 * The activity is the listener for every fragment, the navigation drawer, a service connection,
 * serial input and mark verification, so it holds the shared printer state used by fiscalCheck.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    KatalogFragment.OnFragmentInteractionListener, BasketFragment.OnFragmentInteractionListener,
    AuthorisationFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener,
    SmenaFragment.OnFragmentInteractionListener, KlientFragment.OnFragmentInteractionListener,
    MessageFragment.OnFragmentInteractionListener, PaymentFragment.OnFragmentInteractionListener,
    OperationFragment.OnFragmentInteractionListener, OrdersFragment.OnFragmentInteractionListener,
    TovarFragment.OnFragmentInteractionListener, SmenaListFragment.OnFragmentInteractionListener,
    KassaListFragment.OnFragmentInteractionListener, OtchetFragment.OnFragmentInteractionListener,
    SettingsMenuFragment.OnFragmentInteractionListener, OtchetOperationFragment.OnFragmentInteractionListener,
    SkladFragment.OnFragmentInteractionListener, TableFragment.OnFragmentInteractionListener,
    DeliveryFragment.OnFragmentInteractionListener, TabelFragment.OnFragmentInteractionListener,
    SellerListFragment.OnFragmentInteractionListener, SellerDocFragment.OnFragmentInteractionListener,
    MooverListFragment.OnFragmentInteractionListener, MooverDocFragment.OnFragmentInteractionListener,
    KatalogListFragment.OnFragmentInteractionListener, InventarFragment.OnFragmentInteractionListener,
    WriteOffFragment.OnFragmentInteractionListener, AmountFragment.OnFragmentInteractionListener,
    KeyboardFragment.OnFragmentInteractionListener, OptionFragment.OnFragmentInteractionListener,
    DateTimeFragment.OnFragmentInteractionListener, EndDateFragment.OnFragmentInteractionListener,
    MarkFragment.OnFragmentInteractionListener, WeightFragment.OnFragmentInteractionListener, ServiceConnection,
    SerialListener, ApiCrpt.OnVerificationResultListener {

    // ATOL driver handle; when non-null it takes priority over shtrih in fiscalCheck, and
    // atolPrinter and kkm must then be non-null too.
    private var fptr: IFptr? = null
    // Shtrih driver handle, used only when fptr is null; shtrihPrinter and kkm must then be
    // non-null.
    private var shtrih: ShtrihFiscalPrinter? = null
    private var shtrihPrinter: Shtrih? = null
    private var atolPrinter: Atol? = null
    private var kkm: Kkm? = null
    // When false the check is sent as electronic even if cafe.kkmprint allows printing.
    private var printReceipt: Boolean = false
    private var product: Item? = null
    // Must be set before fiscalCheck runs, because its inn is read with a non-null assertion.
    private var personal: Personal? = null

    // Builds the receipt from the order and its payments, sends it to the ATOL or Shtrih printer
    // with retries, and saves the outcome to the kassa record.
    private fun fiscalCheck(order: Order, kassa: Kassa) {
        // Sums are integer hundredths of the currency; if all four payment kinds total zero,
        // nothing is sent and the kassa is saved with fd "0".
        if (kassa.sumNal + kassa.sumBeznal + kassa.sumKredit + kassa.sumBonus > 0) {
            // Holds the start time as a fallback fiscal time; the element is replaced only when a
            // device reports its own document time.
            val dates = arrayOf(Calendar.getInstance(TimeZone.getDefault()).time)
            val klient: Klient = Klient().getFromBaseByKid(order.klient, ctx)
            val baskets = order.products
            var cashCheck = CashCheck()
            cashCheck.cashierName = numerator.kassirLastName
            // The order's own tax variant string overrides the cafe default when non-empty.
            if (order.nalog.isNotEmpty()) {
                cashCheck.taxVariant = order.nalog.toInt()
            } else {
                cashCheck.taxVariant = cafe.nalog
            }
            cashCheck.fullPay = 0.0
            // A personal INN that is empty or the literal text "None" falls back to the cafe INN.
            if (personal!!.inn.isNotEmpty() && personal!!.inn != "None") {
                cashCheck.cashierVATIN = personal!!.inn
            } else {
                cashCheck.cashierVATIN = cafe.inn
            }
            cashCheck.paymentType = 1
            // An electronic receipt needs a contact: clients with id above 3 get their phone, and
            // every other client gets the fixed address below.
            if (cafe.kkmprint == "False" || !printReceipt) {
                cashCheck.electronic = true
                if (klient.id > 3) {
                    cashCheck.customerPhone = klient.phone
                } else {
                    cashCheck.customerEmail = "cash@receipts.example"
                }
            } else {
                cashCheck.electronic = false
            }
            val cashProducts = ArrayList<CashProduct>()
            // Ends up as the nds of the last basket line with a positive amount, and is reused as
            // the tax of the delivery, service and time lines.
            var variant = 0
            val size = baskets.size
            for (basket in 0 until size) {
                val product = baskets[basket]
                // Lines with zero or negative amount are left off the receipt and do not affect
                // fullPay or variant.
                if (product.amount > 0) {
                    val newItem = CashProduct()
                    variant = product.nds
                    newItem.name = product.name + " " + product.option
                    newItem.measurementUnit = product.unit
                    // Weighted goods store amount in thousandths and the price per portion; e.g.
                    // discont 15000 and portion 100 give 15000*10000/100 = 1500000, rounded and
                    // divided by 1000 into 1500.0, and amount 250 gives quantity 0.25.
                    if (product.option.contains("весовой")) {
                        newItem.quantity = product.amount.toDouble() / 1000f
                        newItem.priceWithDiscount = (product.discont * 10000 / product.portion).toDouble().roundToLong().toDouble() / 1000f
                    } else {
                        newItem.quantity = product.amount.toDouble() / 1.0f
                        newItem.priceWithDiscount = product.discont.toDouble() / 100.0f
                    }
                    // Line total rounded to three decimals; e.g. 1500.0 * 0.25 gives 375.0, which
                    // is added to fullPay so it can later be compared with the payments.
                    newItem.price = ((newItem.priceWithDiscount * newItem.quantity * 1000f).roundToLong().toDouble() / 1000f)
                    cashCheck.fullPay += newItem.price
                    // The unit is renamed even for lines without the weighted option, whose
                    // quantity was not divided by 1000.
                    if (newItem.measurementUnit == "г") {
                        newItem.measurementUnit = "кг"
                    } else if (newItem.measurementUnit == "мл") {
                        newItem.measurementUnit = "л"
                    }
                    newItem.tax = product.nds
                    newItem.signCalculationObject = product.prasch
                    // Only credit gives 6, credit mixed with any other payment gives 5, and
                    // otherwise 4; the same rule is repeated for each extra line below.
                    newItem.signMethodCalculation = when {
                        kassa.sumKredit > 0 && kassa.sumNal == 0 && kassa.sumBeznal == 0 && kassa.sumBonus == 0 -> 6
                        kassa.sumKredit > 0 && (kassa.sumNal > 0 || kassa.sumBeznal > 0 || kassa.sumBonus > 0) -> 5
                        else -> 4
                    }
                    // A GTIN longer than one character marks the line as coded, copying serial,
                    // mark and request fields; otherwise the code fields are blanked.
                    if (product.gtin.length > 1) {
                        newItem.goodCodeType = "05"
                        newItem.goodCodeGTIN = product.gtin
                        newItem.goodCodeSerial = product.serial
                        newItem.goodCodeMark = product.mark
                        newItem.reqId = product.reqId
                        newItem.reqTime = product.reqTime
                    } else {
                        newItem.goodCodeGTIN = ""
                        newItem.goodCodeMark = ""
                    }
                    cashProducts.add(newItem)
                }
            }
            // With no positive basket lines the kassa is saved with fd "0" and no device is
            // called, even if delivery, service or time charges exist.
            if (cashProducts.size == 0) {
                kassa.fd = "0"
                kassa.saveToBase(ctx)
            } else {
                // Delivery, service and time are each added as one extra line only when their sum
                // is positive, and they are counted in fullPay like goods.
                if (order.sumDelivery > 0) {
                    val newItem = CashProduct()
                    newItem.name = "доставка"
                    newItem.measurementUnit = "-"
                    newItem.quantity = 1.0
                    newItem.priceWithDiscount = order.sumDelivery.toDouble() / 100.0f
                    newItem.price = ((newItem.priceWithDiscount * newItem.quantity * 1000f).roundToLong().toDouble() / 1000f)
                    cashCheck.fullPay += newItem.price
                    newItem.tax = variant
                    newItem.signCalculationObject = 4
                    newItem.signMethodCalculation = when {
                        kassa.sumKredit > 0 && kassa.sumNal == 0 && kassa.sumBeznal == 0 && kassa.sumBonus == 0 -> 6
                        kassa.sumKredit > 0 && (kassa.sumNal > 0 || kassa.sumBeznal > 0 || kassa.sumBonus > 0) -> 5
                        else -> 4
                    }
                    newItem.goodCodeGTIN = ""
                    cashProducts.add(newItem)
                }
                if (order.sumService > 0) {
                    val newItem = CashProduct()
                    newItem.name = "обслуживание"
                    newItem.measurementUnit = "-"
                    newItem.quantity = 1.0
                    newItem.priceWithDiscount = order.sumService.toDouble() / 100.0f
                    newItem.price = ((newItem.priceWithDiscount * newItem.quantity * 1000f).roundToLong().toDouble() / 1000f)
                    cashCheck.fullPay += newItem.price
                    newItem.tax = variant
                    newItem.signCalculationObject = 4
                    newItem.signMethodCalculation = when {
                        kassa.sumKredit > 0 && kassa.sumNal == 0 && kassa.sumBeznal == 0 && kassa.sumBonus == 0 -> 6
                        kassa.sumKredit > 0 && (kassa.sumNal > 0 || kassa.sumBeznal > 0 || kassa.sumBonus > 0) -> 5
                        else -> 4
                    }
                    newItem.goodCodeGTIN = ""
                    cashProducts.add(newItem)
                }
                if (order.sumTimer > 0) {
                    val newItem = CashProduct()
                    newItem.name = "время пребывания"
                    newItem.measurementUnit = "мин"
                    // Time is billed per minute at sumTimer hundredths each; e.g. 30 minutes at
                    // 500 gives a unit price of 5.0 and a line total of 150.0.
                    newItem.quantity = calculateTime(order).toDouble() / 1.0f
                    newItem.priceWithDiscount = order.sumTimer.toDouble() / 100.0f
                    newItem.price = ((newItem.priceWithDiscount * newItem.quantity * 1000f).roundToLong().toDouble() / 1000f)
                    cashCheck.fullPay += newItem.price
                    newItem.tax = variant
                    newItem.signCalculationObject = 4
                    newItem.signMethodCalculation = when {
                    kassa.sumKredit > 0 && kassa.sumNal == 0 && kassa.sumBeznal == 0 && kassa.sumBonus == 0 -> 6
                    kassa.sumKredit > 0 && (kassa.sumNal > 0 || kassa.sumBeznal > 0 || kassa.sumBonus > 0) -> 5
                    else -> 4
                }
                    newItem.goodCodeGTIN = ""
                    cashProducts.add(newItem)
                }
                if (kassa.sumBeznal > 0) {
                    cashCheck.electronicPayment = kassa.sumBeznal.toDouble() / 100.0f
                }
                if (kassa.sumNal > 0) {
                    // Integer division drops the hundredths from cash; e.g. 12345 becomes 12300
                    // and then 123.0, which can leave a delta against fullPay.
                    cashCheck.cash = (kassa.sumNal / 100 * 100).toDouble() / 100.0f
                }
                if (kassa.sumKredit > 0) {
                    cashCheck.credit = kassa.sumKredit.toDouble() / 100.0f
                }
                if (kassa.sumBonus > 0) {
                    cashCheck.cashProvision = kassa.sumBonus.toDouble() / 100.0f
                }
                cashCheck.cashProducts = cashProducts
                // Any difference between the line totals and the summed payments, however small,
                // sends the check to recalcCashChek, whose result replaces it.
                val delta = cashCheck.fullPay - cashCheck.cash - cashCheck.electronicPayment - cashCheck.credit - cashCheck.cashProvision
                if (abs(delta) > 0) {
                    Log.e("fiscal delta", delta.toString())
                    cashCheck = recalcCashChek(cashCheck)
                }
                // Change is set after the recalculation, so recalcCashChek never sees it.
                cashCheck.sdacha = kassa.sumSdacha.toDouble() / 100.0f
                var flag: Long = 0
                var fp = ""
                var count = 0
                var fd = 0
                val ready = 5
                // Up to five attempts; fd becomes 1 only after a device accepts the check, and a
                // one-second sleep follows every attempt, including the last.
                while (fd == 0 && count < ready) {
                    ++count
                    if (fptr != null) {
                        // A connect result other than "OK" is only shown as a toast, and the loop
                        // goes on to the next attempt without closing the driver.
                        val resConnect = atolPrinter!!.connect(fptr!!)
                        if (resConnect == "OK") {
                            // Devices whose kkm.fdd is "1.2" use the FFD 1.2 check builder; every
                            // other value uses the older one.
                            val err = when {
                                kkm!!.fdd == "1.2" -> atolPrinter!!.processCheckFFD1_2(fptr!!, cashCheck)
                                else -> atolPrinter!!.processCheck(fptr!!, cashCheck)
                            }
                            if (err == "OK") {
                                val result = atolPrinter!!.checkDocumentClosed(fptr!!)
                                // The closed-document check returns text: containing "true" means
                                // the receipt was closed, and containing "print" as well means it
                                // closed but printing failed.
                                if (result.contains("true")) {
                                    fptr!!.setParam(65622, 5)
                                    // A negative result from the data query keeps fd at 0, so the
                                    // same check is sent again on the next attempt.
                                    if (fptr!!.fnQueryData() < 0) {
                                        runOnUiThread { redToast("Связь с ККМ потеряна") }
                                    } else {
                                        fp = fptr!!.getParamString(65626)
                                        flag = fptr!!.getParamInt(65598).toLong()
                                        dates[0] = fptr!!.getParamDateTime(65590)
                                        fd = 1
                                    }
                                    // The driver is closed on every path after a successful
                                    // connect, so each attempt reconnects.
                                    fptr!!.close()
                                    if (result.contains("print")) {
                                        runOnUiThread { redToast("Ошибка печати ККМ. Проверьте бумагу.") }
                                    }
                                } else {
                                    fptr!!.close()
                                    runOnUiThread { redToast(result) }
                                    // On the fifth failed attempt the user is offered cancellation
                                    // of the fiscal operation for this kassa.
                                    if (count > ready - 1) {
                                        showAlertCanselKKM(kassa)
                                    }
                                }
                            } else {
                                fptr!!.close()
                                runOnUiThread { redToast(err) }
                                // The error text is matched by substring in this order, so a
                                // message containing both "52" and "16" takes only the first
                                // branch; each adjustment changes one payment by 0.01 before the
                                // next attempt.
                                if (err.contains("52")) {
                                    if (cashCheck.electronicPayment > 0.0f) {
                                        cashCheck.electronicPayment -= 0.01
                                    } else if (cashCheck.credit > 0.0f) {
                                        cashCheck.credit -= 0.01
                                    }
                                } else if (err.contains("227")) {
                                    if (cashCheck.cash > 0.0f) {
                                        cashCheck.cash += 0.01
                                    } else if (cashCheck.electronicPayment > 0.0f) {
                                        cashCheck.electronicPayment += 0.01
                                    } else if (cashCheck.credit > 0.0f) {
                                        cashCheck.credit += 0.01
                                    }
                                } else if (err.contains("16")){
                                    // This error stops retrying: the kassa is saved with fd "0"
                                    // and count is set to ready, so the loop ends and the cancel
                                    // alert below is shown.
                                    kassa.fd = "0"
                                    kassa.saveToBase(ctx)
                                    count = ready
                                }
                                if (count > ready - 1) {
                                    showAlertCanselKKM(kassa)
                                }
                            }
                        } else {
                            runOnUiThread { redToast(resConnect) }
                        }
                    } else if (shtrih != null) {
                        try {
                            // The Shtrih driver is connected only when it is not already enabled,
                            // so one connection serves later attempts.
                            if (!shtrih!!.deviceEnabled) {
                                shtrihPrinter!!.connect(shtrih!!)
                            }
                            when {
                                kkm!!.fdd == "1.2" -> shtrihPrinter!!.processCheckFFD12(shtrih!!, cashCheck)
                                else -> shtrihPrinter!!.processCheck(shtrih!!, cashCheck)
                            }
                            // When isElves is true the receipt is not read back, so fd becomes 1
                            // while flag stays 0, fp stays empty and the start time stays in
                            // dates.
                            if (!shtrihPrinter!!.isElves(shtrih!!)) {
                                val str = shtrihPrinter!!.readLastReceipt(shtrih!!)
                                flag = str[0].toLong()
                                fp = str[1]
                                // The device time has minute precision in the "dd.MM.yyyy HH:mm"
                                // form; a parse failure throws and is handled below like a print
                                // failure, so the attempt is repeated.
                                dates[0] = SimpleDateFormat("dd.MM.yyyy HH:mm").parse(str[2])
                            }
                            fd = 1
                        } catch (e: Exception) {
                            val ttt = e.toString()
                            // count reaches ready only on the fifth attempt, which shows the
                            // cancel alert; earlier failures show the raw error text.
                            if (count == ready) {
                                showAlertCanselKKM(kassa)
                            } else {
                                showAlertErrorKKMText(ttt)
                            }
                            e.printStackTrace()
                            // Shtrih errors are matched by message text: an excess total lowers
                            // the first positive non-cash payment by 0.01, and a wrong-state
                            // message raises the first positive payment, starting with cash.
                            when {
                                ttt.contains("сумма больше суммы чека") -> {
                                    if (cashCheck.electronicPayment > 0.0f) {
                                        cashCheck.electronicPayment -= 0.01
                                    } else if (cashCheck.credit > 0.0f) {
                                        cashCheck.credit -= 0.01
                                    } else if (cashCheck.cashProvision > 0.0f) {
                                        cashCheck.cashProvision -= 0.01
                                    }
                                }
                                ttt.contains("Неверное состояние") -> {
                                    if (cashCheck.cash > 0.0f) {
                                        cashCheck.cash += 0.01
                                    } else if (cashCheck.electronicPayment > 0.0f) {
                                        cashCheck.electronicPayment += 0.01
                                    } else if (cashCheck.credit > 0.0f) {
                                        cashCheck.credit += 0.01
                                    } else if (cashCheck.cashProvision > 0.0f) {
                                        cashCheck.cashProvision += 0.01
                                    }
                                }
                                ttt.contains("в данном режиме") -> {
                                    // In this state a Z report is run and the loop exits at once,
                                    // so fd stays 0 and the error toast below is shown.
                                    this.makeZ()
                                    break
                                }
                            }
                        }
                    }
                    try {
                        Thread.sleep(1000L)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
                // Only on success is the order marked pay 2 and changed, and the kassa given the
                // device's document number, fiscal sign, device time and the current local time.
                if (fd != 0) {
                    order.pay = 2
                    order.changed = true
                    order.saveToBase(ctx)
                    kassa.fd = flag.toString()
                    kassa.fp = fp
                    kassa.frtime = DateUtils.formatDate(dates[0], "yyyy-MM-dd HH:mm:ss")
                    kassa.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                    kassa.saveToBase(ctx)
                } else {
                    // Reached when every attempt failed, when neither driver is set, or after the
                    // Z-report exit; the kassa is not saved here.
                    runOnUiThread { redToast("ошибка ККМ!") }
                }
            }
        } else {
            kassa.fd = "0"
            kassa.saveToBase(ctx)
        }
    }

}
