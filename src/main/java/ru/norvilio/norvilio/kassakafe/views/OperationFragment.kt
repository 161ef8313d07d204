/*
 * Records cash operations for the current smena and the staff payments tied to them: a deposit, an
 * expense, a collection, or an incoming payment. onCreate loads the smena, cafe and kkm handles
 * from MainActivity, and onCreateView builds the spinners and a digit keypad that edits sumNal, an
 * amount in whole units. Enter converts sumNal to hundredths (sumOper); when a kkm is present,
 * cashIncome or cashOutcome waits for mainActivity.kkmFree on an IO coroutine, calls the device,
 * and then posts oper0, oper2 or oper3 to the UI thread, and without a kkm those methods run
 * directly. Each operN method increments numerator counters, saves a Kassa row, adjusts the smena
 * totals and closeSumma, queues a receipt through createCheck, and sends link strings through
 * onButtonPressed. createKredits handles payOrders one at a time, saving a Kassa for each and
 * waiting on the fragment's own kkmfree flag before the next.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.shtrih.fiscalprinter.ShtrihFiscalPrinter

import java.util.ArrayList

import jpos.JposException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.obvonex.drivers10.fptr.IFptr
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Cafe
import ru.norvilio.norvilio.kassakafe.models.CashCheck
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Kkm
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.PayPlan
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Smena
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

class OperationFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach; while it is null, onButtonPressed does nothing.
     */
    private var mListener: OnFragmentInteractionListener? = null
    lateinit var mainActivity: MainActivity
    lateinit var kkm: Kkm
    lateinit var kassa: Kassa
    lateinit var order: Order
    lateinit var klient: Klient
    lateinit var smena: Smena
    lateinit var cafe: Cafe
    lateinit var context1: Context
    var fptr: IFptr? = null
    var shtrih: ShtrihFiscalPrinter? = null
    /**
     * smena.closeSumma divided by 100 with integer division, so the hundredths are dropped: a
     * closeSumma of 123456 gives 1234. A collection compares the typed amount against this value.
     */
    var vKasseRub: Int = 0
    /**
     * The typed amount as a digit string in whole units, at most 8 characters and never starting
     * with 0. It is read with toInt, so it must stay numeric.
     */
    var sumNal = ""
    /**
     * sumNal times 100, set on Enter and read later by cashOutcome, oper2 and oper3, so it must be
     * set before any of them runs.
     */
    private var sumOper: Int = 0
    private var sumOperBeznal: Int = 0
    var sumOrder: Int = 0
    var sumPay: Int = 0
    /**
     * A separate flag from mainActivity.kkmFree. createKredits clears it before each kreditPay and
     * polls until it is true again; kreditPay sets it back to true itself when the amount is zero.
     */
    var kkmfree = false
    /**
     * Highest amount an expense may take, in whole units; equal to vKasseRub, so an expense cannot
     * exceed the cash counted in onCreate.
     */
    var limitOutput: Int = 0
    var kkmConnected = false
    private var comment = ""
    private var kkmPresent = false
    private var isKredit: Boolean? = null
    lateinit var payPlan: PayPlan
    /**
     * Read by setColorSum for tip 6 (personal.phone) and by createKredits (personal.id), so it
     * must be assigned before either runs or an UninitializedPropertyAccessException follows.
     */
    lateinit var personal: Personal
    /**
     * Iterated by createKredits; being lateinit, it must be assigned before that call.
     */
    lateinit var payOrders: ArrayList<Order>
    /**
     * Pay plans chosen for the operation: oper2 reduces them by the amount paid out, tip 6 on
     * Enter passes them to getOrdersByPayPlans, and createKredits hands them to entryPayPlans.
     */
    lateinit var selectedPays: ArrayList<PayPlan>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host activity is not a MainActivity; every later step
        // depends on mainActivity.
        mainActivity = activity as MainActivity
        context1 = mainActivity.applicationContext
        kassa = Kassa()
        klient = Klient()
        // The smena is rebuilt from the numerator's current smena number, so closeSumma reflects
        // stored operations before vKasseRub is derived from it.
        smena = Smena.recalcSmena(mainActivity.numerator.smena, context1)
        order = Order()
        vKasseRub = smena.closeSumma / 100
        limitOutput = vKasseRub
        cafe = Cafe().getFromBase(context1)
        kkmPresent = mainActivity.kkmPresent
        fptr = mainActivity.fptr
        shtrih = mainActivity.shtrih
        kkm = mainActivity.kkm
        payPlan = PayPlan()
        selectedPays = arrayListOf()
        // Starts true so that the first kreditPay in createKredits can begin.
        kkmfree = true
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_operation, container, false)
        // Widget lookups and listeners are set up only for an open smena; otherwise smenaIsOpen
        // has already shown its dialog, and the bare view is returned.
        if (smenaIsOpen()) {
            tvNalOper = view.findViewById(R.id.tvNalOper)
            tvNalOper.text = sumNal
            tvSetKontragent = view.findViewById(R.id.tvSetKontragent)
            tvTipOeration = view.findViewById(R.id.tvTipOeration)
            tvVidRashoda = view.findViewById(R.id.tvVidRashoda)
            spOperation = view.findViewById(R.id.spOperation)
            spKontragent = view.findViewById(R.id.spKontragent)
            spRashod = view.findViewById(R.id.spRashod)
            etKomment = view.findViewById(R.id.etKomment)
            num0 = view.findViewById(R.id.but0)
            num1 = view.findViewById(R.id.but1)
            num2 = view.findViewById(R.id.but2)
            num3 = view.findViewById(R.id.but3)
            num4 = view.findViewById(R.id.but4)
            num5 = view.findViewById(R.id.but5)
            num6 = view.findViewById(R.id.but6)
            num7 = view.findViewById(R.id.but7)
            num8 = view.findViewById(R.id.but8)
            num9 = view.findViewById(R.id.but9)
            btDel = view.findViewById(R.id.butDel)
            btDot = view.findViewById(R.id.butDot)
            btEnter = view.findViewById(R.id.butEnter)
            btBack = view.findViewById(R.id.butBack)
            btOperBack = view.findViewById(R.id.btOperBack)
            linPays = view.findViewById(R.id.linPays)

            var preSpin = arrayOf<String?>()

            // A filter string longer than 2 characters is used as a query; a shorter one gives an
            // empty list.
            val filterPersonalString: String = PayPlan.getPayListPersonal(context1)
            val personals = if (filterPersonalString.length > 2) {Personal.getFromBaseByList(context1, filterPersonalString)}  else {ArrayList<Personal>()}
            // Index 0 holds a prompt or the empty-list text, so person i sits at spinner position
            // i + 1.
            preSpin = arrayOfNulls(personals.size + 1)
            if (personals.size > 0) {
                preSpin[0] = "выберите сотрудника"
            } else {
                preSpin[0] = "список пуст"
            }
            for (i in personals.indices) {
                preSpin[i + 1] = personals[i].lastName + " " + personals[i].firstName
            }
            // Employee adapter, passed to OperationTypeListener together with the seller and
            // podotchet adapters and lists.
            var adapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, preSpin)

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            val filterSellerString: String = PayPlan.getPayListSeller(context1)
            val postavshiks = if (filterSellerString.length > 2) {Personal.getFromBaseByList(context1, filterSellerString)}  else {ArrayList<Personal>()}

            // preSpin is reassigned to a new array rather than refilled, so each adapter keeps the
            // array it was given.
            preSpin = arrayOfNulls(postavshiks.size + 1)
            if (postavshiks.size > 0) {
                preSpin[0] = "выберите поставщика"
            } else {
                preSpin[0] = "список пуст"
            }

            for (i in postavshiks.indices) {
                preSpin[i + 1] = postavshiks[i].lastName
            }
            var adapterSellers = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, preSpin)

            adapterSellers.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            val filterBuyerString: String = PayPlan.getPayListBuyer(context1)
            // The buyer list is queried whatever the length of its filter string, unlike the
            // personal and seller lists.
            val buyers = Personal.getFromBaseByList(context1, filterBuyerString)

            preSpin = arrayOfNulls(buyers.size + 1)
            if (buyers.size > 0) {
                preSpin[0] = "выберите покупателя"
            } else {
                preSpin[0] = "список пуст"
            }

            for (i in buyers.indices) {
                preSpin[i + 1] = buyers[i].lastName
            }
            val adapterBuyer = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, preSpin)

            adapterBuyer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            val podotchets = Personal.getFromBaseListPodotchet(context1)
            preSpin = arrayOfNulls(podotchets.size + 1)
            if (podotchets.size > 0) {
                preSpin[0] = "выберите подотчетника"
            } else {
                preSpin[0] = "список пуст"
            }
            for (i in podotchets.indices) {
                preSpin[i + 1] = podotchets[i].lastName + " " + podotchets[i].firstName
            }
            val adapterPodotchet = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, preSpin)

            adapterPodotchet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            // Index 0 is the prompt, so real expense kinds start at position 1.
            val arRashod = arrayOf("выберите вид расхода", "Оплата поставщику", "Заработная плата", "Подотчет", "Прочие расходы")
            val adapterRashod = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, arRashod)

            adapterRashod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            // Positions 1 to 4 map in onItemSelected to kassa.tip 0, 2, 3 and 6 respectively.
            val arOperation = arrayOf("выберите тип операции", "Внесение", "Расход", "Инкассация", "Приход")
            val adapterOperation = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, arOperation)

            adapterOperation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spOperation.adapter = adapterOperation
            // Each branch hides spOperation once a type is chosen, so the type can be picked only
            // once per view.
            spOperation.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, position: Int, id: Long) {
                    when (position) {
                        // Position 0 is the prompt; a Spinner also reports it when first laid out,
                        // and kassa is left unchanged.
                        0 -> { }
                        1  -> { //внести
                            kassa.tip = 0
                            kassa.comment = "внесение "
                            sumNal = ""
                            tvNalOper.text = sumNal
                            // A deposit is booked against the logged-in cashier.
                            kassa.idKontragent = mainActivity.numerator.kassirId
                            tvTipOeration.visibility = View.VISIBLE
                            tvTipOeration.text = "ВНЕСЕНИЕ"
                            spOperation.visibility = View.GONE
                            etKomment.visibility = View.VISIBLE
                        }
                        2 -> { //расход
                            // No comment or idKontragent is set here; on Enter, tip 2 goes through
                            // only when idKontragent is at least 0.
                            kassa.tip = 2
                            sumNal = ""
                            tvNalOper.text = sumNal
                            tvTipOeration.visibility = View.VISIBLE
                            tvTipOeration.text = "РАСХОД"
                            spOperation.visibility = View.GONE
                            spRashod.visibility = View.VISIBLE
                            spRashod.adapter = adapterRashod
                            // The expense kind decides which people list feeds spKontragent.
                            spRashod.onItemSelectedListener = OperationTypeListener(this@OperationFragment, adapterSellers, adapter, adapterPodotchet, postavshiks, personals, podotchets)
                        }
                        3 -> { //инкассация
                            // Unlike the other branches, this one keeps any amount already typed
                            // in sumNal.
                            kassa.tip = 3
                            kassa.comment = "инкассация "
                            tvTipOeration.visibility = View.VISIBLE
                            tvTipOeration.text = "ИНКАССАЦИЯ"
                            spOperation.visibility = View.GONE
                            etKomment.visibility = View.VISIBLE
                        }
                        4 -> { //приход
                            // Tip 6 makes setColorSum compare the amount with sumOrder and show
                            // the change.
                            kassa.tip = 6
                            kassa.comment = "приход "
                            sumNal = ""
                            tvNalOper.text = sumNal
                            tvTipOeration.visibility = View.VISIBLE
                            tvTipOeration.text = "ПРИХОД"
                            spOperation.visibility = View.GONE
                            spKontragent.visibility = View.VISIBLE
                            spKontragent.adapter = adapterBuyer
                            spKontragent.onItemSelectedListener = PersonalPaysListener(buyers, this@OperationFragment)
                        }
                    }
                }
                override fun onNothingSelected(arg0: AdapterView<*>?) {}
            }
            // Each digit button passes its own label text to inputSumma.
            num0.setOnClickListener {
                inputSumma(num0.text.toString())
            }
            num1.setOnClickListener {
                inputSumma(num1.text.toString())
            }
            num2.setOnClickListener {
                inputSumma(num2.text.toString())
            }
            num3.setOnClickListener {
                inputSumma(num3.text.toString())
            }
            num4.setOnClickListener {
                inputSumma(num4.text.toString())
            }
            num5.setOnClickListener {
                inputSumma(num5.text.toString())
            }
            num6.setOnClickListener {
                inputSumma(num6.text.toString())
            }
            num7.setOnClickListener {
                inputSumma(num7.text.toString())
            }
            num8.setOnClickListener {
                inputSumma(num8.text.toString())
            }
            num9.setOnClickListener {
                inputSumma(num9.text.toString())
            }
            // Drops the last character; on an empty string it stays empty. The background is
            // recoloured afterwards either way.
            btDel.setOnClickListener {
                if (sumNal.isNotEmpty()) {
                    sumNal = sumNal.substring(0, sumNal.length - 1)
                    tvNalOper.text = sumNal
                } else sumNal = ""
                setColorSum()
            }
            btEnter.setOnClickListener {
                // The comment is kept so that rejected input can restore it; otherwise the note
                // would be appended again on each retry.
                val baseComment = kassa.comment
                // The note is appended after one space, and line breaks become spaces so the
                // comment fits a single receipt line.
                kassa.comment = (kassa.comment + " " + etKomment.text).replace("\r", " ").replace("\n", " ")
                kassa.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                kassa.smena = mainActivity.numerator.smena
                // Needs a typed amount and a non-negative tip; otherwise the comment is restored
                // and a warning is shown.
                if (sumNal.isNotEmpty() && kassa.tip >= 0) {
                    // Blocks a second press while the operation runs; only the rejecting branches
                    // below make the button clickable again.
                    btEnter.isClickable = false
                    // Whole units to hundredths: "150" becomes 15000.
                    sumOper = sumNal.toInt()*100
                    if (kassa.tip == 0) { //внесение кассир
                        if (kkmPresent) cashIncome(sumOper) else oper0()
                    }
                    if (kassa.tip == 2) { //расход
                        val vOut = sumNal.toInt()
                        // Needs the amount within limitOutput and a chosen kontragent. With
                        // limitOutput 1234, typing 1300 shows the limit alert and leaves nothing
                        // saved.
                        if ((vOut <= limitOutput) && (kassa.idKontragent >= 0)) {
                            if (kkmPresent) cashOutcome("2") else oper2()
                        } else {
                            kassa.comment = baseComment
                            btEnter.isClickable = true
                            showAlertLimit()
                        }
                    }
                    if (kassa.tip == 3) { // инкассация
                        if (kkmPresent) {
                            val vIn = sumNal.toInt()
                            // If more is typed than vKasseRub holds, the difference is first put
                            // in via cashIncome. With vKasseRub 1000 and 1200 typed, cashIncome
                            // gets 20000, and its coroutine then runs cashOutcome("3") for sumOper
                            // 120000.
                            if (vIn > vKasseRub) {
                                cashIncome((vIn - vKasseRub)*100)
                            } else cashOutcome("3")
                        }
                        else oper3()
                    }
                    if (kassa.tip == 6) { //приход через кассу
                        // An incoming payment needs a kontragent and at least one selected pay
                        // plan before the orders are requested from MainActivity.
                        if ((kassa.idKontragent >= 0) && (selectedPays.size > 0)) {
                            mainActivity.getOrdersByPayPlans(selectedPays)
                        } else {
                            kassa.comment = baseComment
                            btEnter.isClickable = true
                        }
                    }
                } else { kassa.comment = baseComment; showAlert() }
            }
            btBack.setOnClickListener {
                // numBasOpen is cleared before leaving, by either button.
                mainActivity.numerator.numBasOpen = ""
                onButtonPressed("back")
            }
            btOperBack.setOnClickListener {
                mainActivity.numerator.numBasOpen = ""
                onButtonPressed("open otchet")
            }
        }
        order.state
        // With state 7 the keypad digits, delete and dot buttons are hidden, so no amount can be
        // typed.
        if (order.state == 7) {
            num0.visibility = View.INVISIBLE
            num1.visibility = View.INVISIBLE
            num2.visibility = View.INVISIBLE
            num3.visibility = View.INVISIBLE
            num4.visibility = View.INVISIBLE
            num5.visibility = View.INVISIBLE
            num6.visibility = View.INVISIBLE
            num7.visibility = View.INVISIBLE
            num8.visibility = View.INVISIBLE
            num9.visibility = View.INVISIBLE
            btDel.visibility = View.INVISIBLE
            btDot.visibility = View.INVISIBLE
        }
        return view
    }

    /**
     * The first character may not be "0" or "."; later characters are added while the length is
     * below 8, so 8 is the maximum: at 7 characters one more digit fits, at 8 input is ignored.
     * The colour is refreshed after every key.
     */
    fun inputSumma(num: String) {
        if (sumNal.isEmpty()) {
            if (num != "0" && num != ".") {
                sumNal += num
                tvNalOper.text = sumNal
            }
        } else if (sumNal.length < 8) {
            sumNal += num
            tvNalOper.text = sumNal
        }
        setColorSum()
    }

    /**
     * Runs directly without a kkm, or on the UI thread after cashIncome succeeds. The amount is
     * recomputed from sumNal.
     */
    private fun oper0() { //внесение через кассу
        val suma = sumNal.toInt() * 100
        // The counters are incremented and saved before the Kassa row, so a number is not reused
        // even if a later save fails.
        mainActivity.numerator.numCheck = mainActivity.numerator.numCheck + 1
        mainActivity.numerator.numVnes = mainActivity.numerator.numVnes + 1
        mainActivity.numerator.saveToBase(context1)
        kassa.num = mainActivity.numerator.numCheck
        kassa.numDok = mainActivity.numerator.numVnes.toString()
        kassa.sumNal = suma
        kassa.sumSkidka = 0
        kassa.sumBeznal = 0
        kassa.sumKredit = 0
        kassa.saveToBase(context1)
        smena.colVnes = smena.colVnes + 1
        smena.sumVnes = smena.sumVnes + suma
        // A deposit raises closeSumma by the same hundredths added to sumVnes.
        smena.closeSumma = smena.closeSumma + suma
        smena.saveToBase(context1)
        // The receipt is queued before the link strings are sent, while kassa still holds this
        // operation.
        createCheck(kassa)
        onButtonPressed("new oper")
        onButtonPressed("open smena")
        // Sent only when cafe.stat is true.
        if (cafe.stat) onButtonPressed("send to server")
    }

    /**
     * Expense: saves the Kassa row with sumOper and lowers closeSumma by it, then applies the
     * amount to selectedPays.
     */
    private fun oper2() { //расход
        mainActivity.numerator.numCheck = mainActivity.numerator.numCheck + 1
        mainActivity.numerator.numRashod = mainActivity.numerator.numRashod + 1
        mainActivity.numerator.saveToBase(context1)
        kassa.num = mainActivity.numerator.numCheck
        kassa.numDok = mainActivity.numerator.numRashod.toString()
        kassa.sumNal = sumOper
        kassa.sumSkidka = 0
        kassa.sumBeznal = 0
        kassa.sumKredit = 0
        kassa.saveToBase(context1)
        smena.colRashod = smena.colRashod + 1
        smena.sumRashod = smena.sumRashod + sumOper
        smena.closeSumma = smena.closeSumma - sumOper
        smena.saveToBase(context1)
        createCheck(kassa)
        if (sumOper > 0) {
            // restValue is in whole units and is spent across the plans in list order. Plans it
            // fully covers are deleted; the first one it only partly covers is reduced. With 500
            // and plans of 300 and 400, the first is deleted, the second is saved as 200, and any
            // later plans are saved unchanged.
            var restValue = sumOper / 100
            for (plan: PayPlan in selectedPays) {
                if (restValue >= plan.sum) {
                    restValue -= plan.sum
                    plan.deleteFromBase(context1)
                } else {
                    plan.sum -= restValue
                    plan.saveToBase(context1)
                    restValue = 0
                }
            }
        }
        onButtonPressed("new oper")
        onButtonPressed("open smena")
        if (cafe.stat) onButtonPressed("send to server")
    }

    /**
     * Collection: the kontragent is forced to the cashier, and the amount counts in colViplat and
     * sumViplat while closeSumma drops by sumOper.
     */
    private fun oper3() { //инкассация
        mainActivity.numerator.numCheck = mainActivity.numerator.numCheck + 1
        mainActivity.numerator.numInkas = mainActivity.numerator.numInkas + 1
        mainActivity.numerator.saveToBase(context1)
        kassa.num = mainActivity.numerator.numCheck
        kassa.numDok = mainActivity.numerator.numInkas.toString()
        kassa.sumNal = sumOper
        kassa.sumSkidka = 0
        kassa.sumBeznal = 0
        kassa.sumKredit = 0
        kassa.idKontragent = mainActivity.numerator.kassirId
        kassa.saveToBase(context1)
        smena.colViplat = smena.colViplat + 1
        smena.sumViplat = smena.sumViplat + sumOper
        smena.closeSumma = smena.closeSumma - sumOper
        smena.saveToBase(context1)
        createCheck(kassa)
        onButtonPressed("new oper")
        onButtonPressed("open smena")
        if (cafe.stat) onButtonPressed("send to server")
    }

    fun setColorSum() {
        // Uses requireView, so it must only run while the view exists.
        val tvSum = this.requireView().findViewById<TextView>(R.id.tvNalOper)
        var vBack: Int = if (sumNal.isNotEmpty()) sumNal.toInt() else 0
        // A negative tip leaves the colour unchanged.
        if (kassa.tip < 0) {
        } else if (kassa.tip == 2) {
            // For an expense the background warns when the amount is above limitOutput.
            if (vBack > limitOutput) {
                tvSum.setBackgroundColor(resources.getColor(R.color.sdachaBad))
            } else tvSum.setBackgroundColor(resources.getColor(R.color.payBack))
        } else if (kassa.tip == 4) {
            if (vBack > sumOrder) {
                tvSum.setBackgroundColor(resources.getColor(R.color.sdachaBad))
            } else tvSum.setBackgroundColor(resources.getColor(R.color.payBack))
        } else if (kassa.tip == 6) {
            // For tip 6 the client is found by personal.phone. If its parent's phone text contains
            // "сотрудник", the amount is forced to sumOrder and the display updated.
            klient = Klient().findByPhone(personal.phone, context1)
            if (Klient().getFromBase(klient.parentId, context1).phone.contains("сотрудник")) {
                sumNal = sumOrder.toString()
                tvNalOper.text = sumNal
                vBack = sumNal.toInt()
            }
            // Below sumOrder shows the warning colour; otherwise the change is shown. With
            // sumOrder 500 and 700 typed, the label ends in "сдача: 200".
            if (vBack < sumOrder) {
                tvSum.setBackgroundColor(resources.getColor(R.color.sdachaBad))
                tvTipOeration.text = "ПРИХОД: " + sumOrder
            } else {
                tvSum.setBackgroundColor(resources.getColor(R.color.payBack))
                tvTipOeration.text = "ПРИХОД: " + sumOrder + "  сдача: " + (vBack - sumOrder)
            }
        }
    }

    fun showAlert() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("Предупреждение")
                .setMessage("Проверьте введенные данные.")
                .setPositiveButton("Да") { dialog, id -> }
        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertLimit() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("Предупреждение")
                .setMessage("Превышен лимит выдачи.")
                .setPositiveButton("Да") { dialog, id -> }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * A shift once opened (openDate is not "0") with a closeDate of "0" is open. The shift must
     * also belong to the logged-in user, compared as strings. In every other case a dialog sends
     * the user to the shift screen and false is returned.
     */
    fun smenaIsOpen(): Boolean {
        var open = true
        if (smena.openDate != "0" && smena.closeDate == "0") {
            if (mainActivity.numerator.kassirId.toString() != mainActivity.numerator.personal.toString()) {
                val builder = AlertDialog.Builder(requireActivity())
                builder.setTitle("Предупреждение")
                        .setMessage("Смена открыта под другим пользователем.")
                        .setPositiveButton("Да") { dialog, id -> onButtonPressed("smena") }
                val dialog = builder.create()
                dialog.show()
                open = false
            }
        } else {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("Предупреждение")
                    .setMessage("Смена закрыта.")
                    .setPositiveButton("Да") { dialog, id -> onButtonPressed("smena") }
            val dialog = builder.create()
            dialog.show()
            open = false
        }
        return open
    }

    fun createCheck(kassa: Kassa) {
        // Nothing is printed unless mainActivity.printerPresent is true.
        if (mainActivity.printerPresent) {
            val printer: Printer = Printer().getFromBase(cafe.printer, context1)
            // The command list is cleared before the receipt is built, so commands from an earlier
            // receipt are not repeated.
            printer.clearCommandList()
            printer.initPrinterPos()
            printer.setFont(0)
            val checkStr: String
            val len: Int
            // Printers up to 42 wide get 32-column lines and a short rule; wider ones get 48.
            if (printer.width <= 42) {
                checkStr = "-------------------------------\n"
                len = 32
            } else {
                checkStr = "------------------------------------------------\n"
                len = 48
            }
            // The person shown is the Kassa's kontragent, not necessarily the cashier.
            val personal: Personal = Personal().getFromBase(kassa.idKontragent, context1)
            val strOperation = when (kassa.tip) {
                0 -> "ВНЕСЕНИЕ "
                2 -> "РАСХОД "
                3 -> "ИНКАССАЦИЯ "
                6 -> "ПРИХОД "
                else -> ""
            }
            comment = kassa.comment
            val strPersonal = personal.firstName + " " + personal.lastName
            val strTitle = "Чек #" + kassa.num.toString() + "  Смена #" + kassa.smena.toString()
            // Hundredths to a decimal string: 12345 becomes "123.45".
            val strSum = String.format("%d.%02d", kassa.sumNal/100, kassa.sumNal%100)
            var strOper = strOperation + kassa.numDok.toString()
            // Each line puts text on the left, the result of Printer.probelCheck for both parts at
            // width len, and text on the right.
            printer.addText(strOper + Printer.probelCheck(strOper + kassa.date, len) + kassa.date + "\n", 0, "left")
            strOper = strTitle + Printer.probelCheck(strTitle + mainActivity.numerator.kassirLastName + "\n", len) + mainActivity.numerator.kassirLastName + "\n"
            printer.addText(strOper, 0, "left")
            printer.addText(comment + Printer.probelCheck(comment + strPersonal, len) + strPersonal + "\n", 0, "left")
            printer.addText("СУММА: " + strSum + "\n", 0, "left")
            printer.addText(checkStr, 0, "left")
            // The paper cut and cash drawer commands come after the text, then the whole list goes
            // to MainActivity.
            printer.addPrintCut()
            printer.addCashboxOpen()
            mainActivity.addPrinter(printer)
        }
    }

    /**
     * summa is in hundredths. The coroutine polls mainActivity.kkmFree every 100 ms before using
     * the device.
     */
    fun cashIncome(summa: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            while (!mainActivity.kkmFree) {
                delay(100)
            }
            // Local copies let the null checks below smart-cast the fields.
            val fptr = fptr
            val shtrih = shtrih
            val check = CashCheck()
            check.cashierName = mainActivity.numerator.kassirLastName
            // The cashier's INN is used unless it is empty or the text "None"; in that case
            // cafe.inn is used.
            check.cashierVATIN = if (mainActivity.personal.inn.isNotEmpty() && mainActivity.personal.inn != "None") {
                mainActivity.personal.inn
            } else {
                cafe.inn
            }
            // Hundredths to currency: 15000 becomes 150.0.
            check.cash = summa/100.0
            var done = false
            if (fptr != null) {
                try {
                    val response = mainActivity.atolPrinter!!.cashIncom(fptr, check)
                    // For the atol driver, only the response "OK" counts as success; any other
                    // text is shown in a toast along with the error alert.
                    if (response != "OK") {
                        mainActivity.redToast(response)
                        mainActivity.showAlertErrorKKM()
                    } else done = true
                } catch (e: Exception) {
                    e.printStackTrace()
                    mainActivity.showAlertErrorKKM()
                }
            } else if (shtrih != null) {
                try {
                    // The shtrih device connects first when not enabled; success is reaching the
                    // next line without an exception.
                    if (!shtrih.deviceEnabled) mainActivity.shtrihPrinter!!.connect(shtrih)
                    mainActivity.shtrihPrinter!!.cashIncom(shtrih, check)
                    done = true
                } catch (e: Exception) {
                    e. printStackTrace()
                    mainActivity.showAlertErrorKKM()
                }
            }
            if (done) {
                mainActivity.runOnUiThread {
                    // Only a deposit records oper0 here; the top-up for a collection (tip 3) saves
                    // no deposit row.
                    if (kassa.tip == 0) oper0()
                }
            }
            // Released whatever the device outcome, so a waiting call can proceed.
            mainActivity.kkmFree = true
            // A collection's withdrawal starts only after its top-up has finished.
            if (kassa.tip == 3) cashOutcome("3")
        }
    }

    /**
     * tipoper "2" leads to oper2 and "3" to oper3 after success; any other value records nothing.
     */
    fun cashOutcome(tipoper: String) {
        CoroutineScope(Dispatchers.IO).launch {
            while (!mainActivity.kkmFree) {
                delay(100)
            }
            val fptr = fptr
            // sumOper is read when the coroutine starts, after the kkm wait.
            val summa = sumOper
            val shtrih = shtrih
            val check = CashCheck()
            check.cashierName = mainActivity.numerator.kassirLastName
            check.cashierVATIN = if (mainActivity.personal.inn.isNotEmpty() && mainActivity.personal.inn != "None") {
                mainActivity.personal.inn
            } else {
                cafe.inn
            }
            check.cash = summa/100.0
            var done = false
            if (fptr != null) {
                try {
                    // The atol result is not checked; returning without an exception counts as
                    // done.
                    mainActivity.atolPrinter!!.cashOutcom(fptr, check)
                    done = true
                } catch (e: Exception) {
                    e. printStackTrace()
                    mainActivity.showAlertErrorKKM()
                }
            } else if (shtrih != null) {
                try {
                    if (!shtrih.deviceEnabled) mainActivity.shtrihPrinter!!.connect(shtrih)
                    mainActivity.shtrihPrinter!!.cashOutcom(shtrih, check)
                    done = true
                } catch (e: Exception) {
                    e. printStackTrace()
                    mainActivity.showAlertErrorKKM()
                }
            }
            if (done) {
                mainActivity.runOnUiThread {
                    when (tipoper) {
                        "2" -> oper2()
                        "3" -> oper3()
                    }
                }
            }
            mainActivity.kkmFree = true
        }
    }

    /**
     * Waits for mainActivity.kkmFree and then holds it false for the whole batch. It connects
     * once, handles every order in payOrders, then disconnects.
     */
    fun createKredits() {
        CoroutineScope(Dispatchers.IO).launch {
            while (!mainActivity.kkmFree) {
                delay(100)
            }
            mainActivity.kkmFree = false
            val fptr = fptr
            val shtrih = shtrih
            var status = ""
            val count = payOrders.size
            if (fptr != null) {
                // The atol connect returns a status string; for the shtrih device "OK" is set
                // after a connect that throws no exception.
                status = mainActivity.atolPrinter!!.connect(fptr)
            } else if (shtrih != null) {
                try {
                    if (!shtrih.deviceEnabled) mainActivity.shtrihPrinter!!.connect(shtrih)
                    status = "OK"
                } catch (e: JposException) {
                    e. printStackTrace()
                }
            }
            if (status == "OK") {
                kkmConnected = true
                for (k in 0 until count) {
                    val payOrder = payOrders[k]
                    val text = "Кредит ${k+1} из $count"
                    mainActivity.showAlertWait(text)
                    // A fresh Kassa per order replaces the field; numCheck is incremented and
                    // saved before the row.
                    kassa = Kassa()
                    kassa.num = mainActivity.numerator.numCheck+1
                    mainActivity.numerator.numCheck = kassa.num
                    mainActivity.numerator.saveToBase(context1)
                    kassa.smena = smena.numSmena
                    kassa.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                    kassa.tip = 6
                    kassa.comment = "оплата кредита"
                    kassa.numDok = payOrder.order
                    kassa.sumNal = payOrder.summa
                    kassa.sumBeznal = 0
                    kassa.sumSkidka = 0
                    kassa.sumSdacha = 0
                    kassa.sumKredit = 0
                    kassa.idKontragent = personal.id
                    kassa.fd = ""
                    kassa.fp = ""
                    kassa.frtime = ""
                    kassa.saveToBase(context1)
                    // The device payment starts only with a kkm present and the fragment flag
                    // free. Without a kkm, kkmfree stays true and the wait below ends at once.
                    if (kkmPresent && kkmfree) {
                        kkmfree = false
                        kreditPay(payOrder, kassa)
                    }
                    // Each order waits until kreditPay's work sets kkmfree back to true, so only
                    // one payment runs at a time.
                    while (!kkmfree) { //ожидаем окончания операции на ккм
                        delay(200)
                    }
                    mainActivity.closeAlertWait()
                }
                mainActivity.showAlertWait("Завершение операции")
                // Runs after all orders, whether or not each device payment succeeded.
                mainActivity.entryPayPlans(selectedPays)
            } else mainActivity.redToast("Нет связи с ККМ")
            // Released before disconnecting, on both success and connect failure.
            mainActivity.kkmFree = true
            if (fptr != null) {
                mainActivity.atolPrinter!!.disconnect(fptr)
                kkmConnected = false
            } else if (shtrih != null) {
                try {
                    mainActivity.shtrihPrinter!!.disconnect(shtrih)
                } catch (e: JposException) {
                    e. printStackTrace()
                }
            }
            // The closure is run on the main thread with this coroutine's scope.
            withContext(Dispatchers.Main) {
                OperationFragmentCreateKreditsClosure1x1(this@OperationFragment)(this)
            }
        }
    }

    private fun kreditPay(order: Order, kassa: Kassa) {
        // Only a positive total of cash, card and kredit starts the device work. A zero total sets
        // kkmfree at once so the wait loop in createKredits ends.
        if ((kassa.sumNal + kassa.sumBeznal + kassa.sumKredit) > 0) {
            CoroutineScope(Dispatchers.IO).launch {
                OperationFragmentKreditPayClosure(order, this@OperationFragment, kassa)(this)
            }
        } else kkmfree = true
    }

    /**
     * Link strings used here: "back", "open otchet", "new oper", "open smena", "send to server"
     * and "smena".
     */
    fun onButtonPressed(link: String) { mListener?.onFragmentInteraction(link) }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement the listener, or a RuntimeException is thrown.
        if (context is OnFragmentInteractionListener) { mListener = context }
        else {  throw RuntimeException("$context must implement OnFragmentInteractionListener") }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFragmentInteractionListener { fun onFragmentInteraction(link: String) }

    /**
     * These widgets are assigned only in onCreateView for an open smena; touching them otherwise
     * throws UninitializedPropertyAccessException.
     */
    lateinit var btBack: Button
    lateinit var btOperBack: Button
    lateinit var tvNalOper: TextView
    lateinit var tvSetKontragent: TextView
    lateinit var tvTipOeration: TextView
    lateinit var tvVidRashoda: TextView
    lateinit var spOperation: Spinner
    lateinit var spKontragent: Spinner
    lateinit var spRashod: Spinner
    lateinit var etKomment: EditText
    lateinit var num0: Button
    lateinit var num1: Button
    lateinit var num2: Button
    lateinit var num3: Button
    lateinit var num4: Button
    lateinit var num5: Button
    lateinit var num6: Button
    lateinit var num7: Button
    lateinit var num8: Button
    lateinit var num9: Button
    lateinit var btDel: Button
    lateinit var btDot: Button
    lateinit var btEnter: Button
    lateinit var linPays: LinearLayout
}
