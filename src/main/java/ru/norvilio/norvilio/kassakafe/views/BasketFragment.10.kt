/*
 * Lays out a pre-check receipt line by line as printer commands and hands the finished printer
 * object to the activity for printing. One method reads the order, client, basket lines and two
 * stored totals, then appends text, a barcode and a cut in a fixed top-to-bottom order. Nothing is
 * printed or queued when the activity reports no printer.
 */
package ru.norvilio.norvilio.kassakafe.views

import androidx.fragment.app.Fragment
import kotlin.math.roundToInt
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer

class BasketFragment : Fragment() {

    lateinit var basket: Basket
    /**
     * Discount and check total, both shown after dividing by 1000; only a positive discount prints
     * a line.
     */
    private var sumSkidka = 0L
    private var sumCheck = 0L


    // Builds the pre-check receipt (header, item lines, discount, total, barcode) and queues it for printing
    fun printPrechek(tip:String)
    {
        if (mAct.printerPresent) {
            val printer = Printer().getFromBase(mAct.cafe.printer, ctx)
            // The command list is cleared and the printer reset before any text, so commands from
            // an earlier receipt are not carried into this one.
            printer.clearCommandList()
            printer.initPrinterPos()
            printer.font = 0
            var chertaPechaka = ""
            var tovar = ""
            var longPrintWidth = 48
            var shortPrintWidth = 24
            // Any width above 42 gets the 48/24-column layout, and anything else the 32/16 one;
            // for example, a width of 42 gives 32 columns.
            if (printer.with > 42) {
                tovar = " Товар               Цена х Количество = Сумма \n"
                chertaPechaka = "------------------------------------------------\n"
                longPrintWidth = 48
                shortPrintWidth = 24
            } else {
                tovar = "Товар     Цена х Кол-во = Сумма \n"
                chertaPechaka = "--------------------------------\n"
                longPrintWidth = 32
                shortPrintWidth = 16
            }
            printer.addText(mAct.cafe.namecafe + "\n", 0x0011, "center")
            var tmpстр = tip + "\n"
            printer.addText(chertaPechaka, 0x0000, "center")
            printer.addText(tmpстр, 0x0010, "center")
            // The order number is the part after the first hyphen, so an order string without a
            // hyphen throws IndexOutOfBoundsException here and again at the barcode.
            tmpстр = "Заказ: " + order.order.split("-")[1] + "\n"
            printer.addText(tmpстр, 0x0011, "center")
            tmpстр = klient.name + " " + klient.phone + "\n"
            printer.addText(tmpстр, 0x0000, "center")
            printer.addText(chertaPechaka, 0x0000, "center")
            printer.addText(
                "Кассир " + mAct.numerator.kassirLastName +
                        Printer.probelCheck(
                            "Кассир " + mAct.numerator.kassirLastName + order.date,
                            longPrintWidth
                        ) + order.date + "\n", 0x0000, "left"
            )
            // The courier line is added only for this one tip value and needs order.deliverer to
            // load a Personal record.
            if (tip == "доставка") {
                val kuryer = Personal().getFromBase(order.deliverer, ctx)
                tmpстр = "Курьер " + kuryer.lastName + kuryer.phone

                printer.addText(
                    "Курьер " + kuryer.lastName + Printer.probelCheck(
                        tmpстр,
                        longPrintWidth
                    ) + kuryer.phone + "\n", 0x0000, "left"
                )
            }

            tmpстр = "Смена #" + order.smena
            printer.addText(
                tmpстр + Printer.probelCheck(
                    tmpстр + order.dend,
                    longPrintWidth
                ) + order.dend + "\n", 0x0000, "left"
            )
            // Table and guest fields default to a single space, so the line keeps its spacing when
            // the table is unused or there is only one guest.
            var stolTableNum = " "
            var gostiNum = " "
            if (mAct.cafe.useTable) {
                stolTableNum = "Стол #" + order.table
            }
            if (order.gosti > 1) {
                gostiNum = "Гостей #" + order.gosti
            }
            tmpстр = "Счет" + stolTableNum + gostiNum
            // Each gap gets only the latter half of the padding, that is length minus length/2
            // characters, so the table and guest fields sit spread across the line.
            printer.addText(
                "Счет" +
                        Printer.probelCheck(tmpстр, longPrintWidth)
                            .substring(Printer.probelCheck(tmpстр, longPrintWidth).length / 2) + stolTableNum +
                        Printer.probelCheck(tmpстр, longPrintWidth)
                                        .substring(Printer.probelCheck(tmpстр, longPrintWidth).length / 2) +
                        gostiNum + "\n", 0x0000, "center"
            )
            printer.addText(chertaPechaka, 0x0000, "center")
            printer.addText(tovar, 0x0000, "center")
            printer.addText(chertaPechaka, 0x0000, "center")
            var i = 0
            // The lambda parameter shadows the basket field, so inside the loop basket means the
            // current line.
            basketList.forEach { basket ->
                i++
                printer.addText(i.toString() + "." + basket.name + "\n", 0x0000, "left")
                var weightFlag = false
                // Amounts are in hundredths. For a weighed item the line total is divided by the
                // portion, with integer division: price 50000, amount 250 and portion 1000 give
                // 12500, printed as "=125.00".
                var summ = basket.price * basket.amount
                if (basket.option.contains("весовой")) {
                    summ = summ / basket.portion
                    weightFlag = true
                }
                val summItem = String.format(
                    "=" + "%d.%02d",
                    summ / 100,
                    summ % 100
                )

                if (weightFlag) {
                    tmpстр =
                        " (" + basket.option + ") " + basket.portion + basket.unit + "-" + String.format(
                            "%d.%02d",
                            basket.price / 100,
                            basket.price % 100
                        ) + " x " + basket.amount + basket.unit
                } else {
                    tmpстр =
                        " (" + basket.option + ") " + basket.portion + basket.unit + "-" + String.format(
                            "%d.%02d",
                            basket.price / 100,
                            basket.price % 100
                        ) + " x " + basket.amount
                }

                // The padding is placed between the description and the amount so the amount ends
                // at the right margin.
                tmpстр += Printer.probelCheck(tmpстр + summItem, longPrintWidth) + summItem + "\n"

                printer.addText(
                    tmpстр,
                    0x0000, "right"
                )
            }
            printer.addText(chertaPechaka, 0x0000, "center")
            var summItem: String
            if (sumSkidka > 0) {
                // The last three digits are rounded to two decimals: 123450 gives "123.45".
                summItem = String.format(
                    "%d.%02d", sumSkidka / 1000,
                    Math.round((sumSkidka % 1000) / 10.0).toInt()
                )

                printer.addText(
                    "СКИДКА:" + Printer.probelCheck(
                        "СКИДКА:" + summItem,
                        shortPrintWidth
                    ) +
                            summItem + "\n", 0x0010, "right"
                )
            }
            // The total is formatted the same way as the discount, so 98765 gives "98.77".
            summItem = String.format(
                "%d.%02d", sumCheck / 1000, ((sumCheck % 1000) / 10.0).roundToInt()
            )

            printer.addText(
                "ИТОГ:" + Printer.probelCheck(
                    "ИТОГ:" + summItem,
                    shortPrintWidth
                ) + summItem + "\n",
                0x0011, "right"
            )
            printer.addText(chertaPechaka, 0x0000, "center")
            printer.addBarcode(order.order.split("-")[1])
            printer.addPrintCut()
            // Only after the cut is added is the printer passed on, so the queued object holds the
            // complete receipt.
            mAct.addPrinter(printer)
        }
    }


}
