/*
 * Hosts the main cashier screen that the app's fragments report back to, and turns a paid order
 * into printed receipt commands. createCheck reads the printer, cafe, client, cashier and fiscal
 * device data, lays the receipt out line by line as printer text commands, and passes the filled
 * printer to addPrinter. Money values arrive as whole hundredths and are printed with two
 * decimals. The activity also receives marking-code verification results: an allowed code goes to
 * the basket on the UI thread, and a refusal opens an alert. Three colored toasts show short
 * status messages.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Kkm
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Printer.Companion.probelCheck
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    KatalogFragment.OnFragmentInteractionListener,
    BasketFragment.OnFragmentInteractionListener,
    AuthorisationFragment.OnFragmentInteractionListener,
    SettingsFragment.OnFragmentInteractionListener,
    SmenaFragment.OnFragmentInteractionListener,
    KlientFragment.OnFragmentInteractionListener,
    MessageFragment.OnFragmentInteractionListener,
    WriteOffFragment.OnFragmentInteractionListener,
    PaymentFragment.OnFragmentInteractionListener,
    OperationFragment.OnFragmentInteractionListener,
    OrdersFragment.OnFragmentInteractionListener,
    TovarFragment.OnFragmentInteractionListener,
    SmenaListFragment.OnFragmentInteractionListener,
    KassaListFragment.OnFragmentInteractionListener,
    OtchetFragment.OnFragmentInteractionListener,
    SettingsMenuFragment.OnFragmentInteractionListener,
    OtchetOperationFragment.OnFragmentInteractionListener,
    SkladFragment.OnFragmentInteractionListener,
    TableFragment.OnFragmentInteractionListener,
    DeliveryFragment.OnFragmentInteractionListener,
    TabelFragment.OnFragmentInteractionListener,
    SellerListFragment.OnFragmentInteractionListener,
    SellerDocFragment.OnFragmentInteractionListener,
    MooverListFragment.OnFragmentInteractionListener,
    MooverDocFragment.OnFragmentInteractionListener,
    KatalogListFragment.OnFragmentInteractionListener,
    InventarFragment.OnFragmentInteractionListener,
    AmountFragment.OnFragmentInteractionListener,
    KeyboardFragment.OnFragmentInteractionListener,
    OptionFragment.OnFragmentInteractionListener,
    DateTimeFragment.OnFragmentInteractionListener,
    EndDateFragment.OnFragmentInteractionListener,
    MarkFragment.OnFragmentInteractionListener,
    WeightFragment.OnFragmentInteractionListener,
    ServiceConnection,
    SerialListener,
    ApiCrpt.OnVerificationResultListener
{
    // Gates createCheck: while false, no receipt is built at all.
    private var printerPresent: Boolean = false
    // One half of the checkFiscal condition; the other half is the fiscal Kassa list.
    private var kkmPresent: Boolean = false
    // Must be assigned before createCheck reaches its fiscal block, which reads fnnum, znum,
    // regnum and fnswww; reading an unassigned lateinit property throws.
    private lateinit var kkm: Kkm

    // Filled only by checkFiscal, so reading it before the first checkFiscal call throws.
    private lateinit var fiscalKassas: ArrayList<Kassa>

    // Returns true only when a fiscal device is present and the base returns at least one Kassa
    // for fiscal work. The list is reloaded on every call, even when kkmPresent is false, so it is
    // refreshed as a side effect either way.
    fun checkFiscal(): Boolean {
        fiscalKassas = Kassa.getFromBaseForFiscal(getCtx())
        return kkmPresent && fiscalKassas.size > 0
    }

    // Only queues commands on a Printer object in print order: header, order and cashier lines,
    // items, totals, payments, then an optional fiscal block with a QR code, the footer and a cut.
    // The filled printer then goes to addPrinter.
    fun createCheck(order: Order, kassa: Kassa) {
        if (printerPresent) {
            // The printer settings are looked up by the printer stored in cafe.printer.
            var printer = Printer().getFromBase(cafe.printer, getCtx())
            var fontMediana = 1
            var delim: String
            var prname: String
            var ostname: Int
            var formatCount: Int
            // Line width used for aligning text; wide printers are laid out as 64 characters
            var width: Int
            // Clears first so that commands from an earlier receipt on the same object are not
            // sent again.
            printer.clearCommandList()
            printer.initPrinterPos()
            printer.setFont(fontMediana)
            // Picks one of three layouts. A width above 42 uses 64 columns, exactly 42 keeps 42,
            // and anything smaller keeps the reported width with the 32-character delimiter and
            // short header. ostname and formatCount (17/16 or 1/1) go in as the second addText
            // argument.
            if (printer.getWith() > 42) {
                width = 64
                delim = "----------------------------------------------------------------\n"
                prname = " Товар                                Цена х Количество = Сумма \n"
                ostname = 17
                formatCount = 16
            } else if (printer.getWith() == 42) {
                width = printer.getWith()
                delim = "------------------------------------------\n"
                prname = " Товар          Цена х Количество = Сумма \n"
                ostname = 17
                formatCount = 16
            } else {
                width = printer.getWith()
                delim = "--------------------------------\n"
                prname = "Товар     Цена х Кол-во = Сумма \n"
                ostname = 1
                formatCount = 1
            }
            var otch: String = "ПРИХОД"
            var check_order: String = "заказ: "
            var vxvn: String = "ВНЕСЕНО:"
            // Type 4 switches the wording from a sale to a refund, including the paid-in label
            // that later carries the payment amounts.
            if (kassa.tip == 4) {
                otch = "ВОЗВРАТ ПРИХОДА"
                check_order = "возврат: "
                vxvn = "ВЫДАНО:"
            }
            // Hundredths become a two-decimal string, for example 12345 becomes "123.45". This
            // value is replaced by the receipt total before the QR code uses it.
            var sum: String = String.format("%d.%02d", kassa.sumNal / 100, kassa.sumNal % 100)


            if (cafe.bannerChek.length > 0) {
                printer.addText(cafe.bannerChek + "\n", 0, "center")
            }
            printer.addText(cafe.namecafe + "\n", ostname, "center")
            printer.addText(cafe.address + "\n", 0, "center")

            // The order number is the part after the first hyphen, so an id without a hyphen makes
            // index 1 throw IndexOutOfBoundsException.
            printer.addText(
                check_order + order.order.split("-")[1] + "\n", ostname, "right"
            )
            val klient: Klient = Klient().getFromBaseByKid(order.klient, getCtx())
            printer.addText(
                "Покупатель: " + klient.name + " " + klient.phone + "\n", 0, "left"
            )
            val ddata = order.date
            // Keeps dend from index 11 onward, so dend must be at least 11 characters long.
            val oftime: String = (order.dend.substring(11))
            val vremya: String = ddata + "-" + oftime
            var Kocira: String = "Кассир " + numerator.kassirLastName
            // Two-column line: the probelCheck result sits between the left part and the right
            // part, which pushes the time toward the right edge.
            printer.addText(
                Kocira + Printer.probelCheck(Kocira + vremya, width) + vremya + "\n", 0, "left"
            )
            val stol: String = if (cafe.useTable) {
                "Стол #" + order.table
            } else {
                " "
            }
            val gosti: String = if (order.gosti > 1) {
                "Гостей #" + order.gosti
            } else {
                " "
            }
            // This string is only measured. The printed line below joins the same parts with a
            // share of the padding between them.
            val snumch: String = "Смена #" + kassa.smena + "Чек #" + kassa.num + stol + gosti
            val probel: String = Printer.probelCheck(snumch, width)
            // Takes the last third of the padding, rounded down by integer division. For example,
            // padding of length 10 gives 3 characters, and these are inserted three times, so 9
            // are used.
            val perc: String = probel.substring(probel.length - (probel.length/3))
            printer.addText("Смена #" + kassa.smena + perc + "Чек #" + kassa.num + perc + stol + perc + gosti + "\n", 0, "center")
            printer.addText(delim, 0, "center")

            printer.addText(prname, 0, "center")
            var count: Int = 1
            var opis = ""
            val tp: List<Basket> = order.products
            // Items are numbered from 1, one printed line per basket entry.
            for (p in tp) {
                var c: String
                var sumparsh = (p.price * p.amount)
                var sumproduct: String
                // A weight item is matched case-sensitively by its option text, and its price
                // counts per portion. For example, price 50000, portion 1000 and amount 250 give
                // 50000*250/1000 = 12500, which prints "=125.00". Integer division drops any
                // remainder.
                if (p.option.contains("весовой",false)) {
                    sumparsh = (p.price * p.amount)/p.portion
                    sumproduct = "="+String.format("%d.%02d", sumparsh / 100, sumparsh % 100)
                    opis = (p.portion.toString() + p.unit) + "-" + String.format("%d.%02d", p.price / 100, p.price % 100) + "x" + p.amount + p.unit
                    c = (count.toString()+".") +p.name + " ("+p.option+") "
                    // Text longer than the width is padded against twice the width so that it
                    // fills two lines, text shorter than the width is padded to one line, and text
                    // of exactly the width gets no padding.
                    c = c + if ((c + opis + sumproduct).length > width) {
                                Printer.probelCheck(
                                    c + opis + sumproduct,
                                    width * 2
                                )

                            } else if ((c + opis + sumproduct).length < width) {
                                Printer.probelCheck(
                                    c + opis + sumproduct,
                                    width
                                )
                            } else {
                                ""
                            }
                } else {
                    // A piece item's sum is price times amount. For example, price 15000 and
                    // amount 2 give 30000, which prints "=300.00". The amount is printed without a
                    // unit here.
                    sumproduct = "="+String.format("%d.%02d", sumparsh / 100, sumparsh % 100)
                    opis = (p.portion.toString() + p.unit) + "-" + String.format("%d.%02d", p.price / 100, p.price % 100) + "x" + p.amount
                    c = (count.toString()+".")+p.name + " ("+p.option+") "
                    c = c + if ((c + opis + sumproduct).length > width) {
                        Printer.probelCheck(c+opis+sumproduct, width*2)
                    } else if((c+opis+sumproduct).length < width) {
                        Printer.probelCheck(c+opis+sumproduct, width)
                    } else {
                        ""
                    }
                }
                printer.addText(
                    c + opis + sumproduct + "\n", 0, "left"
                )
                count = count + 1
            }

            // The discount line appears only when the discount is positive.
            if (kassa.sumSkidka > 0) {
                var tip = "СКИДКА:"
                var sumval = String.format("%d.%02d", kassa.sumSkidka / 100, kassa.sumSkidka % 100)
                tip = tip + Printer.probelCheck(tip + sumval, 23) + sumval

                printer.addText(tip + "\n", formatCount, "right")
            }

            // The total is cashless plus cash. It is also stored in sum, which the QR payload
            // uses.
            var itogo = String.format("%d.%02d", (kassa.sumBeznal + kassa.sumNal) / 100, (kassa.sumBeznal + kassa.sumNal) % 100)
            val itg = "ИТОГ:"
            sum = itogo
            itogo = itg + Printer.probelCheck(itg + itogo, 21) + itogo

            printer.addText(itogo + "\n", ostname, "right")
            printer.addText(delim, 0, "center")
            // The cash shown includes the change and prints only whole units with ".00". For
            // example, sumNal 95000 and sumSdacha 5000 print "1000.00".
            if (kassa.sumNal > 0) {
                var nal = String.format("%d.%02d", (kassa.sumNal+kassa.sumSdacha) / 100, 0)
                vxvn = vxvn + "  НАЛИЧНЫМИ: " + nal
            }
            if (kassa.sumBeznal > 0) {
                var bez = String.format("%d.%02d", kassa.sumBeznal / 100, kassa.sumBeznal % 100)
                vxvn = vxvn + " ЭЛЕКТРОННО: " + bez
            }

            printer.addText(vxvn + "\n", 0, "left")
            // The change line is printed only when change is positive, again as whole units
            // followed by ".00".
            if (kassa.sumSdacha > 0) {
                var sdacha = String.format("%d.%02d", kassa.sumSdacha / 100, 0)
                printer.addText("СДАЧА:   $sdacha" + "\n", 0, "left")
            }

            printer.addText(delim, 0, "center")


            // The fiscal block is printed only when the device has an FN number and this kassa has
            // a fiscal time.
            if ((kkm.fnnum.length != 0) && (kassa.frtime.length != 0)) {
                val kkmznum = "ЗН ККТ: " + kkm.znum
                val kkmrnum = "РН ККТ: " + kkm.regnum
                val kkmfnnum = "ФН №" + kkm.fnnum
                val kkmfdnum = "ФД №" + kassa.fd
                val kkmfpnum = "ФП №" + kassa.fp
                val inn = "ИНН: " + cafe.inn
                val notfounds = "Сайт ФНС: " + kkm.fnswww
                // Tax system by code: 0 is ОСН, 1 or 2 is УСН, and any other value falls to ЕНВД.
                var nalogoo = when (cafe.nalog) {
                    0 -> "СНО: ОСН"
                    1 -> "СНО: УСН"
                    2 -> "СНО: УСН"
                    else -> {
                        "СНО: ЕНВД"
                    }
                }
                printer.addText(cafe.oooip + "\n", 0, "left")
                printer.addText(
                    "КАССОВЫЙ ЧЕК"+probelCheck("КАССОВЫЙ ЧЕК"+otch, width)+otch+"\n",
                    0,
                    "left"
                )

                printer.addText(
                    kkmznum + probelCheck(kkmznum + inn, width) + inn + "\n", 0, "left"
                )
                printer.addText(
                    kkmrnum + probelCheck(kkmrnum + kkmfdnum, width) + kkmfdnum + "\n",
                    0,
                    "left"
                )
                printer.addText(
                    kkmfnnum + probelCheck(kkmfnnum + kkmfpnum, width) + kkmfpnum + "\n",
                    0,
                    "left"
                )
                printer.addText(
                    notfounds + probelCheck(
                        notfounds + nalogoo,
                        width
                    ) + nalogoo + "\n", 0, "left"
                )
                // frtime is cut at fixed positions 0-4, 5-7, 8-10, 11-13, 14-16 and 17-19, so it
                // must be at least 19 characters with one separator between the fields, or
                // substring throws.
                var year = kassa.frtime.substring(0, 4)
                var month = kassa.frtime.substring(5, 7)
                var day = kassa.frtime.substring(8, 10)
                var hour = kassa.frtime.substring(11, 13)
                var min = kassa.frtime.substring(14, 16)
                var sec = kassa.frtime.substring(17, 19)
                // The QR payload joins the compact time, the total from sum, the FN number, the
                // document number, the fiscal sign and n=1 as key=value pairs.
                var qr =
                    "t=" + year + month + day + "T" + hour + min + sec + "&s=" + sum + "&fn=" + kkm.fnnum + "&i=" + kassa.fd + "&fp=" + kassa.fp + "&n=1"
                printer.print_qr_code(qr)
                printer.addText(delim, 0, "center")
            }

            if (cafe.footerChek.length > 0) {
                printer.addText(cafe.footerChek + "\n", 0, "center")
            }

            // The cut comes last so that the footer is printed before the paper is cut.
            printer.addPrintCut()


            addPrinter(printer)



        }
    }

    // Shows a long toast at the top of the screen. On SDK 29 and below, it is replaced by its own
    // TextView with white text on red. On later versions the default toast look is kept.
    fun redToast(text:String) {
        var toast = Toast.makeText(getCtx(), text, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP,0,0)
        if (Build.VERSION.SDK_INT<=29) {
            var toastTextview = TextView((getCtx()))
            toastTextview.text = text
            toastTextview.setTextColor(Color.WHITE)
            toastTextview.setBackgroundColor(Color.RED)
            toastTextview.setPadding(16, 16, 16, 16)
            toast.view = toastTextview
        }
        toast.show()
    }

    // Same steps as redToast, but with a green background and the default text color.
    fun greenToast(text:String) {
        var toast = Toast.makeText(getCtx(), text, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP,0,0)
        if (Build.VERSION.SDK_INT<=29) {
            var toastTextview = TextView((getCtx()))
            toastTextview.text = text
            toastTextview.setBackgroundColor(Color.GREEN)
            toastTextview.setPadding(16, 16, 16, 16)
            toast.view = toastTextview
        }
        toast.show()
    }

    // Same steps as greenToast, with a yellow background.
    fun yellowToast(text:String) {
        var toast = Toast.makeText(getCtx(), text, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP,0,0)
        if (Build.VERSION.SDK_INT<=29) {
            var toastTextview = TextView((getCtx()))
            toastTextview.text = text
            toastTextview.setBackgroundColor(Color.YELLOW)
            toastTextview.setPadding(16, 16, 16, 16)
            toast.view = toastTextview
        }
        toast.show()
    }

    // The whole body is posted with runOnUiThread, so it can be called from the verification
    // callback on any thread. The button's handler is empty, so pressing it only closes the
    // dialog.
    fun showAlertErrorCrpt(text: String?) = runOnUiThread {
        val builder = AlertDialog.Builder(this)
        with(builder)
        {
            setTitle("Продажа товара запрещена")
            setMessage(text)
            setPositiveButton("Закрыть") { dialog, which ->
            }
            val alertDialog = builder.create()
            alertDialog.show()

        }
    }

    // Allowed codes pass gtin, serial, mark, request id and request time to sendProductToBasket on
    // the UI thread. Refused codes show the server message in the alert instead.
    override fun onVerificationResult(answerMarkingCode: ApiCrpt.AnswerMarkingCode) {
        // Ответ от сервера КМ получен
        if (answerMarkingCode.canSold) {
            runOnUiThread {
                sendProductToBasket(
                    answerMarkingCode.gtin,
                    answerMarkingCode.serial,
                    answerMarkingCode.mark,
                    answerMarkingCode.reqId,
                    answerMarkingCode.reqTime

                )
            }
        } else {
            showAlertErrorCrpt(answerMarkingCode.message)
        }
    }

    override fun onSerialIoError(e: Exception) {
    }

}
