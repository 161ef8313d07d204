/*
 * Shows one cash-register document of the selected shift and prints it as a receipt. onCreate
 * loads the shift and creates empty Kassa, Order, Klient and Personal holders. onCreateView builds
 * the screen. setDocId stores a document id and calls reloadView, which reloads the Kassa record
 * and, for tip 1 or 4, its Order and Klient, then fills the labels and adds one row per order
 * product. createCheck reuses those loaded holders and docTip to build printer commands, so a
 * document must be loaded before printing. The back and new-operation buttons are passed to the
 * host activity through OnFragmentInteractionListener.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Smena

class OtchetOperationFragment : Fragment() {

    /**
     * Label derived from kassa.tip by the loading code. createCheck prints it on the short slip.
     * It stays empty when tip is outside 0..4.
     */
    private var docTip: String = ""
    private var kassirName: String = ""
    private var klientNamePhone: String = ""
    private var comment: String = ""
    /**
     * Id of the shown Kassa record. 0 means nothing is loaded, which leaves the document fields
     * blank and makes the print button do nothing.
     */
    private var kassaId: Int = 0
    /**
     * Assigned in onCreateView. reloadView changes its visibility, so reloadView must not run
     * before the view has been created.
     */
    lateinit var btKkm: Button
    lateinit var smena: Smena
    lateinit var context1: Context
    lateinit var kassa: Kassa
    lateinit var personal: Personal
    lateinit var klient: Klient
    lateinit var order: Order
    lateinit var linOperOrder: LinearLayout
    lateinit var ltInflater: LayoutInflater
    lateinit var mainActivity: MainActivity

    /**
     * Set in onAttach and cleared in onDetach, so button links are dropped while the fragment is
     * detached.
     */
    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the fragment is hosted by any other activity. The numerator, cafe,
        // kkm and printer flags are all read from it later.
        mainActivity = activity as MainActivity
        context1 = mainActivity.applicationContext
        // The shift is chosen by numerator.numSmenaSelect. reloadView reads it again because that
        // selection can change while the fragment lives.
        smena = Smena().getFromBase(mainActivity.numerator.numSmenaSelect, context1)
        // Starts with no document, so the first view stays blank until setDocId supplies an id.
        kassaId = 0
        personal = Personal()
        kassa = Kassa()
        order = Order()
        klient = Klient()
        kassirName = personal.getFromBase(smena.idKassir, context1).lastName
        klientNamePhone = ""
        comment = ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_operation_otchet, container, false)
        val btOperBack = rootView.findViewById<Button>(R.id.btOperBack1)
        val btOperNewOper = rootView.findViewById<Button>(R.id.btNewOper)
        val btOperPrint = rootView.findViewById<Button>(R.id.btOperPrint)
        btKkm = rootView.findViewById(R.id.btKkm)

        // These two buttons only send a link string to the host listener. What opens next is
        // decided by the host.
        btOperBack.setOnClickListener {
            onButtonPressed("open otchet") }
        btOperNewOper.setOnClickListener {
            onButtonPressed("open new operation") }
        btOperPrint.setOnClickListener {
            // Printing needs a loaded document, because createCheck reads the kassa, order and
            // klient holders filled by the loading code.
            if (kassaId > 0) {
                createCheck()
            }
        }
        // The visibility set below decides when this button can be pressed.
        btKkm.setOnClickListener {
            mainActivity.startFiscal()
        }

        val tvDocOper = rootView.findViewById<TextView>(R.id.tvDocOper)
        val tvKlientOrder = rootView.findViewById<TextView>(R.id.tvKlientOrder)
        val tvCommentOrder = rootView.findViewById<TextView>(R.id.tvCommentOrder)
        val tvSumNalOper = rootView.findViewById<TextView>(R.id.tvSumNalOper)
        val tvSumBeznalOper = rootView.findViewById<TextView>(R.id.tvSumBeznalOper)
        val tvSumKreditOper = rootView.findViewById<TextView>(R.id.tvSumKreditOper)
        val tvSumSkidkaOper = rootView.findViewById<TextView>(R.id.tvSumSkidkaOper)
        linOperOrder = rootView.findViewById(R.id.linOperOrder)
        docTip = ""
        // onCreate resets kassaId to 0, so this branch runs only when onCreateView runs again
        // after setDocId has set an id. It fills the same fields reloadView does.
        if (kassaId > 0) {
            kassa.getFromBase(kassaId, mainActivity.numerator.numSmenaSelect, context1)

            // Any tip other than 0..4 leaves docTip empty, and the header then shows the number
            // without a label.
            when(kassa.tip) {
                0 -> { docTip = " Внесение_"}
                1 -> { docTip = " Продажа_"}
                2 -> { docTip = " Расход_"}
                3 -> { docTip = " Инкассация_"}
                4 -> { docTip = " Возврат_" }
            }

            // The KKM button stays visible only when kassa.fp is empty and MainActivity reports
            // kkmPresent. reloadView applies the same rule with the condition inverted.
            if(kassa.fp != "" || !mainActivity.kkmPresent) btKkm.visibility= View.INVISIBLE else btKkm.visibility= View.VISIBLE
            tvDocOper.text = "Чек: ${kassa.num}" + docTip + "${kassa.numDok}" + " от ${kassa.date}"
            // personal is filled in place by getFromBase and then read. Whatever it holds
            // afterwards is what createCheck later uses for the slip's name.
            if (kassa.idKontragent > 0) {
                personal.getFromBase(kassa.idKontragent, context1)
                klientNamePhone = "${personal.lastName} ${personal.firstName}"
                tvKlientOrder.text = "кому: $klientNamePhone"
            } else {
                tvKlientOrder.text = ""
                klientNamePhone = ""
            }
            if (kassa.comment.isNotEmpty()) {
                comment = kassa.comment
                tvCommentOrder.text = "комментарий: $comment"
            } else {
                comment = ""
                tvCommentOrder.text = ""
            }
            // Сумма на кассу
            val nal = "%s%d.%02d".format(if (kassa.sumNal < 0) "-" else "", Math.abs(kassa.sumNal) / 100, Math.abs(kassa.sumNal) % 100)
            // The sign is taken separately from the absolute value because -250 would otherwise
            // format as "-2.-50". With it, the value shows as "-2.50".
            tvSumNalOper.text = "касса: ${nal}"
            // Сумма скидки
            val sumSkidka = "%d.%02d".format(kassa.sumSkidka / 100, kassa.sumSkidka % 100)
            // Amounts are stored in hundredths. For example, 12345 is split into 123 and 45 and
            // shown as "123.45".
            tvSumSkidkaOper.text = "скидка: $sumSkidka"
            // Сумма по карте
            val sumBeznal = "%d.%02d".format(kassa.sumBeznal / 100, kassa.sumBeznal % 100)
            tvSumBeznalOper.text = "карта: $sumBeznal"
            // Сумма по кредиту
            val sumKredit = "%d.%02d".format(kassa.sumKredit / 100, kassa.sumKredit % 100)
            tvSumKreditOper.text = "кредит: $sumKredit"
            // Only tip 1 and 4 (sale and return) have an order behind them. For these, numDok is
            // used as the order key, and the buyer line replaces the recipient text set above.
            if (kassa.tip == 1 || kassa.tip == 4) {
                order.getFromBase(kassa.numDok, context1)
                klient.getFromBaseByKid(order.klient, context1)
                tvKlientOrder.text = "покупатель: ${klient.name} ${klient.phone}"
                // Each product gets its own inflated row. Passing false to inflate lets addView do
                // the attaching.
                for (bsk in order.products) {
                    //Добавляем позицию корзины в список
                    val basketView: View = inflater.inflate(R.layout.basket_otchet_item, linOperOrder, false)
                    val bsProductName: TextView = basketView.findViewById(R.id.bsProductNameOtchet)
                    val bsOption: TextView = basketView.findViewById(R.id.bsOptionOtchet)
                    val bsSumma: TextView = basketView.findViewById(R.id.bsSummaOtchet)
                    bsProductName.text = bsk.name
                    bsOption.text = "${bsk.option} ${bsk.portion}${bsk.unit} x ${bsk.amount} "
                    // This is the line total in hundredths. For example, amount 2 at price 15050
                    // gives 30100, shown as "301.00".
                    var sum: Int = bsk.amount * bsk.price
                    // For items whose option contains "весовой", amount times price is divided by
                    // portion. For example, 500 × 30000 / 1000 gives 15000, shown as "150.00".
                    if (bsk.option.contains("весовой")) {
                        sum = (sum / bsk.portion).toInt()
                    }
                    val summa = "%d.%02d".format(sum / 100, sum % 100)
                    bsSumma.text = "$summa"
                    linOperOrder.addView(basketView)
                }
            }
        }

        return rootView
    }

    /**
     * Rebuilds every label and product row for the current kassaId against the existing view. It
     * re-reads the shift first so that a changed shift selection is picked up. It leaves kassa,
     * order, klient and docTip ready for createCheck.
     */
    fun reloadView() {
        smena = Smena().getFromBase(mainActivity.numerator.numSmenaSelect, context1)
        // As in onCreate, only lastName of the shift's cashier is taken.
        kassirName = personal.getFromBase(smena.idKassir, context1).lastName
        val rootView = getView()
        ltInflater = layoutInflater
        // getView() is null until onCreateView has returned, and the !! then throws. For this
        // reason setDocId is only usable once the view exists.
        val tvDocOper = rootView!!.findViewById<TextView>(R.id.tvDocOper)
        val tvKlientOrder = rootView.findViewById<TextView>(R.id.tvKlientOrder)
        val tvCommentOrder = rootView.findViewById<TextView>(R.id.tvCommentOrder)
        val tvSumNalOper = rootView.findViewById<TextView>(R.id.tvSumNalOper)
        val tvSumBeznalOper = rootView.findViewById<TextView>(R.id.tvSumBeznalOper)
        val tvSumSkidkaOper = rootView.findViewById<TextView>(R.id.tvSumSkidkaOper)
        val tvSumKreditOper = rootView.findViewById<TextView>(R.id.tvSumKreditOper)
        linOperOrder = rootView.findViewById(R.id.linOperOrder)
        // Old product rows are removed first. Otherwise every reload would append a second copy of
        // the order.
        linOperOrder.removeAllViews()
        docTip = ""

        if (kassaId > 0) {
            kassa.getFromBase(kassaId, mainActivity.numerator.numSmenaSelect, context1)

            when(kassa.tip) {
                0 -> { docTip = " Внесение_"}
                1 -> { docTip = " Продажа_"}
                2 -> { docTip = " Расход_"}
                3 -> { docTip = " Инкассация_"}
                4 -> { docTip = " Возврат_" }
            }

            // Same rule as in onCreateView, written the other way round: visible only for an empty
            // fp on a device where KKM is present.
            if(kassa.fp.isEmpty() && mainActivity.kkmPresent) btKkm.visibility= View.VISIBLE else btKkm.visibility= View.INVISIBLE
            tvDocOper.text = "Чек: ${kassa.num}" + docTip + "${kassa.numDok}" + " от ${kassa.date}"
            if (kassa.idKontragent > 0) {
                personal.getFromBase(kassa.idKontragent, context1)
                klientNamePhone = "${personal.lastName} ${personal.firstName}"
                tvKlientOrder.text = "кому: $klientNamePhone"
            } else {
                tvKlientOrder.text = ""
                klientNamePhone = ""
            }
            if (kassa.comment.isNotEmpty()) {
                comment = kassa.comment
                tvCommentOrder.text = "комментарий: $comment"
            } else {
                comment = ""
                tvCommentOrder.text = ""
            }
            // Сумма на кассу
            val nal = "%s%d.%02d".format(if (kassa.sumNal < 0) "-" else "", Math.abs(kassa.sumNal) / 100, Math.abs(kassa.sumNal) % 100)
            tvSumNalOper.text = "касса: ${nal}"
            // Сумма по кредиту
            val sumCred = "%d.%02d".format(kassa.sumKredit / 100, kassa.sumKredit % 100)
            tvSumKreditOper.text = "кредит: $sumCred"
            // Сумма скидки
            val sumSkidka = "%d.%02d".format(kassa.sumSkidka / 100, kassa.sumSkidka % 100)
            tvSumSkidkaOper.text = "скидка: $sumSkidka"
            //Сумма по карте
            val sumBeznal = "%d.%02d".format(kassa.sumBeznal / 100, kassa.sumBeznal % 100)
            tvSumBeznalOper.text = "карта: $sumBeznal"
            // As in onCreateView, numDok is taken as the order key for sales and returns. The rows
            // are inflated with the fragment's layoutInflater, since no inflater argument is
            // available here.
            if (kassa.tip == 1 || kassa.tip == 4) {
                order.getFromBase(kassa.numDok, context1)
                klient.getFromBaseByKid(order.klient, context1)
                tvKlientOrder.text = "покупатель: ${klient.name} ${klient.phone}"
                for (bsk in order.products) {
                    //Добавляем позицию корзины в список
                    val basketView: View = ltInflater.inflate(R.layout.basket_otchet_item, linOperOrder, false)
                    val bsProductName: TextView = basketView.findViewById(R.id.bsProductNameOtchet)
                    val bsOption: TextView = basketView.findViewById(R.id.bsOptionOtchet)
                    val bsSumma: TextView = basketView.findViewById(R.id.bsSummaOtchet)
                    bsProductName.text = bsk.name
                    bsOption.text = "${bsk.option} ${bsk.portion}${bsk.unit} x ${bsk.amount} "
                    var sum: Int = bsk.amount * bsk.price
                    if (bsk.option.contains("весовой")) {
                        sum = (sum / bsk.portion).toInt()
                    }
                    val summa = "%d.%02d".format(sum / 100, sum % 100)
                    bsSumma.text = "$summa"
                    linOperOrder.addView(basketView)
                }
            }
        }

    }

    /**
     * Entry point for showing a document: it stores the id and immediately rebuilds the view from
     * the database.
     */
    fun setDocId(id: Int) {
        kassaId = id
        reloadView()
    }

    /**
     * Builds a receipt from the state left by the last load. Sales and returns (tip 1 and 4) get a
     * full receipt with products, totals and optional fiscal details. Every other tip gets a short
     * slip. Nothing is done when MainActivity reports no printer.
     */
    fun createCheck(){

        if (mainActivity.printerPresent) {
            // The printer record is chosen by cafe.printer. Its command list is cleared before
            // anything is added.
            val printer: Printer = Printer().getFromBase(mainActivity.cafe.printer, context1)
            printer.clearCommandList()
            printer.initPrinterPos()
            // The defaults fit a 64-column line. sp is the width that every padding call measures
            // against.
            var linesep = "----------------------------------------------------------------\n"
            var tapHeader = " Товар                                Цена х Количество = Сумма \n"
            var sp = 64
            var spr = 17
            var spc = 16
            // At exactly 42 columns, the spr and spc values stay as for 64 and only the rule and
            // header shrink. For any narrower width, such as 32, both values become 1 and
            // 32-character strings are used. Widths above 42 keep sp at 64.
            if (printer.width <= 42) {
                sp = printer.width
                if (printer.width == 42) {
                    spc = 16
                    spr = 17
                    linesep = "------------------------------------------\n"
                    tapHeader = " Товар          Цена х Количество = Сумма \n"
                } else {
                    spc = 1
                    spr = 1
                    linesep = "--------------------------------\n"
                    tapHeader = "Товар     Цена х Кол-во = Сумма \n"
                }
            }
            if (kassa.tip == 1 || kassa.tip == 4) {
                // A return uses the same layout and swaps only the three header words.
                val isvozvrat: Boolean = (kassa.tip == 4)
                printer.setFont(1)
                var vozvratHeader = "заказ: "
                var headerVnesenie = "ВНЕСЕНО:"
                var headerProdaja = "ПРИХОД"
                if(isvozvrat){
                    vozvratHeader = "возврат: "
                    headerVnesenie = "ВЫДАНО:"
                    headerProdaja = "ВОЗВРАТ ПРИХОДА"
                }
                var checkNum: String = "Чек #${kassa.num}"
                var smenaNum: String = "Смена #${kassa.smena}"

                val nal = "%d.%02d".format((kassa.sumNal/100), kassa.sumNal%100)
                if (mainActivity.cafe.bannerChek.isNotEmpty()) {
                    printer.addText("${mainActivity.cafe.bannerChek}\n",0,"center")
                }
                printer.addText("${mainActivity.cafe.namecafe}\n", spr,"center")
                printer.addText("${mainActivity.cafe.address}\n", 0,"center")
                // This line and the title line above pass spr as addText's second argument, the
                // same value chosen by paper width.
                printer.addText("$vozvratHeader${order.order}\n", spr,"right")
                printer.addText("Покупатель: ${klient.name} ${klient.phone}\n", 0,"left")

                // substring(11) takes dend from its twelfth character on, so dend must be at least
                // 11 characters long or this throws.
                val hvost = order.date + "-" + order.dend.substring(11)

                // The cashier name comes from numerator.kassirLastName, not from personal.
                // Printer.probelCheck is given the whole line and the width, and its result is
                // placed between the name and hvost.
                printer.addText("Кассир ${mainActivity.numerator.kassirLastName}" +
                        Printer.probelCheck("Кассир ${mainActivity.numerator.kassirLastName}"+hvost, sp) +hvost+"\n", 0,"left")

                // Вывод номера стола
                var table = " "
                // A single space is the default so the joined line still has separators. The table
                // is shown only when cafe.useTable is set, and guests only when there are more
                // than one.
                var gosti = " "
                if (mainActivity.cafe.useTable) {
                    table = "Стол #" + order.table
                }
                if (order.gosti > 1) {
                    gosti = "Гостей #" + order.gosti
                }
                val tables = "$smenaNum$checkNum$table$gosti"
                val tabProb = Printer.probelCheck(tables, sp)
                // tab1 is the last third of the padding. For example, a 30-character result gives
                // substring(20), which is 10 characters. It is repeated between each of the four
                // parts.
                val tab1 = tabProb.substring(tabProb.length - tabProb.length / 3)
                printer.addText("${smenaNum}$tab1${checkNum}$tab1${table}$tab1${gosti}\n",0,"center")
                printer.addText(linesep,0,"center")
                printer.addText("$tapHeader\n",0,"center")
                // Теперь подготовим товары к печати
                var byes = 0
                // byes numbers the lines from 1 because it is incremented before being printed.
                for (bsk in order.products) {
                    var sum: Int = bsk.amount * bsk.price
                    val spros = "${++byes}.${bsk.name} (${bsk.option}) "
                    var vesTovar = false
                    // The weighted total matches the on-screen rows. The amount also gets the unit
                    // suffix so weight is not read as a count.
                    if (bsk.option.contains("весовой")) {
                        sum = (sum / bsk.portion).toInt()
                        vesTovar = true
                    }
                    val cena = "%d.%02d".format((bsk.price/100), (bsk.price%100))
                    val summa = "%d.%02d".format((sum/100), (sum%100))
                    var spros2 = "${bsk.portion}${bsk.unit}-${cena}x${bsk.amount}"
                    if (vesTovar) spros2 = "${bsk.portion}${bsk.unit}-${cena}x${bsk.amount}${bsk.unit}"
                    val stroka = spros+spros2+("="+summa)
                    // Вывод товара с переносом строки при превышении ширины
                    if (stroka.length > sp) {
                        printer.addText(spros+Printer.probelCheck(stroka, sp * 2)+spros2+("="+summa)+"\n",0,"left")
                    } else if (stroka.length < sp) {
                        printer.addText(spros+Printer.probelCheck(stroka, sp)+spros2+("="+summa)+"\n",0,"left")
                    } else {
                        printer.addText(spros+spros2+("="+summa)+"\n",0,"left")
                    }
                }
                // The discount line is printed only for a positive discount. It is padded to a
                // fixed 23 rather than sp, as the total is to 21.
                if (kassa.sumSkidka > 0) {
                    val skidka = "%d.%02d".format((kassa.sumSkidka / 100), (kassa.sumSkidka % 100))
                    printer.addText(("СКИДКА:").plus(Printer.probelCheck("СКИДКА:"+skidka, 23))+skidka+"\n",spc,"right")
                }
                // The total is card plus cash. For example, 50000 and 25050 give 75050, shown as
                // "750.50".
                val fullsumma = "%d.%02d".format(((kassa.sumBeznal+kassa.sumNal) / 100), ((kassa.sumBeznal+kassa.sumNal) % 100))
                printer.addText(("ИТОГ:")+Printer.probelCheck("ИТОГ:"+fullsumma, 21)+ fullsumma+"\n",spr,"right")
                printer.addText(linesep,0,"center")
                if (kassa.sumNal > 0) {
                    // The cash tendered is sumNal plus sumSdacha, with only whole units kept and
                    // "00" printed as cents. For example, 70000 plus 30000 gives "1000.00".
                    val nal = "%d.%02d".format(((kassa.sumNal+kassa.sumSdacha) / 100), 0)
                    headerVnesenie += "  НАЛИЧНЫМИ: $nal"
                }
                if (kassa.sumBeznal > 0) {
                    val beznal = "%d.%02d".format((kassa.sumBeznal / 100), (kassa.sumBeznal % 100))
                    headerVnesenie += " ЭЛЕКТРОННО: $beznal"
                }

                printer.addText("$headerVnesenie\n",0,"left")
                // The change line appears only when there is change. Like the tendered cash, it is
                // printed in whole units.
                if (kassa.sumSdacha > 0) {
                    val sdach = "%d.%02d".format((kassa.sumSdacha / 100), 0)
                    printer.addText("СДАЧА:   $sdach\n",0,"left")
                }
                printer.addText(linesep,0,"center")
                // Fiscal details are printed only when the KKM has an fnnum and the document has
                // frtime.
                if (mainActivity.kkm.fnnum.isNotEmpty() && kassa.frtime.isNotEmpty()) {
                    val znkkt = "ЗН ККТ: ${mainActivity.kkm.znum}"
                    val rnkkt = "РН ККТ: ${mainActivity.kkm.regnum}"
                    val fnnum = "ФН №${mainActivity.kkm.fnnum}"
                    val fdkkt = "ФД №${kassa.fd}"
                    val fpkkt = "ФП №${kassa.fp}"
                    val innkkt= "ИНН: ${mainActivity.cafe.inn}"
                    val fnswww = "Сайт ФНС: ${mainActivity.kkm.fnswww}"
                    // nalog 0 prints ОСН, 1 and 2 both print УСН, and any other value prints ЕНВД.
                    var snotxt = when (mainActivity.cafe.nalog) {
                        0 -> "СНО: ОСН"
                        1 -> "СНО: УСН"
                        2 -> "СНО: УСН"
                        else -> "СНО: ЕНВД"
                    }
                    //Вывод реквизиты ККТ
                    printer.addText("${mainActivity.cafe.oooip}\n",0,"left")
                    printer.addText("КАССОВЫЙ ЧЕК"+Printer.probelCheck("КАССОВЫЙ ЧЕК"+headerProdaja, sp)+ headerProdaja+"\n",0,"left")
                    printer.addText(znkkt+Printer.probelCheck(znkkt+innkkt, sp)+innkkt+"\n",0,"left")
                    printer.addText(rnkkt+Printer.probelCheck(rnkkt+fdkkt, sp)+fdkkt+"\n",0,"left")
                    printer.addText(fnnum+Printer.probelCheck(fnnum+fpkkt, sp)+fpkkt+"\n",0,"left")
                    printer.addText(fnswww+Printer.probelCheck(fnswww+snotxt, sp)+snotxt+"\n",0,"left")
                    if (kassa.frtime.isEmpty()) {
                        printer.print_qr_code("https://kassa.example/rec/${kassa.uuid}")
                    } else {
                        // Characters are sliced from fixed positions in frtime, so it must follow
                        // the yyyy-MM-dd HH:mm:ss layout. This yields a yyyyMMddTHHmmss stamp for
                        // the t=…&s=…&fn=…&i=…&fp=…&n=1 query, which carries the same total as the
                        // ИТОГ line.
                        val tt = "t="+kassa.frtime.substring(0, 4)+kassa.frtime.substring(5, 7)+kassa.frtime.substring(8, 10)+"T"+kassa.frtime.substring(11, 13)+kassa.frtime.substring(14, 16)+kassa.frtime.substring(17, 19)+"&s=$fullsumma&fn=${mainActivity.kkm.fnnum}&i=${kassa.fd}&fp=${kassa.fp}&n=1"
                        printer.print_qr_code(tt)
                    }
                    printer.addText(linesep,0,"center")
                }
                // Печать нижнего баннера чека если он есть
                if (mainActivity.cafe.footerChek.isNotEmpty()) {
                    printer.addText("${mainActivity.cafe.footerChek}\n",0,"center")
                }
                printer.addBarcode(order.order)
                printer.addPrintCut()
                // The finished command list is handed to MainActivity, which receives the printer
                // object here.
                mainActivity.addPrinter(printer)
            } else {
                // This is the short slip for tips other than 1 and 4. It uses docTip and numDok
                // from the last load instead of order data.
                var checkNum: String = "Чек #${kassa.num}  Смена #${kassa.smena}"
                val nal = "%d.%02d".format((kassa.sumNal/100), kassa.sumNal%100)
                comment = kassa.comment
                // The name is taken from personal as the last getFromBase call left it. That is
                // the document's counterpart when idKontragent > 0, and otherwise the cashier
                // loaded at the start of reloadView.
                val cassir = personal.firstName +" "+personal.lastName

                // Печать заголовка чека из операции
                val hvost = "$docTip${kassa.numDok}"
                // Each slip line puts one value on the left and one on the right, with the padding
                // taken from the two combined against sp.
                printer.addText("$hvost"+Printer.probelCheck(hvost+kassa.date, sp)+kassa.date+"\n",0,"left")
                printer.addText("$checkNum"+Printer.probelCheck(checkNum+mainActivity.numerator.kassirLastName, sp)+mainActivity.numerator.kassirLastName+"\n",0,"left")
                printer.addText("$comment"+Printer.probelCheck(comment+cassir, sp)+cassir+"\n",0,"left")
                printer.addText("СУММА: $nal\n", 0,"left")
                printer.addText(linesep,0,"left")
                printer.addPrintCut()
                mainActivity.addPrinter(printer)
            }
        }
    }

    /**
     * Does nothing while no listener is attached.
     */
    fun onButtonPressed(link: String) {
        mListener?.onFragmentInteraction(link)
    }

    /**
     * The host must implement OnFragmentInteractionListener. Any other host makes attachment fail
     * with a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() +
                    " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Dropping the reference keeps the fragment from holding the activity after detachment.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * The host receives plain link strings: "open otchet" or "open new operation".
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }
}
