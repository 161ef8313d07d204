package ru.norvilio.norvilio.kassakafe.views

import android.text.InputType
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.shtrih.fiscalprinter.ShtrihFiscalPrinter

import ibox.pro.sdk.external.PaymentController
import ibox.pro.sdk.external.ReversePaymentContext
import ibox.pro.sdk.external.entities.TransactionItem

import java.util.Locale
import java.util.UUID

import ru.obvonex.drivers10.fptr.IFptr
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Chut
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Shtrih
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

class BasketFragment : Fragment() {

    lateinit var basket: Basket
    private var payNal = 0
    private var payBeznal = 0
    private var payKredit = 0
    private var inCashSumm = 0
    private var shtrih: ShtrihFiscalPrinter? = null
    private var fptr: IFptr? = null
    private var transactionID: String = ""

    private fun makePayBack(comment: String) {
        mAct.numerator.numCheck = mAct.numerator.numCheck + 1 // увеличиваем номер чека
        mAct.numerator.saveToBase(ctx)
        inCashSumm = smena.closeSumma
        kassa = Kassa()
        kassa.tip = 4
        kassa.uuid = UUID.randomUUID().toString()  // генерится случайный UUID
        kassa.comment = "возврат покупки $comment"  // комментарий
        kassa.fd = ""
        kassa.fp = ""
        kassa.frtime = ""
        kassa.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")  // дата операции
        kassa.smena = mAct.numerator.smena
        kassa.sumNal = 0
        kassa.sumBeznal = 0
        kassa.sumSkidka = 0
        kassa.sumKredit = 0
        kassa.num = mAct.numerator.numCheck
        kassa.numDok = order.order
        kassa.idKontragent = mAct.numerator.kassirId
        calcReturnSumm()
        val summZakaz = order.summa - order.sumSkidka
        if (order.sumSkidka > 0) kassa.sumSkidka = order.sumSkidka
        if (payNal > 0 || payBeznal > 0) {
            if (payNal >= summZakaz) { //оплачено наличными
                kassa.sumNal = summZakaz
                kassa.sumBeznal = 0
            } else { // оплачено безналичными
                if (payBeznal >= summZakaz) {
                    kassa.sumNal = 0
                    kassa.sumBeznal = summZakaz
                } else {
                    kassa.sumBeznal = payBeznal
                    kassa.sumNal = summZakaz - payBeznal
                }
            }
        } else {
            kassa.sumKredit = summZakaz
            kassa.sumNal = 0
            kassa.sumBeznal = 0
            kassa.fd = "0"
        }
        if (kassa.sumNal <= inCashSumm) { //сумма наличных в заказе меньше суммы в кассе
            kassa.saveToBase(ctx)  // сохранение заказа на возврат в БД
            if (kassa.sumNal > 0) {
                // копейки не выводятся
                val str =
                    kassa.sumNal / 100
                val str1 = 0
                val mas2 = String.format("%d.%02d", str, str1) + "р"
                showAlertSdacha(mas2, "возврат")
            }
            smena.colKassaBack = smena.colKassaBack + 1  // количество возвратов + 1
            smena.sumKassaBack = smena.sumKassaBack + summZakaz  // сумма возвратов + сумма заказа
            smena.sumBeznal = smena.sumBeznal - kassa.sumBeznal  // сумма безнала - сумма безнал расчета
            smena.sumKredit = smena.sumKredit - payKredit  // сумма долгов - сумма долгов заказа
            smena.closeSumma =
                smena.closeSumma - kassa.sumNal  // сумма в кассе - сумма нал расчета
            smena.saveToBase(ctx)
            if (mAct.setMonitorCook)
                mAct.addToCookMonitor(order)
            if (mAct.setPovar)
                mAct.addToCook(order)
            if (kassa.sumNal == 0 && kassa.sumBeznal == 0) {
                order.pay = 1
                order.changed = true
                order.saveToBase(ctx)
            }
            clearMarking()
            paybackOrder()
        } else {
            showAlertSdacha("ошибка", "нет суммы в кассе")
        }
    }

    private fun showPaymentDialog() {
        val reversePaymentContext = ReversePaymentContext()
        reversePaymentContext.transactionID = transactionID
        if (payBeznal == kassa.sumBeznal)
            reversePaymentContext.action = PaymentController.ReverseAction.CANCEL
        else
            reversePaymentContext.action = PaymentController.ReverseAction.RETURN
        reversePaymentContext.returnAmount = kassa.sumBeznal / 100.0
        reversePaymentContext.currency = mAct.CURRENCY
        reversePaymentContext.extID = "norvilio"

        reversePaymentContext.setSuppressSignatureWaiting(true)
        reversePaymentContext.setNFC(false)

        val dialog =
            ReversePaymentDialog(mAct, reversePaymentContext, this)
        dialog.show()
    }

    fun showBackAlert() {
        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.maxLines = 2

        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(input)
            .setTitle("Введите причину возврата")
            .setPositiveButton("Ввод") { _, _ ->
                var str = input.text.toString()
                if (str.isNotEmpty()) {
                    if (str.length > 32)
                        str = str.substring(0, 32)
                }
                makePayBack(str)
            }
        val alert = builder.create()
        alert.show()
    }

    fun showInputAdminPassword() {
        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.maxLines = 1

        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(input)
            .setTitle("Введите пароль администратора")
            .setPositiveButton("Ввод") { _, _ ->
                if (input.text.isNotEmpty()) {
                    val str = input.text.toString()
                    val per = Personal().getFromBase(4, ctx)
                    if (AuthorisationFragment.toMD5(str) == per.password) {
                        menuOperationClose()
                    }
                }
            }
        val alert = builder.create()
        alert.show()
    }

    fun selectedKlient(klientId: Int) {
        if (mAct.smenaOpen) {
            if (mAct.numerator.numBasOpen.isEmpty()) {
                newCheck()
            }
            order.klient = klientId
            klient = Klient().getFromBaseByKid(klientId, ctx)
            order.skidka = klient.skidkaId
            reloadView()
        }
    }

    fun selectTable(numStol: Int) {
        if (mAct.smenaOpen) {
            if (mAct.numerator.numBasOpen.isEmpty()) {
                newCheck()
            }
            order.table = numStol
            order.changed = true
            order.saveToBase(ctx)
        }
    }

    fun setDelivery() {
        if (order.deliver == 1) { //если установлена отмена доставки
            order.deliver = 0
            order.deliverer = 0
            order.state = 1
            order.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
            order.dead = DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", 60)
        } else {    // если доставка установливается
            if (order.klient == 0) {
                showAlertOpenKlient()
            } else {
                val klient = Klient().getFromBaseByKid(order.klient, ctx)
                if (klient.address.isNullOrEmpty()) {
                    showAlertVoidAddress()
                } else {
                    order.deliver = 1
                    order.setStatusOrder(4, ctx)  // доставка
                    order.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                    order.dead = DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", 60)
                }
            }
        }
        order.changed = true // метка для обновления заказа с сервером
        order.saveToBase(ctx)
        if (order.deliverer == 0)
            onButtonPressed("open delivery") // открытие формы выбора доставщика
        checkOpenOrders() // проверка общей суммы заказов
        reloadView() // вывод заказов
    }

    fun setDriver(driverId: Int) {
        if (orderIsOpen()) {
            if (order.deliver == 0) {
                order.deliverer = driverId
                setDelivery()
            } else {
                order.deliverer = driverId
                order.changed = true // метка для обновления заказа с сервером
                order.saveToBase(ctx)
                reloadView()
            }
            checkOpenOrders()
        }
    }

    private fun printBasket() {
        for (sklad in sklads) {
            if (sklad.printer) {
                val prn = Printer().getFromBaseBySklad(sklad.id, ctx)
                if (prn.id > 0) {
                    prn.clearCommandList() // очистка команд принтеру
                    prn.initPrinterPos() // инициализация принтера
                    prn.setFont(0) // шрифт А
                    var numWith: Int
                    var spacer: String
                    val header: String
                    if (prn.with <= 42) {
                        header = " Блюдо               Количество \n"
                        spacer = "--------------------------------\n"
                        numWith = 32
                    } else {
                        header = " Блюдо                               Количество \n"
                        spacer =
                            "------------------------------------------------\n"
                        numWith = 48
                    }
                    prn.addText(
                        "Заказ: " + order.order.split("-")[1] + "\n",
                        17,
                        "center"
                    )  // установка текста
                    var fill = "Дата: " + order.date
                    var fill2 = Printer.probelCheck("Дата: " + order.date + sklad.name, numWith)
                    prn.addText(fill + fill2 + sklad.name + "\n", 0, "left")
                    if (mAct.cafe.useWaiter) {
                        waiter.getFromBase(order.waiter, ctx)
                        prn.addText(
                            "Официант: " + waiter.lastName + " " + waiter.firstName + "\n",
                            0,
                            "left"
                        )
                    }
                    prn.addText(spacer, 0, "center")
                    prn.addText(klient.name + " " + klient.phone + "\n", 0, "right")
                    fill = ""
                    if (mAct.cafe.useTable)
                        fill = "Стол #" + order.table
                    fill2 = "Гостей #" + order.gosti
                    fill += Printer.probelCheck(fill + fill2, numWith) + fill2 + "\n"
                    prn.addText(fill, 0, "center")
                    prn.addText(spacer, 0, "center")
                    prn.addText(header, 0, "center")
                    prn.addText(spacer, 0, "center")
                    var inPrint = false
                    val sum = basketList.size
                    for (i in 0 until sum) {
                        val posit: Basket = basketList[i]
                        if (posit.sklad.toString() == sklad.id.toString()) {
                            inPrint = true
                            var kolName = (i + 1).toString() + "."
                            var summForm = " (" + posit.option + ") x " + posit.amount
                            if (posit.option.contains("весовой", false))
                                summForm = " (" + posit.option + ") x " + posit.amount + posit.unit
                            if (posit.blindex != 0)
                                kolName = "" + posit.blindex + "-" + kolName
                            else
                                kolName = "--" + kolName
                            fill = kolName + posit.name + summForm
                            fill2 =
                                posit.name.uppercase(Locale.ROOT)
                            fill2 = kolName + fill2 + Printer.probelCheck(fill, numWith) + summForm
                            prn.addText("$fill2\n", 0, "left")

                        }
                    }
                    prn.addText(spacer, 0, "center")
                    for (str in Chut.getFromBaseForPrint(order.order, ctx)) {
                        prn.addText("${str.text}\n", 0, "center")
                    }
                    prn.addBarcode(order.order.split("-")[1]) // добавить штрихкод
                    prn.addPrintCut() // команда отрезания бумаги
                    if (inPrint)
                        mAct.addPrinter(prn)
                }
            }
        }
    }

    fun createSlip() {
        val listForPrint = ArrayList<String>()
        val item: TransactionItem? = mAct.transactionItem

        listForPrint.add(mAct.bankName.toString())
        listForPrint.add(mAct.clientName.toString())
        listForPrint.add(mAct.clientLegalName.toString())
        listForPrint.add(mAct.clientPhone.toString())
        listForPrint.add(mAct.clientWeb.toString())
        listForPrint.add("Дата и время операции: " + item!!.date)
        listForPrint.add("Номер терминала: " + item.terminalName)
        listForPrint.add("Номер чека: " + item.invoice)
        listForPrint.add("Карта: " + item.card.iin + " " + item.card.panMasked)
        listForPrint.add("Код подтверждения: " + item.approvalCode)

        if (item.emvData != null) {
            listForPrint.add("AID: " + item.emvData?.get("AID"))
            listForPrint.add("TSI: " + item.emvData?.get("TSI"))
            listForPrint.add("TVR: " + item.emvData?.get("TVR"))
        }

        listForPrint.add("Сумма: " + item.amount)
        listForPrint.add("Комиссия: 0.00")
        listForPrint.add("Статус: УСПЕШНО")
        if (mAct.isRequiresSignature)
            listForPrint.add("Подпись клиента: _______________\n")
        else
            listForPrint.add("Подтверждено вводом PIN\n")

        if (mAct.printerPresent && mAct.cafe.kkmprint == "False") {
            val prn = Printer().getFromBase(mAct.cafe.printer, ctx)
            prn.clearCommandList() // очистка команд принтеру
            prn.initPrinterPos() // инициализация принтера
            prn.setFont(1)
            for (dat in listForPrint) {
                prn.addText(dat, 0, "left")
            }
            prn.addPrintCut() // команда отрезания бумаги
            mAct.addPrinter(prn)
        } else if (fptr != null && mAct.cafe.kkmprint == "True") {
            val fptr1 = fptr as IFptr
            fptr1.open()
            fptr1.beginNonfiscalDocument()

            for (dat in listForPrint) {
                // Устанавливаем текст печатаемой строки
                fptr1.setParam(65536, dat)
                // Устанавливаем выравнивание текста
                fptr1.setParam(
                    65538,
                    1
                )
                // Выводим текст на печать
                fptr1.printText()
            }

            fptr1.endNonfiscalDocument()
            fptr1.close()
        } else if (shtrih != null && mAct.cafe.kkmprint == "True") {
            val shtrihHelper = Shtrih()
            try {
                shtrihHelper.startNonFiscal(shtrih!!)
                for (dat in listForPrint) {
                    shtrihHelper.addText(shtrih!!, dat)
                }
                shtrihHelper.endNonFiscal(shtrih!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
