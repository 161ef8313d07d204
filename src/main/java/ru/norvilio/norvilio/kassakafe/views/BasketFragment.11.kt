/*
 * Builds and queues a printed refund receipt for the current order, then tells the hosting
 * activity to send data to the server. createBackCheck reads state from the activity, the order,
 * the cash record and the fiscal-register record, and fills a Printer command list line by line.
 * It then appends a cut command and hands the printer to the activity. The lifecycle methods keep
 * the listener reference in step with attachment, and onStop persists the open order, numerator
 * and shift.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import androidx.fragment.app.Fragment
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.Printer

class BasketFragment : Fragment() {

    /**
     * lateinit: reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var basket: Basket

    /**
     * Set only while attached; null after onDetach, so onButtonPressed does nothing then.
     */
    private var mListener: OnFragmentInteractionListener? = null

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
            var with = 32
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
            if (printer.with <= 42) {
                with = printer.with
                if (with == 42) {
                    tab = 17
                    separator = "------------------------------------------\n"
                    stroka = " Товар          Цена х Количество = Сумма \n"
                }
            } else {
                with = 64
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
                    with
                ) + dend + "\n", 0, "left"
            )
            val nomerD = "Смена #" + order.smena
            val nomerC = "Чек #" + kassa.num
            val nomerS = "  Стол #" + order.table
            val nomerG = "  Гостей #" + order.gosti
            val stolG = Printer.probelCheck(nomerD + nomerC + nomerS + nomerG, with)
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
                if (i1.length > with) {
                    probels = Printer.probelCheck(i1, with * 2)
                } else if (i1.length < with) {
                    probels = Printer.probelCheck(i1, with)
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
            if (mAct.set2can    && kassa.sumBeznal > 0   &&   (!mAct.isSBP())) {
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
                        with
                    ) +kkt + "\n",
                    0,
                    "left"
                )
                printer.addText(
                    zn + Printer.probelCheck(
                        zn + inn,
                        with
                    ) + inn + "\n",
                    0,
                    "left"
                )
                printer.addText(
                    rn + Printer.probelCheck(
                        rn + fd,
                        with
                    ) + fd + "\n",
                    0,
                    "left"
                )
                printer.addText(
                    fn + Printer.probelCheck(
                        fn + fp,
                        with
                    ) + fp + "\n",
                    0,
                    "left"
                )
                printer.addText(
                    site + Printer.probelCheck(
                        site + sno,
                        with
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

    /**
     * Implemented by the host to receive string commands such as "send to server".
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }
}
