/*
 * Builds a sales receipt from an order's lines with a positive amount, lowers item prices so the
 * total does not exceed the cash taken, and prints it on whichever register the fragment holds.
 * invoke fills a CashCheck, then makes up to three attempts on the fptr or shtrih printer,
 * switching to Dispatchers.Main for the OperationFragmentKreditPayClosure1xN steps. Register
 * results travel in AtomicReference holders that are also handed to those steps. On success the
 * fiscal number, sign and time are written to kassa and fragment.createCheck runs.
 * fragment.kkmfree is set true on every exit path.
 */
package ru.norvilio.norvilio.kassakafe.views

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import ru.obvonex.drivers10.fptr.IFptr
import ru.norvilio.norvilio.kassakafe.models.CashCheck
import ru.norvilio.norvilio.kassakafe.models.CashProduct
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Option
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

/**
 * Holds the order, the fragment that owns the register connections and UI, and the kassa record
 * that receives the fiscal result; the class is itself a suspend function of a CoroutineScope, and
 * invoke never uses that scope.
 */
internal class OperationFragmentKreditPayClosure(
    private val order: Order,
    private val fragment: OperationFragment,
    private val kassa: Kassa
) : suspend (CoroutineScope) -> Unit {

    /**
     * Receipt time starts as the device clock and is replaced only when a register returns its own
     * document time.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val calendar: Calendar = Calendar.getInstance(TimeZone.getDefault())
        var time = calendar.time

        // These holders keep their start values unless a register returns data, so a print whose
        // data query fails still saves fd "0".
        val fn = AtomicReference<Long?>(0L)
        val fp = AtomicReference<String?>("")
        val res = AtomicReference<String?>("")
        val tries = AtomicReference<Int?>(0)
        var printed = false
        val check = CashCheck()
        check.cashierName = fragment.mainActivity.numerator.kassirLastName
        check.fullPay = 0.0
        // The personal INN is used unless it is empty or the literal "None"; in those cases the
        // cafe INN goes on the receipt.
        if (fragment.mainActivity.personal.inn.isNotEmpty() && fragment.mainActivity.personal.inn != "None") {
            check.cashierVATIN = fragment.mainActivity.personal.inn
        } else {
            check.cashierVATIN = fragment.cafe.inn
        }
        check.paymentType = 1
        // Any kkmprint value other than "False" gives a paper receipt; "False" makes it
        // electronic, sent to the client's phone when klient.id is above 3, otherwise to a fixed
        // address.
        if (fragment.cafe.kkmprint != "False") {
            check.electronic = false
        } else {
            check.electronic = true
            if (fragment.klient.id > 3) {
                check.customerPhone = fragment.klient.phone
            } else {
                check.customerEmail = "cash@store.example"
            }
        }
        val products = ArrayList<CashProduct>()
        for (i in order.products.indices) {
            var bsk = order.products[i]
            if (bsk.amount > 0) {
                val product = CashProduct()
                var item = Item()
                item = item.getFromBase(bsk.pid, fragment.context1)
                var opt = Option()
                opt = opt.getFromBase(bsk.optionId.toString(), fragment.context1)
                // taxVariant is overwritten on every included line, so the last one sets it for
                // the whole check.
                check.taxVariant = Integer.valueOf(item.nalog)
                product.name = item.name + " " + opt.opt

                product.measurementUnit = item.unit!!
                // Weighed options turn amount into thousandths and the price into a per-1000 rate;
                // e.g. amount 300, price 1500, port 250 gives quantity 0.3 and 1500*1000/250 =
                // 6000, so 60.0.
                if (opt.opt.contains("весовой")) {
                    product.quantity = bsk.amount / 1000.0
                    product.priceWithDiscount =
                        (((opt.price * 1000 / opt.port).toDouble().roundToLong().toDouble()) / 100.0)
                    if (product.measurementUnit == "г") {
                        product.measurementUnit = "кг"
                    } else if (product.measurementUnit == "мл") {
                        product.measurementUnit = "л"
                    }
                } else {
                    product.quantity = bsk.amount / 1.0
                    product.priceWithDiscount = (opt.price.toDouble() / 100.0)
                }
                // The line sum is rounded to three decimals, e.g. 0.3 * 60.0 = 18.0, and fullPay
                // accumulates these sums.
                product.price =
                    ((product.quantity * product.priceWithDiscount * 1000.0).roundToLong()
                        .toDouble()) / 1000
                check.fullPay = check.fullPay + product.price
                product.tax = item.nds
                product.signCalculationObject = 10
                product.signMethodCalculation = 7
                product.goodCodeGTIN = ""
                product.goodCodeMark = ""
                products.add(product)
            }
        }
        // With no positive lines nothing is printed; fd is stored as "0" and the register is freed
        // before returning.
        if (products.size == 0) {
            kassa.fd = "0"
            kassa.saveToBase(fragment.context1)
            fragment.kkmfree = true
            return
        }
        // sumNal is divided by 100 and rounded to whole units: 12345 gives 123.45, then 123, then
        // 123.0. When sumNal is not positive, cash keeps CashCheck's starting value.
        if (kassa.sumNal > 0) {
            check.cash = ((kassa.sumNal.toDouble() / 100.0).roundToLong() * 100) / 100.0
        }
        check.cashProducts = products
        // Lower the item prices so that the receipt total matches the cash paid
        if (check.fullPay > check.cash) {
            val len = products.size
            // Each line takes an equal share of delta; e.g. fullPay 100.0, cash 90.0 and two lines
            // of quantity 1 at 50.0 give delta 10.0, share 5.0, both prices 45.0 and a new fullPay
            // of 90.0.
            val delta = check.fullPay - check.cash
            check.fullPay = (0.0)
            val sum = delta / len
            if (sum > 0) {
                var sum1 = 0.0
                var j = 1
                for (pr in products) {
                    if (j == len) {
                        // The last line takes delta minus the rounded cuts the earlier lines
                        // actually received, so the total cut stays close to delta despite
                        // rounding.
                        val p = (delta - sum1) / pr.quantity
                        val p1 = ((p * 1000.0).roundToLong().toDouble()) / 1000.0
                        pr.priceWithDiscount = pr.priceWithDiscount - p1
                        pr.priceWithDiscount =
                            (pr.priceWithDiscount * 100.0).roundToLong().toDouble() / 100
                    } else {
                        // The per-unit cut is rounded to three decimals, and sum1 adds up that cut
                        // times quantity, also rounded.
                        val p = sum / pr.quantity
                        val p1 = (p * 1000.0).roundToLong().toDouble() / 1000.0
                        var p2 = pr.quantity * p1
                        p2 = (p2 * 1000.0).roundToLong().toDouble() / 1000.0
                        sum1 += p2
                        pr.priceWithDiscount = pr.priceWithDiscount - p1
                        pr.priceWithDiscount =
                            (pr.priceWithDiscount * 100.0).roundToLong().toDouble() / 100
                    }
                    // Line sums are recomputed from the cut prices and fullPay is rebuilt from
                    // zero.
                    pr.price = (pr.quantity * pr.priceWithDiscount * 1000.0).roundToLong() / 1000.0
                    check.fullPay = check.fullPay + pr.price
                    j++
                }
            }
            check.cashProducts = products
        }
        // sumSdacha is divided by 100 but, unlike cash, not rounded.
        check.sdacha = (kassa.sumSdacha.toDouble() / 100.0)
        var fprint = false
        // At most three attempts, one second apart; printed is set once the register reports the
        // document closed, or, on the second branch, once the check call throws no exception.
        while (!printed && tries.get()!! < 3) {
            tries.set(tries.get()!! + 1)
            // The step receives the tries holder, so it can read the number of the current
            // attempt.
            withContext(Dispatchers.Main, OperationFragmentKreditPayClosure1x1(fragment, tries))
            fprint = false
            // The fptr register is tried first; shtrih is used only when fptr is null.
            if (fragment.fptr != null) {
                if (fragment.kkmConnected) {
                    res.set(
                        if (fragment.mainActivity.kkm.fdd == "1.2") {
                            fragment.mainActivity.atolPrinter!!.processCheckFFD1_2(fragment.fptr!!, check)
                        } else {
                            fragment.mainActivity.atolPrinter!!.processCheck(fragment.fptr!!, check)
                        }
                    )
                    if (res.get() == "OK") {
                        res.set(fragment.mainActivity.atolPrinter!!.checkDocumentClosed(fragment.fptr!!))
                        if (res.get()!!.contains("true")) {
                            // Query the fiscal storage for the last document
                            fragment.fptr!!.setParam(65622, 5)
                            var code = fragment.fptr!!.fnQueryData()
                            fprint = true
                            // A negative code still counts as printed, so fn and fp keep their
                            // start values and time stays the device clock.
                            if (code < 0) {
                                printed = true
                                withContext(Dispatchers.Main, OperationFragmentKreditPayClosure1x2(fragment))
                            } else {
                                fp.set(fragment.fptr!!.getParamString(IFptr.LIBFPTR_PARAM_FISCAL_SIGN))
                                fn.set(fragment.fptr!!.getParamInt(65598))
                                time = fragment.fptr!!.getParamDateTime(65590)
                                printed = true
                            }
                        } else {
                            // Clearing kkmConnected sends the next attempt to the connect branch
                            // instead of printing again.
                            fragment.kkmConnected = false
                            withContext(Dispatchers.Main, OperationFragmentKreditPayClosure1x4(fragment))
                        }
                    } else {
                        fragment.kkmConnected = false
                        withContext(Dispatchers.Main, OperationFragmentKreditPayClosure1x5(fragment, res))
                    }
                } else {
                    // A successful connect only sets the flag; the receipt is sent on a later
                    // attempt, so a reconnect uses up one of the three tries.
                    if (fragment.mainActivity.atolPrinter!!.connect(fragment.fptr!!) == "OK") {
                        fragment.kkmConnected = true
                    } else {
                        fragment.mainActivity.redToast("Связь с ККМ не установлена")
                    }
                }
            } else if (fragment.shtrih != null) {
                var ss: Array<String>
                try {
                    if (fragment.mainActivity.kkm.fdd == "1.2") {
                        fragment.mainActivity.shtrihPrinter!!.processCheckFFD12(fragment.shtrih!!, check)
                    } else {
                        fragment.mainActivity.shtrihPrinter!!.processCheck(fragment.shtrih!!, check)
                    }
                    printed = true
                    // When isElves returns true, no last receipt is read and fn, fp and time keep
                    // their start values.
                    if (!fragment.mainActivity.shtrihPrinter!!.isElves(fragment.shtrih!!)) {
                        // ss holds the fiscal number, the sign and a time in "dd.MM.yyyy HH:mm"
                        // form, in that order.
                        ss = fragment.mainActivity.shtrihPrinter!!.readLastReceipt(fragment.shtrih!!)
                        fn.set(ss[0].toLong())
                        fp.set(ss[1])
                        time = SimpleDateFormat("dd.MM.yyyy HH:mm").parse(ss[2])
                    }
                } catch (e: Exception) {
                    val err = e.toString()
                    fragment.mainActivity.showAlertErrorKKMText(err)
                    e.printStackTrace()
                    // Payment fields are shifted by 0.01 so the next attempt sends different
                    // amounts; in each chain only the first positive field changes.
                    if (err.contains("сумма больше суммы чека")) {
                        if (check.electronicPayment > 0) {
                            check.electronicPayment = check.electronicPayment - 0.01
                        } else if (check.credit > 0) {
                            check.credit = check.credit - 0.01
                        }
                    } else if (err.contains("Неверное состояние")) {
                        if (check.cash > 0) {
                            check.cash = check.cash + 0.01
                        } else if (check.electronicPayment > 0) {
                            check.electronicPayment = check.electronicPayment + 0.01
                        } else if (check.credit > 0) {
                            check.credit = check.credit + 0.01
                        }
                    }
                }
            }
            // fprint is set only on the fptr path after the document is reported closed, and res
            // then holds the text from checkDocumentClosed.
            if (fprint) {
                if (res.get()!!.contains("print")) {
                    withContext(Dispatchers.Main, OperationFragmentKreditPayClosure1x3(fragment))
                }
            }
            // The one-second pause runs after a successful attempt too, before the loop test ends
            // the loop.
            delay(1000)
        }
        if (printed) {
            // fd takes the fiscal number, which is "0" when no register data was read.
            kassa.fd = fn.get().toString()
            kassa.fp = fp.get() as String
            kassa.frtime = DateUtils.formatDate(time, "yyyy-MM-dd HH:mm:ss")
            kassa.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
            kassa.saveToBase(fragment.context1)
            fragment.createCheck(kassa)
            withContext(Dispatchers.Main, OperationFragmentKreditPayClosure1x6(fragment, fp, fn))
        } else {
            fragment.mainActivity.showAlertErrorKKM()
        }
        // Reached after success and after failure alike, freeing the register for the next
        // operation.
        fragment.kkmfree = true
    }
}
