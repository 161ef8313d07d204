/*
 * Shows one cash-register shift's counts and sums, lets the user open or close a shift, and prints
 * the shift report. onCreate loads the current shift, its cashier, the logged-in person and the
 * cash discrepancy from the database. onCreateView fills the text views from them and wires the
 * buttons, and reloadView refreshes everything for the shift selected in mAct.numerator. Many
 * actions go to the host only as action names through OnFragmentInteractionListener. openSmena and
 * closeSmena write the new or closed shift, the numerator and a tip 5 Kassa record, then send
 * commands to the fiscal device or printer. All amounts are integers in hundredths.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import jpos.JposException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.CashCheck
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.OpenOrder
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.SendTabel
import ru.norvilio.norvilio.kassakafe.models.Smena
import ru.norvilio.norvilio.kassakafe.models.Tabel
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

/**
 * Must be hosted by MainActivity: onCreate casts activity to it, and onAttach requires an
 * OnFragmentInteractionListener; either check throws when it is not met.
 */
class SmenaFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach; while it is null, onButtonPressed does nothing.
     */
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Root view inflated in onCreateView and returned to the framework; all the view fields below
     * are looked up in it.
     */
    lateinit var v: View

    /**
     * Shift shown on screen and in the printed report. onCreate loads the current shift
     * (numerator.smena), reloadView replaces it with the selected shift
     * (numerator.numSmenaSelect), and closeSmena writes its closing date and sums.
     */
    lateinit var smena: Smena
    /**
     * True only when the shift has an open date and its close date is still "0". The open/close
     * button's listener reads it at click time, so a reloadView that changes it also changes what
     * that click does.
     */
    private var smenaOpen = false
    /**
     * Rebuilt from the database each time commands are sent, so no earlier command list is carried
     * over.
     */
    lateinit var printer: Printer
    lateinit var ctx: Context
    lateinit var mAct: MainActivity
    /**
     * Cashier recorded on the shift (smena.idKassir); its last name is shown on screen and
     * printed.
     */
    lateinit var personal: Personal
    /**
     * Person currently logged in (numerator.personal), loaded once in onCreate. Its isManager()
     * decides whether the sums of an open shift are shown, and its id and names become the cashier
     * of a shift opened by openSmena.
     */
    lateinit var personalNow: Personal
    /**
     * Signed cash discrepancy of the shown shift in hundredths, from Kassa.getDeltaOperation;
     * shown in tvSumDelta and printed as the "расхождение" line. openSmena and closeSmena use
     * local variables of the same name for their own deltas, which leave this field unchanged.
     */
    private var sumDelta = 0

    /**
     * Count (tvCol…) and sum (tvSum…) pairs for each kind of operation, filled the same way by
     * onCreateView and reloadView, so a view added here must be filled in both.
     */
    lateinit var tvNumSmena: TextView
    lateinit var tvDateOpen: TextView
    lateinit var tvDateClose: TextView
    lateinit var tvKassir: TextView
    lateinit var tvSumOpen: TextView
    lateinit var tvSumClose: TextView
    lateinit var tvColKassa: TextView
    lateinit var tvSumKassa: TextView
    lateinit var tvColBeznal: TextView
    lateinit var tvSumBeznal: TextView
    lateinit var tvColSkidka: TextView
    lateinit var tvSumSkidka: TextView
    lateinit var tvColVnesen: TextView
    lateinit var tvSumVnesen: TextView
    lateinit var tvColInkas: TextView
    lateinit var tvSumInkas: TextView
    lateinit var tvColRashod: TextView
    lateinit var tvSumRashod: TextView
    lateinit var tvColVozvrat: TextView
    lateinit var tvSumVozvrat: TextView
    lateinit var tvColInetOrders: TextView
    lateinit var tvColOrders: TextView
    lateinit var tvColKredit: TextView
    lateinit var tvSumKredit: TextView
    lateinit var tvSumDelta: TextView
    /**
     * Buttons wired in onCreateView; btKkmStart is wired again or hidden by reloadView.
     */
    lateinit var btSmenaOpen: Button
    lateinit var btSmenaBack: Button
    lateinit var btKkmStart: Button
    lateinit var btSmenaPrint: Button
    lateinit var btxButton: Button
    lateinit var btzButton: Button
    lateinit var btDelSmena: Button
    lateinit var btResend: Button

    /**
     * Runs before onCreateView, so every value the views need is loaded here from the database.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAct = activity as MainActivity
        ctx = mAct.ctx
        // The current shift with its totals, not the selected one; reloadView later switches to
        // the selected shift.
        smena = Smena.recalcSmena(mAct.numerator.smena, ctx)
        personal = Personal().getFromBase(smena.idKassir, ctx)
        personalNow = Personal().getFromBase(mAct.numerator.personal, ctx)
        sumDelta = Kassa.getDeltaOperation(smena.numSmena, ctx)
        // openDate "0" means the shift was never opened, so it counts as closed; otherwise the
        // shift is open exactly while closeDate is "0".
        smenaOpen = if (smena.openDate == "0") false else smena.closeDate == "0"

    }

    /**
     * Inflates the layout, fills each text view from smena, hides sums of an open shift from
     * non-managers and attaches the button listeners. The X, Z, resend and fiscal-start buttons
     * are made visible only when their mAct condition holds; otherwise their visibility stays as
     * the layout sets it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val stButtonSmenaOpen: String
        v = inflater.inflate(R.layout.fragment_smena, container, false)

        // Every view field must be assigned here, because reloadView writes to them without any
        // check.
        tvNumSmena = v.findViewById(R.id.tvNumSmena)
        tvDateOpen = v.findViewById(R.id.tvDateOpen)
        tvDateClose = v.findViewById(R.id.tvDateClose)
        tvKassir = v.findViewById(R.id.tvKassir)
        tvSumOpen = v.findViewById(R.id.tvSumOpen)
        tvSumClose = v.findViewById(R.id.tvSumClose)
        tvColKassa = v.findViewById(R.id.tvColKassa)
        tvSumKassa = v.findViewById(R.id.tvSumKassa)
        tvColBeznal = v.findViewById(R.id.tvColBeznal)
        tvSumBeznal = v.findViewById(R.id.tvSumBeznal)
        tvColSkidka = v.findViewById(R.id.tvColSkidka)
        tvSumSkidka = v.findViewById(R.id.tvSumSkidka)
        tvColVnesen = v.findViewById(R.id.tvColVnesen)
        tvSumVnesen = v.findViewById(R.id.tvSumVnesen)
        tvColInkas = v.findViewById(R.id.tvColInkas)
        tvSumInkas = v.findViewById(R.id.tvSumInkas)
        tvColRashod = v.findViewById(R.id.tvColRashod)
        tvSumRashod = v.findViewById(R.id.tvSumRashod)
        tvColVozvrat = v.findViewById(R.id.tvColVoszrat)
        tvSumVozvrat = v.findViewById(R.id.tvSumVozvrat)
        tvColInetOrders = v.findViewById(R.id.tvColInetOrders)
        tvColOrders = v.findViewById(R.id.tvColOrders)
        tvColKredit = v.findViewById(R.id.tvColKredit)
        tvSumKredit = v.findViewById(R.id.tvSumKredit)
        tvSumDelta = v.findViewById(R.id.tvSumDelta)
        btKkmStart = v.findViewById(R.id.btKkmStart)

        // The close-date label and the main button text both follow smenaOpen: an open shift
        // offers closing, a closed one offers opening.
        if (smenaOpen) {
            tvDateClose.text = " открыта "
            stButtonSmenaOpen = "Закрыть смену"
        } else {
            tvDateClose.text = "по: " + smena.closeDate
            stButtonSmenaOpen = "Открыть смену"
        }
        tvNumSmena.text = "№: " + smena.numSmena
        tvDateOpen.text = "с: " + smena.openDate
        tvKassir.text = personal.lastName
        // Amounts are integers in hundredths: openSumma 123405 gives 1234 and 05, shown as
        // "1234.05".
        tvSumOpen.text = String.format("%d.%02d", smena.openSumma / 100, smena.openSumma % 100)
        tvSumClose.text = String.format("%d.%02d", smena.closeSumma / 100, smena.closeSumma % 100)

        tvColKassa.text = smena.colKassa.toString()
        tvSumKassa.text = String.format("%d.%02d", smena.sumKassa / 100, smena.sumKassa % 100)
        tvColBeznal.text = smena.colBeznal.toString()
        tvSumBeznal.text = String.format("%d.%02d", smena.sumBeznal / 100, smena.sumBeznal % 100)
        tvColSkidka.text = smena.colSkidka.toString()
        tvSumSkidka.text = String.format("%d.%02d", smena.sumSkidka / 100, smena.sumSkidka % 100)
        tvColVnesen.text = smena.colVnes.toString()
        tvSumVnesen.text = String.format("%d.%02d", smena.sumVnes / 100, smena.sumVnes % 100)
        tvColInkas.text = smena.colViplat.toString()
        tvSumInkas.text = String.format("%d.%02d", smena.sumViplat / 100, smena.sumViplat % 100)
        tvColRashod.text = smena.colRashod.toString()
        tvSumRashod.text = String.format("%d.%02d", smena.sumRashod / 100, smena.sumRashod % 100)
        tvColVozvrat.text = smena.colKassaBack.toString()
        tvSumVozvrat.text =
            String.format("%d.%02d", smena.sumKassaBack / 100, smena.sumKassaBack % 100)
        tvColInetOrders.text = smena.colInternetOrders.toString()
        tvColOrders.text = smena.colOrders.toString()
        tvColKredit.text = smena.colKredit.toString()
        tvSumKredit.text = String.format("%d.%02d", smena.sumKredit / 100, smena.sumKredit % 100)
        // The sign is written separately and both parts use the absolute value, so -150 shows as
        // "-1.50".
        tvSumDelta.text = String.format("%s%d.%02d", if (sumDelta < 0) "-" else "", Math.abs(sumDelta) / 100, Math.abs(sumDelta) % 100)

        // While the shift is open, non-managers see counts but not these sums. reloadView shows
        // them again for a closed shift or a manager.
        if (smena.closeDate == "0" && !personalNow.isManager()) {
            tvSumClose.visibility = View.INVISIBLE
            tvSumKassa.visibility = View.INVISIBLE
            tvSumBeznal.visibility = View.INVISIBLE
            tvSumSkidka.visibility = View.INVISIBLE
            tvSumVnesen.visibility = View.INVISIBLE
            tvSumKredit.visibility = View.INVISIBLE
        }

        btSmenaOpen = v.findViewById(R.id.btSmenaOpen)
        btSmenaOpen.text = stButtonSmenaOpen
        // One button both opens and closes the shift, chosen by smenaOpen at the moment of the
        // click; operationSmena is set on mAct first in both cases.
        btSmenaOpen.setOnClickListener {
            mAct.operationSmena = true
            if (!smenaOpen) {
                // Opening creates no shift here: the host is asked to "load from server", and the
                // cash drawer is opened when a printer is present.
                onButtonPressed("load from server")
                if (mAct.printerPresent) {
                    // A fresh Printer with the cafe's printer settings; commands are queued in it
                    // and the whole list is handed to mAct.addPrinter.
                    printer = Printer()
                    printer.getFromBase(mAct.cafe.printer, ctx)
                    printer.clearCommandList()
                    printer.initPrinterPos()
                    printer.addCashboxOpen()
                    mAct.addPrinter(printer)
                }
            } else {
                // Closing is refused while any open order exists. It is also refused while
                // mAct.checkFiscal() reports pending fiscal work, in which case fiscalisation is
                // started and the user is told that closing is impossible.
                val listOrders = OpenOrder.getFromBase(ctx)
                if (listOrders.size == 0) {
                    if (mAct.checkFiscal()) {
                        mAct.startFiscal()
                        mAct.showAlertMessage("Не все чеки фискализированы. Закрытие смены невозможно.")
                    } else {
                        // With no open orders and nothing to fiscalise, old shifts are deleted. If
                        // this screen shows the current shift, its totals are recalculated before
                        // mAct.checkSendKassa() runs; this listener writes no closing itself.
                        Smena.deleteOldSmena(ctx)
                        if (smena.numSmena == mAct.numerator.smena) {
                            smena = Smena.recalcSmena(mAct.numerator.smena, ctx)
                            mAct.checkSendKassa()
                        }
                    }
                } else {
                    mAct.showAlertMessage("перед закрытием смены необходимо завершить открытые заказы")
                }
            }
        }

        btSmenaBack = v.findViewById(R.id.btSmenaBack)
        btSmenaBack.text = "Назад"
        btSmenaBack.setOnClickListener {
            // Back only passes "open otchet" to the host.
            onButtonPressed("open otchet")
        }

        btSmenaPrint = v.findViewById(R.id.btSmenaPrint)
        btSmenaPrint.text = "Печать"
        btSmenaPrint.setOnClickListener {
            // Prints from the shift now held in smena and the sumDelta field.
            printSmena()
        }

        btDelSmena = v.findViewById(R.id.btDelSmena)
        btDelSmena.setOnClickListener {
            // Only a shift other than the current one can be deleted; when the current shift is
            // selected the click does nothing. After deletion the selection falls back to the
            // current shift, so no selection points at the deleted number.
            if (mAct.numerator.numSmenaSelect != mAct.numerator.smena) {
                Smena.deleteFromBase(mAct.numerator.numSmenaSelect, ctx)
                mAct.numerator.numSmenaSelect = mAct.numerator.smena
                onButtonPressed("smena delete")
            }
        }

        btxButton = v.findViewById(R.id.xButton)
        // X and Z report buttons are shown and wired only when cafe.routFr is set; the same flag
        // makes closeSmena call mAct.makeZ().
        if (mAct.cafe.routFr) {
            btxButton.visibility = View.VISIBLE
            btxButton.setOnClickListener {
                mAct.makeX()
            }
        }

        btzButton = v.findViewById(R.id.zButton)
        if (mAct.cafe.routFr) {
            btzButton.visibility = View.VISIBLE
            btzButton.setOnClickListener {
                mAct.makeZ()
            }
        }

        btResend = v.findViewById(R.id.resendOrders)
        // Resends the orders of the selected shift, which need not be the current one; the button
        // is offered only in admin mode.
        if (mAct.adminMode) {
            btResend.visibility = View.VISIBLE
            btResend.setOnClickListener {
                mAct.resendOrdersToServer(mAct.numerator.numSmenaSelect)
            }
        }

        // Shown when mAct.checkFiscal() reports pending fiscal work. A click sets the order list
        // to "pay" with an empty parameter, switches the host to "orders" and then starts
        // fiscalisation.
        if (mAct.checkFiscal()) {
            btKkmStart.visibility = View.VISIBLE
            btKkmStart.setOnClickListener {
                mAct.openOrdersParam = ""
                mAct.openOrdersTip = "pay"
                onButtonPressed("orders")
                mAct.startFiscal()
            }
        }

        return v
    }

    /**
     * Opens the cash drawer when a printer is present, then asks the host for the amount entry of
     * the shift ("open amount smena").
     */
    fun enterCloseSumma() {
        if (mAct.printerPresent) {
            printer = Printer()
            printer.getFromBase(mAct.cafe.printer, ctx)
            printer.clearCommandList()
            printer.initPrinterPos()
            printer.addCashboxOpen()
            mAct.addPrinter(printer)
        }
        onButtonPressed("open amount smena")
    }

    /**
     * Opens the shift on the fiscal device with the counted cash sumCash in hundredths. The work
     * runs on Dispatchers.IO in a new CoroutineScope not bound to the fragment, so the caller does
     * not wait for it. Nothing happens without mAct.kkmPresent. While kkmFind is false,
     * mAct.findKkm() is called instead and no shift is opened on that call.
     */
    fun openShift(sumCash: Int) {

        if (mAct.kkmPresent) {
            CoroutineScope(Dispatchers.IO).launch {
                if (mAct.kkmFind) {
                    val chek = CashCheck()
                    chek.cashierName = mAct.numerator.kassirLastName
                    // The cashier's tax number is used when it is set and is not the text "None";
                    // otherwise the cafe's number is sent.
                    if (mAct.personal.inn.isNotEmpty() && mAct.personal.inn != "None") {
                        chek.cashierVATIN = mAct.personal.inn
                    } else {
                        chek.cashierVATIN = mAct.cafe.inn
                    }
                    // The check carries currency units as a double: sumCash 250050 becomes 2500.5.
                    chek.cash = (sumCash / 100.0)

                    // mAct.fptr is tried first, and mAct.shtrih only when fptr is null; with both
                    // null nothing is sent.
                    if (mAct.fptr != null) {
                        val openResult = mAct.atolPrinter?.openShift(mAct.fptr!!, chek)
                        // The cash deposit follows only an opening that returned "OK", and only
                        // for a positive sum. Any other result string from either call is shown
                        // with mAct.redToast.
                        if (openResult == "OK") {
                            if (sumCash > 0) {
                                val incomResult = mAct.atolPrinter?.cashIncom(mAct.fptr!!, chek)
                                if (incomResult != "OK") mAct.redToast(incomResult!!)
                            }
                        } else {
                            mAct.redToast(openResult!!)
                        }
                    } else if (mAct.shtrih != null) {
                        try {
                            // The Shtrih device is connected on demand. Any failure is
                            // printed to the log and shown to the user.
                            if (!mAct.shtrih!!.deviceEnabled) mAct.shtrihPrinter!!.connect(mAct.shtrih!!)
                            // In this branch the return values of openShift and cashIncom are not
                            // checked, so only thrown exceptions reach the user.
                            mAct.shtrihPrinter?.openShift(mAct.shtrih!!, chek)
                            if (sumCash > 0) {
                                mAct.shtrihPrinter?.cashIncom(mAct.shtrih!!, chek)
                            }

                        } catch (e: JposException) {
                            e.printStackTrace()
                            withContext(Dispatchers.Main) { mAct.redToast(e.message ?: e.toString()) }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            withContext(Dispatchers.Main) { mAct.redToast(e.message ?: e.toString()) }
                        }
                    }
                } else {
                    mAct.findKkm()
                }
            }
        }
    }

    /**
     * Creates and saves the next shift from the cash counted at opening, compared with
     * smena.closeSumma. inputText must be a whole number of hundredths, because toInt() throws
     * NumberFormatException on anything else.
     */
    fun openSmena(inputText: String) {
        var sumDelta = 0
        val intPaid = inputText.toInt()
        var closeSumma = smena.closeSumma
        // Any difference becomes the delta, and the entered amount wins. Example: closeSumma
        // 500000 and input 495000 give sumDelta -5000 and an opening sum of 495000. Either way
        // closeSumma ends equal to intPaid.
        if ((closeSumma - intPaid) != 0) {
            sumDelta = intPaid - smena.closeSumma
            closeSumma = intPaid
        }

        val mCurrentDate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")

        // Its number is one above the numerator's current shift, and personalNow becomes its
        // cashier.
        val smenaNew = Smena(
            mAct.numerator.smena + 1,
            mCurrentDate,
            closeSumma,
            personalNow.id
        )
        smenaNew.saveToBase(ctx)
        // The numerator must be updated and saved before the Kassa record below, which takes the
        // new shift number, check number 0 and kassirId from it.
        mAct.numerator.kassirId = smenaNew.idKassir
        mAct.numerator.kassirLastName = personalNow.lastName
        mAct.numerator.kassirFirstname = personalNow.firstName
        mAct.numerator.smena = smenaNew.numSmena //this is actual shift
        mAct.numerator.numSmenaSelect = smenaNew.numSmena //number now selected shift
        mAct.numerator.numCheck = 0
        mAct.numerator.numBasket = 0
        mAct.numerator.saveToBase(ctx)

        // Tip 5 record marks the opening. sumNal carries the discrepancy, so an opening that
        // matches the previous closing records 0.
        val kassa = Kassa()
        kassa.tip = 5
        kassa.comment = "смена открыта"
        kassa.smena = mAct.numerator.smena
        kassa.date = mCurrentDate
        kassa.num = mAct.numerator.numCheck
        kassa.numDok = " "
        kassa.sumNal = sumDelta
        kassa.sumSkidka = 0
        kassa.sumBeznal = 0
        kassa.sumKredit = 0
        kassa.idKontragent = mAct.numerator.kassirId
        kassa.saveToBase(ctx)

        // The fiscal device gets the full counted amount, not the delta, as cash deposited at
        // opening.
        if (mAct.kkmPresent) {
            openShift(intPaid)
        }

        mAct.printSellersZ()
        mAct.printEndDate()
        // The host is told "smena open" right away, while openShift may still be running in the
        // background.
        onButtonPressed("smena open")
    }

    /**
     * Closes smena with the counted totals. inputText is "cash,card", both in hundredths. Without
     * a comma the destructuring throws, and a card part equal to the text "null" leaves the card
     * total unchanged.
     */
    fun closeSmena(inputText: String) {
        val regexMulti = ",".toRegex()
        val (sumKassaStr, sumBeznalStr) = regexMulti.split(inputText, 0)
        val sumKassaInt = sumKassaStr.toInt()

        var beznalDelta = 0
        // Card total example: recorded 120000 and entered 118000 give beznalDelta -2000, and the
        // shift takes the entered figure.
        if (sumBeznalStr != "null") {
            val sumBeznalInt = sumBeznalStr.toInt()
            if (smena.sumBeznal != sumBeznalInt) {
                beznalDelta = sumBeznalInt - smena.sumBeznal
                smena.sumBeznal = sumBeznalInt
            }
        }
        val mCurrentDate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
        smena.closeDate = mCurrentDate

        var sumDelta = 0
        // Cash works the same way against smena.closeSumma: the entered amount replaces it and the
        // difference goes into the local sumDelta.
        if (smena.closeSumma != sumKassaInt) {
            sumDelta = sumKassaInt - smena.closeSumma
            smena.closeSumma = sumKassaInt
        }

        // The shift is saved with its close date first, and the selection moves to it so the
        // screen shows the closed shift.
        smena.saveToBase(ctx)
        mAct.numerator.numSmenaSelect = smena.numSmena
        mAct.numerator.saveToBase(ctx)

        val kassa = Kassa()
        kassa.tip = 5
        kassa.comment = "смена закрыта"
        kassa.smena = mAct.numerator.smena
        kassa.date = mCurrentDate
        // Check number is one past the numerator's counter. The record has tip 5, comment "смена
        // закрыта", and the cash and card deltas as its sums.
        kassa.num = mAct.numerator.numCheck + 1
        kassa.numDok = " "
        kassa.sumNal = sumDelta
        kassa.sumSkidka = 0
        kassa.sumKredit = 0
        kassa.sumBeznal = beznalDelta
        kassa.idKontragent = mAct.numerator.kassirId
        kassa.saveToBase(ctx)

        // A Z report is requested only when cafe.routFr is set, after the closing record is
        // stored.
        if (mAct.cafe.routFr) mAct.makeZ()

        // Timesheet rows of this shift that still have no end (cdate "0") are ended at the closing
        // time.
        val listTabel = Tabel.getFromBaseList(smena.numSmena, ctx)
        for (tabel in listTabel) {
            if (tabel.cdate == "0") {
                tabel.cdate = mCurrentDate
                tabel.saveToBase(ctx)
            }
        }

        // The report is printed after smena is saved, so it shows the closing date and sums. Its
        // "расхождение" line uses the sumDelta field, which is recalculated here after the closing
        // record is saved.
        this.sumDelta = Kassa.getDeltaOperation(smena.numSmena, ctx)
        printSmena()
        onButtonPressed("smena close")
    }

    /**
     * Builds the shift report as a list of printer commands and hands it to mAct.addPrinter;
     * without a printer nothing happens. Labels sit on the left, and values are right-aligned by
     * padding them with probelCheck to the widths chosen below.
     */
    private fun printSmena() {
        if (mAct.printerPresent) {
            printer = Printer()
            printer.getFromBase(mAct.cafe.printer, ctx)
            printer.clearCommandList()
            printer.initPrinterPos()
            printer.setFont(0)

            // column widths depend on the paper width of the printer
            val con: Int
            val sum: Int
            val line : String
            val vsego : String
            val times : String
            // printer.width is the paper width in characters: up to 42 gives a 32-character layout
            // (23 + 9 columns), anything wider gives a 48-character layout (36 + 12 columns). The
            // header and ruler strings must match these widths or the columns drift.
            if (printer.width <= 42) {
                con = 23
                sum = 9
                vsego = " Параметр     Количество  Сумма \n"
                times = " Сотрудник              Время,ч \n"
                line = "--------------------------------\n"
            } else {
                con = 36
                sum = 12
                line = "------------------------------------------------\n"
                vsego = " Параметр                Количество       Сумма \n"
                times = " Сотрудник                              Время,ч \n"
            }

            // Header: shift number and opening date, the closing date only once closeDate is set,
            // then the shift's cashier.
            printer.addText("ОТЧЕТ ЗА СМЕНУ #" + smena.numSmena + "\n", 0, "center")
            printer.addText("Открыта: " + smena.openDate + "\n", 0, "left")
            if (smena.closeDate != "0")
                printer.addText("Закрыта: " + smena.closeDate + "\n", 0, "left")

            printer.addText(line, 0, "center")
            printer.addText("Кассир: " + personal.lastName + "\n", 0, "right")
            printer.addText(line, 0, "center")
            printer.addText(vsego, 0, "center")
            printer.addText(line, 0, "center")

            val colKassa = smena.colKassa.toString()
            val colBeznal = smena.colBeznal.toString()
            val colKredit = smena.colKredit.toString()
            val colSkidka = smena.colSkidka.toString()
            val colVnes = smena.colVnes.toString()
            val colViplat = smena.colViplat.toString()
            val colRashod = smena.colRashod.toString()
            val colKassaBack = smena.colKassaBack.toString()
            val colInternetOrders = smena.colInternetOrders.toString()
            val colOrders = smena.colOrders.toString()

            // Sums use the same hundredths format as the screen, and delta keeps its sign apart
            // from the absolute value.
            val sumStart = String.format("%d.%02d", smena.openSumma / 100, smena.openSumma % 100)
            var sumKassa =
                String.format("%d.%02d", smena.sumKassa / 100, smena.sumKassa % 100)
            var sumBeznal =
                String.format("%d.%02d", smena.sumBeznal / 100, smena.sumBeznal % 100)
            var sumKredit =
                String.format("%d.%02d", smena.sumKredit / 100, smena.sumKredit % 100)
            var sumSkidka =
                String.format("%d.%02d", smena.sumSkidka / 100, smena.sumSkidka % 100)
            var sumVnes = String.format("%d.%02d", smena.sumVnes / 100, smena.sumVnes % 100)
            val sumViplat =
                String.format("%d.%02d", smena.sumViplat / 100, smena.sumViplat % 100)
            val sumRashod =
                String.format("%d.%02d", smena.sumRashod / 100, smena.sumRashod % 100)
            val sumKassaBack =
                String.format("%d.%02d", smena.sumKassaBack / 100, smena.sumKassaBack % 100)
            var sumClose =
                String.format("%d.%02d", smena.closeSumma / 100, smena.closeSumma % 100)
            val delta = String.format("%s%d.%02d", if (sumDelta < 0) "-" else "", Math.abs(sumDelta) / 100, Math.abs(sumDelta) % 100)

            // For an open shift and a non-manager, the same six sums hidden on screen are blanked,
            // while the opening sum, payouts, returns and delta still print. A blank " " is padded
            // like any other value, so the columns stay aligned.
            if (smena.closeDate == "0" && !personalNow.isManager()) {
                sumKassa = " "
                sumBeznal = " "
                sumKredit = " "
                sumSkidka = " "
                sumVnes = " "
                sumClose = " "
            }

            // Rows without a count span the full width con + sum. With the 32-column layout,
            // "сумма при открытии" (18) plus "100.00" (6) makes 24 characters, so 8 spaces are put
            // between them to reach 32.
            printer.addText(
                "сумма при открытии" + probelCheck(
                    "сумма при открытии" + sumStart,
                    con + sum
                ) + sumStart + "\n", 0, "left"
            )
            // Counted rows: label and count fill con columns, then the sum is padded to sum
            // columns. With con 23, "продажи касса" plus count "7" make 14 characters and get 9
            // spaces. A sum "350.00" (6) gets 3 spaces, for 32 in all.
            printer.addText(
                "продажи касса" + probelCheck(
                    "продажи касса" + colKassa,
                    con
                ) + colKassa + probelCheck(sumKassa, sum) + sumKassa + "\n",
                0, "left"
            )
            printer.addText(
                "продажи картой" + probelCheck(
                    "продажи картой" + colBeznal,
                    con
                ) + colBeznal + probelCheck(sumBeznal, sum) + sumBeznal + "\n",
                0, "left"
            )
            printer.addText(
                "продажи в кредит" + probelCheck(
                    "продажи в кредит" + colKredit,
                    con
                ) + colKredit + probelCheck(sumKredit, sum) + sumKredit + "\n",
                0, "left"
            )
            printer.addText(
                "предоставлены скидки" + probelCheck(
                    "предоставлены скидки" + colSkidka,
                    con
                ) + colSkidka + probelCheck(sumSkidka, sum) + sumSkidka + "\n",
                0, "left"
            )
            printer.addText(
                "внесение" + probelCheck("внесение" + colVnes, con) + colVnes + probelCheck(
                    sumVnes,
                    sum
                ) + sumVnes + "\n", 0, "left"
            )
            printer.addText(
                "инкассации" + probelCheck(
                    "инкассации" + colViplat,
                    con
                ) + colViplat + probelCheck(sumViplat, sum) + sumViplat + "\n",
                0, "left"
            )
            printer.addText(
                "выплаты" + probelCheck(
                    "выплаты" + colRashod,
                    con
                ) + colRashod + probelCheck(sumRashod, sum) + sumRashod + "\n",
                0, "left"
            )
            printer.addText(
                "возвраты" + probelCheck(
                    "возвраты" + colKassaBack,
                    con
                ) + colKassaBack + probelCheck(sumKassaBack, sum) + sumKassaBack + "\n",
                0, "left"
            )
            // Order counts have no sum column, so only the con width is filled.
            printer.addText(
                "количество заказов интернет" + probelCheck(
                    "количество заказов интернет" + colInternetOrders,
                    con
                ) + colInternetOrders + "\n", 0, "left"
            )
            printer.addText(
                "количество местных заказов" + probelCheck(
                    "количество местных заказов" + colOrders,
                    con
                ) + colOrders + "\n", 0, "left"
            )
            printer.addText(
                "сумма при закрытии" + probelCheck("сумма при закрытии" + sumClose, con + sum) + sumClose + "\n",
                0,
                "left"
            )
            printer.addText("расхождение" + probelCheck("расхождение" + delta, con + sum) + delta + "\n", 0, "left")
            printer.addText(line, 0, "center")

            // Worked hours are printed only when SendTabel has rows for this shift's opening date
            // and number. Each row is a last name with its hours right-aligned to the full width.
            val tabelArr = SendTabel.getFromBaseByDate(smena.openDate, smena.numSmena, ctx)
            if (tabelArr.size > 0) {
                printer.addText("отработанное время\n", 0, "center")
                printer.addText(line, 0, "center")
                printer.addText(times, 0, "center")
                printer.addText(line, 0, "center")

                for (tabel in tabelArr) {
                    val pers = Personal.getPersonalLastName(tabel.idpers, ctx)
                    printer.addText(
                        pers + probelCheck(pers + tabel.hour, con + sum) + tabel.hour + "\n",
                        0,
                        "left"
                    )
                }

                printer.addText(line, 0, "center")
            }

            // The cut command ends the list before it is handed over.
            printer.addPrintCut()
            mAct.addPrinter(printer)

        }
    }

    /**
     * Returns the spaces that right-align a value: col minus str.length spaces when str is shorter
     * than col, otherwise one space. Example: length 14 and col 23 give 9 spaces. Overlong text
     * still gets one space and pushes the line past the column width.
     */
    private fun probelCheck(str: String, col: Int): String {
        var probel = " "
        if (str.length < col) {
            val con = col - str.length
            for (i in 1 until con) {
                probel += " "
            }
        }
        return probel
    }

    /**
     * Refreshes the screen for the shift in numerator.numSmenaSelect, which openSmena and
     * closeSmena set to the shift they wrote. Fills the same views as onCreateView and recomputes
     * sumDelta and smenaOpen, while personalNow stays as loaded in onCreate.
     */
    fun reloadView() {
        smena = Smena.recalcSmena(mAct.numerator.numSmenaSelect, ctx)
        sumDelta = Kassa.getDeltaOperation(smena.numSmena, ctx)
        smenaOpen = if (smena.openDate == "0") false else smena.closeDate == "0"
        personal = Personal().getFromBase(smena.idKassir, ctx)

        tvNumSmena.text = "№: " + smena.numSmena
        tvDateOpen.text = "с: " + smena.openDate
        if (smenaOpen) {
            tvDateClose.text = " открыта "
        } else {
            tvDateClose.text = "по: " + smena.closeDate
        }
        tvKassir.text = personal.lastName
        tvSumOpen.text = String.format("%d.%02d", smena.openSumma / 100, smena.openSumma % 100)
        tvSumClose.text = String.format("%d.%02d", smena.closeSumma / 100, smena.closeSumma % 100)
        tvColKassa.text = smena.colKassa.toString()
        tvSumKassa.text = String.format("%d.%02d", smena.sumKassa / 100, smena.sumKassa % 100)
        tvColBeznal.text = smena.colBeznal.toString()
        tvSumBeznal.text = String.format("%d.%02d", smena.sumBeznal / 100, smena.sumBeznal % 100)
        tvColSkidka.text = smena.colSkidka.toString()
        tvSumSkidka.text = String.format("%d.%02d", smena.sumSkidka / 100, smena.sumSkidka % 100)
        tvColVnesen.text = smena.colVnes.toString()
        tvSumVnesen.text = String.format("%d.%02d", smena.sumVnes / 100, smena.sumVnes % 100)
        tvColInkas.text = smena.colViplat.toString()
        tvSumInkas.text = String.format("%d.%02d", smena.sumViplat / 100, smena.sumViplat % 100)
        tvColRashod.text = smena.colRashod.toString()
        tvSumRashod.text = String.format("%d.%02d", smena.sumRashod / 100, smena.sumRashod % 100)
        tvColVozvrat.text = smena.colKassaBack.toString()
        tvSumVozvrat.text =
            String.format("%d.%02d", smena.sumKassaBack / 100, smena.sumKassaBack % 100)
        tvColInetOrders.text = smena.colInternetOrders.toString()
        tvColOrders.text = smena.colOrders.toString()
        tvColKredit.text = smena.colKredit.toString()
        tvSumKredit.text = String.format("%d.%02d", smena.sumKredit / 100, smena.sumKredit % 100)
        tvSumDelta.text = String.format("%s%d.%02d", if (sumDelta < 0) "-" else "", Math.abs(sumDelta) / 100, Math.abs(sumDelta) % 100)

        // Sums are hidden for non-managers while the shift is open, and shown again when a
        // closed shift or a manager is displayed.
        if (smena.closeDate == "0" && !personalNow.isManager()) {
            tvSumClose.visibility = View.INVISIBLE
            tvSumKassa.visibility = View.INVISIBLE
            tvSumBeznal.visibility = View.INVISIBLE
            tvSumSkidka.visibility = View.INVISIBLE
            tvSumVnesen.visibility = View.INVISIBLE
            tvSumKredit.visibility = View.INVISIBLE
        } else {
            tvSumClose.visibility = View.VISIBLE
            tvSumKassa.visibility = View.VISIBLE
            tvSumBeznal.visibility = View.VISIBLE
            tvSumSkidka.visibility = View.VISIBLE
            tvSumVnesen.visibility = View.VISIBLE
            tvSumKredit.visibility = View.VISIBLE
        }

        // Unlike onCreateView, this also hides the fiscal start button with GONE when
        // checkFiscal() reports nothing pending.
        if (mAct.checkFiscal()) {
            btKkmStart.visibility = View.VISIBLE
            btKkmStart.setOnClickListener {
                mAct.openOrdersParam = ""
                mAct.openOrdersTip = "pay"
                onButtonPressed("orders")
                mAct.startFiscal()
            }
        } else {
            btKkmStart.visibility = View.GONE
        }
    }

    /**
     * Passes an action name to the host. The names used here are "load from server", "open
     * otchet", "smena delete", "orders", "open amount smena", "smena open" and "smena close".
     */
    fun onButtonPressed(link: String) {
        mListener?.onFragmentInteraction(link)
    }

    /**
     * Throws if the host does not implement OnFragmentInteractionListener, so a wrong host fails
     * when the fragment is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }


}
