/*
 * Takes payment for the order held by the basket fragment. A keypad fills a cash field, taps on
 * the cash and card fields or the mixed switch choose the mode, and an optional client bonus is
 * deducted. Every input handler ends in calcSummaOperation, which rebuilds the cash, card, bonus
 * and change amounts from the mode and the typed cash, then repaints the views. Enter proceeds
 * only when change is not negative. It then starts a card terminal session through
 * PaymentController, asks the cashier to confirm a QR (SBP) payment, or records the payment at
 * once through basketFragment.makePayment. Each completed path ends by sending "katalog" to the
 * host listener.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import ibox.pro.sdk.external.PaymentContext
import ibox.pro.sdk.external.PaymentController
import ibox.pro.sdk.external.PaymentControllerException
import ibox.pro.sdk.external.entities.TransactionItem
import kotlin.math.roundToInt
import ru.norvilio.norvilio.kassakafe.R

class PaymentFragment : Fragment() {
    lateinit var context1: Context
    lateinit var num0: Button; lateinit var num1: Button; lateinit var num2: Button; lateinit var num3: Button; lateinit var num4: Button
    lateinit var num5: Button; lateinit var num6: Button; lateinit var num7: Button; lateinit var num8: Button; lateinit var num9: Button
    lateinit var btDel: Button; lateinit var btEnter: Button; lateinit var btBack: Button; lateinit var swPay: Switch
    lateinit var swSBP: Switch; lateinit var btGetStatus: Button
    lateinit var tvSdacha: TextView; lateinit var etNal: TextView; lateinit var etKarta: TextView
    lateinit var etBonus: TextView; lateinit var etBonusName: TextView
    /**
     * tipOperation selects how calcSummaOperation splits the bill: 0 is cash only (set by the cash
     * field or by unchecking swPay), 1 is card only (card field tapped outside mixed mode), and 2
     * is mixed cash plus card (swPay checked).
     */
    private var tipOperation: Int = 0; private var sumCheck: Int = 0; private var sumToPayRub: Int = 0; private var sumToPayCop: Int = 0
    /**
     * activText picks the field that keypad digits go to: 0 is the cash field and 1 is the card
     * field. sumSdacha is change in whole rubles and stays negative while money is still owed.
     */
    private var activText: Int = 0; var sumSdacha: Int = 0
    /**
     * intNal and intVnes are whole rubles (cash due and cash handed over), while intKarta and
     * intBonus are in hundredths, like sumCheck.
     */
    var intNal: Int = 0; var intKarta: Int = 0; var intBonus: Int = 0; var intVnes: Int = 0; var intPlusSkidka: Int = 0
    lateinit var mainActivity: MainActivity; lateinit var basketFragment: BasketFragment
    private var mListener: OnFragmentInteractionListener? = null

    lateinit var paymentContext: PaymentContext

    /**
     * Requires the host to be MainActivity with basketFragment already set, because the not-null
     * assertion throws otherwise. All payment state is reset here, so each new fragment starts in
     * cash mode with nothing entered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = (activity as MainActivity)
        context1 = mainActivity.applicationContext
        tipOperation = 0; activText = 0
        basketFragment = mainActivity.basketFragment!!
        // Example: a basket total of 12345 gives 1234.5, which rounds to 1235, so sumToPayRub is
        // 12 and sumToPayCop is 35.
        sumCheck = ((basketFragment.sumCheck / 10.0).roundToInt())
        sumToPayRub = sumCheck / 100
        sumToPayCop = sumCheck % 100
        // Change starts at minus the ruble total, so in cash mode Enter stays blocked until the
        // typed cash covers it.
        intNal = 0; intKarta = 0; intBonus = 0; sumSdacha = -sumToPayRub; intVnes = 0; intPlusSkidka = 0
        mainActivity.isSBP = false
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_payment, container, false)
        val order = basketFragment.order

        etNal = view.findViewById<TextView>(R.id.tvNal)
        etNal.setBackgroundColor(this.resources.getColor(R.color.payBack))
        etKarta = view.findViewById<TextView>(R.id.tvKarta)
        etBonus = view.findViewById<TextView>(R.id.tvBonusSum)
        etBonusName = view.findViewById<TextView>(R.id.tvBonusName)
        // The bonus field shows only when kid is above zero and the bonus is at least 1. A bonus
        // of 1250 is shown as 12.50.
        if (basketFragment.klient.kid > 0 && basketFragment.klient.bonus >=1) {
            etBonus.visibility = View.VISIBLE; etBonusName.visibility = View.VISIBLE
            etBonus.text = String.format("%d.%02d", basketFragment.klient.bonus / 100, basketFragment.klient.bonus % 100)
        } else {
            etBonus.visibility = View.GONE; etBonusName.visibility = View.GONE
        }
        tvSdacha = view.findViewById<TextView>(R.id.tvSdacha)
        num0 = view.findViewById<Button>(R.id.button0); num1 = view.findViewById<Button>(R.id.button1)
        num2 = view.findViewById<Button>(R.id.button2); num3 = view.findViewById<Button>(R.id.button3)
        num4 = view.findViewById<Button>(R.id.button4); num5 = view.findViewById<Button>(R.id.button5)
        num6 = view.findViewById<Button>(R.id.button6); num7 = view.findViewById<Button>(R.id.button7)
        num8 = view.findViewById<Button>(R.id.button8); num9 = view.findViewById<Button>(R.id.button9)
        btDel = view.findViewById<Button>(R.id.buttonDel); btEnter = view.findViewById<Button>(R.id.buttonEnter); btBack = view.findViewById<Button>(R.id.buttonBack)
        swPay = view.findViewById<Switch>(R.id.swNalBeznal)
        swSBP = view.findViewById<Switch>(R.id.swSBP); btGetStatus = view.findViewById<Button>(R.id.btGetStatus)

        // The SBP switch starts unclickable. Tapping the card field or checking swPay makes it
        // clickable, and tapping the cash field or unchecking swPay locks it again.
        mainActivity.isSBP = false; swSBP.isChecked = false; swSBP.isClickable = false
        // Checking SBP counts only when calcSummaOperation has left a card share. If a buyer
        // monitor is configured, the QR for that card amount is sent, and the switch is swapped
        // for the status button, which queries the SBP status of the same order.
        swSBP.setOnClickListener {
            if (intKarta > 0) {
                mainActivity.isSBP = swSBP.isChecked
                if (mainActivity.setMonitorBuyer && swSBP.isChecked) {
                    mainActivity.sendQRToBuyerMonitor(intKarta, order); swSBP.visibility = View.GONE; btGetStatus.visibility = View.VISIBLE
                }
            }
        }
        btGetStatus.setOnClickListener { mainActivity.getSbpStatus(order)}

        // Initial change display, for example -12.00 for a 12.35 total, painted in the shortfall
        // color.
        tvSdacha.text = String.format("%d.%02d", -sumToPayRub, 0); tvSdacha.setBackgroundColor(this.resources.getColor(R.color.sdachaBad))

        etBonus.setOnClickListener {
            etBonus.setBackgroundColor(this.resources.getColor(R.color.sdachaGood))
            // The bonus applied is capped at the check total: a bonus of 5000 against a sumCheck
            // of 1235 gives 1235.
            intBonus = if (basketFragment.klient.bonus < sumCheck) basketFragment.klient.bonus else sumCheck
            calcSummaOperation()
        }

        etNal.setOnClickListener {
            // Selecting cash always cancels SBP and re-enables Enter.
            btEnter.isClickable = true; mainActivity.isSBP = false; swSBP.visibility = View.VISIBLE; btGetStatus.visibility = View.GONE; swSBP.isChecked = false; swSBP.isClickable = false
            // Outside mixed mode this switches to cash only and clears both fields. In mixed mode
            // it only routes digits to the cash field and keeps the amounts already typed.
            if (tipOperation < 2) {
                etNal.setBackgroundColor(this.resources.getColor(R.color.payBack))
                etKarta.setBackgroundColor(this.resources.getColor(R.color.menuBack)); etNal.text = ""; etKarta.text = ""; tipOperation = 0; activText = 0
            } else {
                etNal.setBackgroundColor(this.resources.getColor(R.color.payBack)); etKarta.setBackgroundColor(this.resources.getColor(R.color.payBack2)); activText = 0
            }
            calcSummaOperation()
        }

        etKarta.setOnClickListener {
            btEnter.isClickable = true; mainActivity.isSBP = false; swSBP.isChecked = false; swSBP.isClickable = true
            // Outside mixed mode this selects card only, where the whole remainder is charged to
            // the card and keypad digits are ignored. In mixed mode it routes digits to the card
            // field.
            if (tipOperation < 2) {
                etNal.setBackgroundColor(this.resources.getColor(R.color.menuBack)); etKarta.setBackgroundColor(this.resources.getColor(R.color.sdachaGood))
                etNal.text = ""; etKarta.text = ""; tipOperation = 1; activText = 1
            } else {
                etNal.setBackgroundColor(this.resources.getColor(R.color.payBack2)); etKarta.setBackgroundColor(this.resources.getColor(R.color.sdachaGood)); activText = 1
            }
            calcSummaOperation()
        }

        // Checking enters mixed mode with digits going to cash. Unchecking returns to cash only
        // and clears every field, including change.
        swPay.setOnClickListener {
            if ((it as Switch).isChecked) {
                tipOperation = 2; etNal.setBackgroundColor(this.resources.getColor(R.color.payBack)); etKarta.setBackgroundColor(this.resources.getColor(R.color.sdachaGood))
                mainActivity.isSBP = false; swSBP.isChecked = false; swSBP.isClickable = true; activText = 0

            } else {
                tipOperation = 0; etNal.setBackgroundColor(this.resources.getColor(R.color.payBack)); etKarta.setBackgroundColor(this.resources.getColor(R.color.menuBack))
                etNal.text = ""; etKarta.text = ""; tvSdacha.text = ""; activText = 0
                mainActivity.isSBP = false; swSBP.isChecked = false; swSBP.isClickable = false
            }
            calcSummaOperation()
        }

        num0.setOnClickListener { inputSumma(num0.text.toString()) }; num1.setOnClickListener { inputSumma(num1.text.toString()) }
        num2.setOnClickListener { inputSumma(num2.text.toString()) }; num3.setOnClickListener { inputSumma(num3.text.toString()) }
        num4.setOnClickListener { inputSumma(num4.text.toString()) }; num5.setOnClickListener { inputSumma(num5.text.toString()) }
        num6.setOnClickListener { inputSumma(num6.text.toString()) }; num7.setOnClickListener { inputSumma(num7.text.toString()) }
        num8.setOnClickListener { inputSumma(num8.text.toString()) }; num9.setOnClickListener { inputSumma(num9.text.toString()) }

        // Delete clears the whole cash entry rather than one digit, and it never touches the card
        // field.
        btDel.setOnClickListener {
            if (activText == 0) {
                etNal.text = ""
            }
            calcSummaOperation()
        }

        btEnter.setOnClickListener {
            calcSummaOperation()
            // Negative change means the amount is not covered, so Enter does nothing. After a
            // valid press, Enter is disabled to block a second submission until the cash or card
            // field is tapped again.
            if (sumSdacha >= 0) {
                btEnter.isClickable = false
                // The card share goes to the terminal only when set2can is on and SBP is not
                // chosen. The amount is converted from hundredths, so 735 becomes 7.35.
                if (mainActivity.set2can && intKarta > 0 && !mainActivity.isSBP) {
                    paymentContext = PaymentContext()
                    paymentContext.setMethod(PaymentController.PaymentMethod.CARD)
                    paymentContext.setAmount(intKarta.toDouble() / 100)
                    paymentContext.setCurrency(mainActivity.CURRENCY)
                    paymentContext.setDescription("Заказ " + basketFragment.order.order + " " + mainActivity.cafe.namecafe)
                    paymentContext.setDeferred(false)
                    try {
                        // A failing session start is only logged. waitTerminalAnswer is still set
                        // and the dialog is still shown.
                        mainActivity.paymentController!!.initPaymentSession()
                    } catch (e: PaymentControllerException) {
                        e.printStackTrace()
                    }
                    // This flag lets twoCanPay accept exactly one terminal result.
                    mainActivity.waitTerminalAnswer = true
                    showPaymentDialog(paymentContext)
                } else if (mainActivity.isSBP) {
                    showAlertPaymentEnd()
                } else {
                    // Without the terminal or SBP, for example cash only, or card with set2can
                    // off, the payment is recorded immediately.
                    basketFragment.makePayment(1, intBonus, intNal, intKarta, intVnes, sumSdacha, intPlusSkidka, "оплата", basketFragment.klient.kid)
                    onButtonPressed("katalog")
                }
            }
        }

        // Back undoes any SBP selection, disables Enter and hands the order back to the basket
        // through reopenOrder.
        btBack.setOnClickListener {
            if (mainActivity.isSBP) {
                swSBP.visibility = View.VISIBLE; btGetStatus.visibility = View.GONE; mainActivity.isSBP = false; swSBP.isChecked = false; swSBP.isClickable = false
            }
            btEnter.isClickable = false
            basketFragment.reopenOrder()
        }
        return view
    }

    /**
     * Records the SBP payment with the amounts from the last calcSummaOperation run, then returns
     * to the catalog.
     */
    fun setSbpPayed() {
        basketFragment.makePayment(1, intBonus, intNal, intKarta, intVnes, sumSdacha, intPlusSkidka, "оплата СБП", basketFragment.klient.kid)
        onButtonPressed("katalog")
    }

    /**
     * Acts only while Enter has set waitTerminalAnswer. Clearing the flag first means a repeated
     * callback records nothing. The transaction is stored on the activity before the payment is
     * recorded.
     */
    fun twoCanPay(transactionItem: TransactionItem) {
        if (mainActivity.waitTerminalAnswer) {
            mainActivity.waitTerminalAnswer = false
            mainActivity.transactionItem = transactionItem
            basketFragment.makePayment(1, intBonus, intNal, intKarta, intVnes, sumSdacha, intPlusSkidka, "оплата", basketFragment.klient.kid)
            onButtonPressed("katalog")
        }
    }

    /**
     * When the cash field is active, an empty field ignores a leading 0 or '.', and digits beyond
     * eight are refused. The eight-digit limit keeps the later toInt within the Int range.
     */
    fun inputSumma(num: String) {
        if (activText == 0) {
            if (etNal.text.isEmpty()) {
                if (num != "0" && num != ".") {
                    etNal.text = num
                }
            } else {
                if (etNal.text.length < 8) etNal.text = etNal.text.toString() + num
            }
            calcSummaOperation()
        } else if (tipOperation == 2) {
            etKarta.text = etKarta.text.toString().substringBefore(",") + num
            if (etKarta.text.toString().toInt() > sumToPayRub) {
                etKarta.text = sumToPayRub.toString()
            }
            calcSummaOperation()
        }
    }

    /**
     * Rebuilds every amount from tipOperation, intBonus and the cash text, so the result does not
     * depend on earlier calls. Enter and the SBP and terminal paths pass exactly these values to
     * makePayment.
     */
    private fun calcSummaOperation() {
        var intVnesFull: Int
        sumSdacha = -sumToPayRub
        // cash handed over, in rubles
        intVnesFull = if (etNal.text.isNotEmpty()) etNal.text.toString().toInt() else 0
        intVnes         = intVnesFull; intNal = 0; intKarta = 0
        when (tipOperation) {
            // Card only: the card covers the total minus the bonus and no change is due, so Enter
            // always proceeds. A sumCheck of 1235 with no bonus is shown as 12,35.
            1 -> {
                sumSdacha = 0; intKarta = sumCheck - intBonus; intPlusSkidka = 0
            }
            // Mixed: cash is counted first in whole rubles and the card covers the rest. With a
            // sumCheck of 1235 and no bonus, cash of 5 gives card 735, intNal 5 and change
            // (500+735)/100-12 = 0. Cash of 20 leaves the card at 0, with intNal 12 and change 8.
            2 -> if (intBonus < sumCheck) {
                if (sumCheck - intBonus - (intVnesFull * 100) > 0) {
                    intKarta = sumCheck - intBonus - (intVnesFull * 100)
                }
                intNal = (sumCheck - intKarta - intBonus) / 100
                sumSdacha = ((intVnesFull * 100) + intKarta + intBonus) / 100 - (sumToPayRub); intPlusSkidka = 0
            }
            // Cash only: whole rubles are paid and the kopeck remainder goes to intPlusSkidka.
            // With a sumCheck of 1235 and a bonus of 150, intNal is 12-1 = 11, cash of 20 gives
            // change 20-12+1 = 9, and intPlusSkidka is 35-50 = -15.
            0 -> {
                intNal = sumToPayRub - intBonus / 100; sumSdacha = intVnesFull - sumToPayRub + (intBonus / 100); intPlusSkidka = sumToPayCop - (intBonus % 100)
            }
        }
        if (intBonus > 0) etBonus.text = (intBonus / 100).toString()
        // inputSumma splits on the comma in this format to read the card's ruble part.
        if (intKarta > 0) etKarta.text = String.format("%d,%02d", intKarta / 100, intKarta % 100) else etKarta.text = ""
        // Change of zero is shown blank. Positive change is shown in the good color and negative
        // change in the bad color, both as whole rubles.
        when {
            sumSdacha == 0 -> {
                tvSdacha.setBackgroundColor(this.resources.getColor(R.color.menuBack)); tvSdacha.text = ""
            }
            sumSdacha > 0 -> {
                tvSdacha.setBackgroundColor(this.resources.getColor(R.color.sdachaGood)); tvSdacha.text = sumSdacha.toString()
            }
            else -> {
                tvSdacha.setBackgroundColor(this.resources.getColor(R.color.sdachaBad)); tvSdacha.text = sumSdacha.toString()
            }
        }
    }

    /**
     * Keeps the context on the fragment and hands both the context and this fragment to
     * PaymentDialog.
     */
    private fun showPaymentDialog(paymentContext: PaymentContext) {
        this.paymentContext = paymentContext
        PaymentDialog(mainActivity, paymentContext, this).show()
    }

    /**
     * Asks the cashier to confirm the QR payment. Yes records it the same way as setSbpPayed. No
     * just closes the dialog, and Enter stays disabled until the cash or card field is tapped.
     */
    fun showAlertPaymentEnd() {
        val builder = AlertDialog.Builder(requireActivity())
        builder
            .setTitle("Оплата QR")
            .setMessage("Оплата завершена успешно?")
            .setCancelable(true)
            .setPositiveButton("Да"
            ) { dialog, id ->
                basketFragment.makePayment(1, intBonus, intNal, intKarta, intVnes, sumSdacha, intPlusSkidka, "оплата СБП", basketFragment.klient.kid)
                onButtonPressed("katalog")
            }
            .setNegativeButton("Нет"
            ) { dialog, id ->
            }
        val alert = builder.create()
        alert.show()
    }

    /**
     * The host must implement OnFragmentInteractionListener, or attaching throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else { throw RuntimeException("$context must implement OnFragmentInteractionListener") }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Navigation requests are dropped while the fragment is detached.
     */
    fun onButtonPressed(link: String) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(link)
        }
    }

    interface OnFragmentInteractionListener { fun onFragmentInteraction(link: String) }

}
