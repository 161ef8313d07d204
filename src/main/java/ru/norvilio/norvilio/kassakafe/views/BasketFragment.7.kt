/*
 * Runs the cashier's basket screen: it shows prompt dialogs, records a payment as a new Kassa
 * record, and handles refunds of the current kassa. makePayment numbers and saves the receipt,
 * updates the order and the shift (smena) counters, then creates the sale check and starts
 * fiscalisation when a KKM is present. A card refund that goes through the terminal is split
 * across calls: makeReturnBeznal("0") opens the payment dialog, twoCanPay stores the returned
 * transaction, and makeReturnBeznal("1") re-enters paybackOrder. paybackOrder reads the sums of
 * whatever kassa currently holds, so kassa must be the record being refunded.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import ibox.pro.sdk.external.entities.TransactionItem
import java.util.UUID
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.utils.Constants
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

/**
 * The flags below are shared between the payment and refund paths and change the outcome of later
 * calls rather than only the display.
 */
class BasketFragment : Fragment() {
    private var edit: Boolean = false
    /**
     * This is the fragment's own KKM flag, which decides order.pay in makePayment; fiscal start is
     * gated by mAct.kkmPresent instead.
     */
    private var kkmPresent: Boolean = false
    private var intBeznal: Int = 0
    /**
     * paybackOrder recomputes this flag, and makePayment reads it, so a refund run before a
     * payment changes how that payment is recorded.
     */
    private var isKredit: Boolean = false
    private var baseOpen: Boolean = false
    private var isCafe: Boolean = false
    /**
     * paybackOrder compares kassa.sumNal with this, so a cash refund goes ahead only when the
     * amount is no more than the cash it allows.
     */
    private var inCashSumm: Int = 0
    private var noWaitMark: Boolean = false
    /**
     * Both the scan and delete mark dialogs are stored here, so closeAlertScanMark dismisses
     * whichever of them was created last.
     */
    private var skanMark: AlertDialog? = null

    fun showAlertOpenNewOrder() {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("Открытие нового чека")
            .setMessage("Система налогообложения отличается от других товаров в заказе. Будет открыт новый заказ")
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
            }
        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertBadLogin() {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("Смените пользователя")
            .setMessage("Смена открыта под другим пользователем.\n Кассовые операции недоступны.\n Кассир: ${mAct.numerator.kassirLastName}")
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
            }
        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertOpenOrder() {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("Откройте заказ")
            .setMessage("нет открытого заказа.")
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
            }
        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertOpenKlient() {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("Выберите клиента")
            .setMessage("Для выполнения выбранного действия выберите клиента.")
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
                onButtonPressed("klient")
            }
        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertVoidAddress() {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("Нет адреса доставки")
            .setMessage("Введите у клиента адрес доставки")
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
            }
        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertSetDelivery() {
        var mess = ""
        var tit = ""
        if (order.deliver == 1) {
            tit = "Отмена доставки заказа"
            mess = "Отменить доставку заказа?"
        } else {
            tit = "Отправка заказа в доставку"
            mess = "Отправить заказ в доставку?"
        }
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle(tit)
            .setMessage(mess)
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
                setDelivery()
            }
            .setNegativeButton("Нет") { _, _ ->
            }
        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertScanMark() {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("Найден подакцизный товар")
            .setMessage("Отсканируйте марку.")
            .setCancelable(false)
            .setNeutralButton("Брак марки"){ _, _ ->
                setMarkData("1","","","","")
            }
            .setNegativeButton("Отмена") { _, _ ->
                noWaitMark = true
                mAct.removingMark = false
                closeAlertScanMark()
            }
        skanMark = builder.create()
        skanMark!!.show()
    }

    fun showAlertDeleteMark() {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle("Удаляется маркированный товар")
            .setMessage("Отсканируйте марку.")
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
            }
        skanMark = builder.create()
        skanMark!!.show()
    }

    fun closeAlertScanMark() {
        if (skanMark != null) {
            skanMark!!.dismiss()
        }
    }

    fun showAlertSdacha(summ: String, text: String) {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = layoutInflater
        // The view is inflated again on each call and kept in a shared property, so only the
        // latest change dialog is held there.
        viewSdacha = inflater.inflate(R.layout.sdacha_dialog, null) as LinearLayout

        builder.setView(viewSdacha)
            .setCancelable(true)
        val tvText = viewSdacha.findViewById<TextView>(R.id.tvText)
        val tvSdacha = viewSdacha.findViewById<TextView>(R.id.tvSdacha)

        tvText.text = text
        tvSdacha.text = summ

        val dialog = builder.create()
        dialog.show()
    }

    //платит пользователь и пишет в базу
    fun makePayment(
        tipOper: Int,
        sumBonus: Int,
        sumNal: Int,
        sumBeznal: Int,
        vnes: Int,
        sdacha: Int,
        plusSkidka: Int,
        comment: String,
        persId: Int
    ) {
        baseOpen = false
        if (!isCafe) sendToMonitors()
        intBeznal = sumBeznal
        if (sdacha > 0) {
            // Change is passed in whole units and always printed with zero minor units, for
            // example sdacha 5 gives "5.00" plus a currency suffix.
            var text = String.format("%d.%02d", sdacha, 0)
            text = text + "\u0440"
            showAlertSdacha(text, "сдача")
        }

        //номер чека
        kassa = Kassa()
        // The next check number is saved to the numerator before the receipt is saved, so each
        // payment uses up a number even if a later step fails.
        kassa.num = mAct.numerator.numCheck + 1
        mAct.numerator.numCheck = kassa.num
        mAct.numerator.saveToBase(ctx)

        kassa.smena = smena.numSmena
        val date: String = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
        kassa.date = date
        kassa.tip = tipOper
        kassa.numDok = order.order
        // Cash and change are multiplied by 100 here, while card and bonus sums are stored as
        // received.
        kassa.sumNal = sumNal * 100
        kassa.sumBeznal = sumBeznal
        kassa.sumBonus = sumBonus
        kassa.sumSkidka = order.sumSkidka + plusSkidka
        kassa.sumSdacha = sdacha * 100
        kassa.uuid = UUID.randomUUID().toString()

        // A check counts as empty when it has no cash, no card sum and is not on credit;
        // bonus-only payments count as empty.
        val isNotVoidCheck = ((sumNal != 0) || (sumBeznal != 0) || (isKredit))
        //проверить данные кредита
        if (isKredit) {
            // The credit uses the order discount from before plusSkidka is added further down, for
            // example summa 1000 and sumSkidka 100 give 900.
            kassa.sumKredit = order.summa - order.sumSkidka
        } else kassa.sumKredit = 0

        kassa.idKontragent = persId
        kassa.comment = comment
        kassa.fd = ""
        kassa.fp = ""
        kassa.frtime = ""
        // A terminal transaction id is copied only for card payments that go through the terminal
        // and are not SBP; transactionItem must be set by then, or the !! throws.
        if (mAct.set2can && kassa.sumBeznal > 0 && !mAct.isSBP) {
            kassa.transactionID = mAct.transactionItem!!.id
        }
        kassa.saveToBase(ctx)

        //отправка сдачи на монитор покупателя
        if (mAct.setMonitorBuyer) {
            val link = Constants.SERVERADDRESS + "/rec/" + kassa.uuid
            var message = ""
            // sumSdacha is in minor units, so 500 becomes the message "5.00"; with no change an
            // empty message is still sent with the link.
            if (kassa.sumSdacha > 0) {
                message =
                    String.format("%d.%02d", kassa.sumSdacha / 100, kassa.sumSdacha % 100)
            }
            mAct.sendSdachaToBuyerMonitor(message, link)
        }

        // pay 1 marks a real check with a KKM present; an empty check or no KKM gives pay 2.
        if (isNotVoidCheck && kkmPresent) {
            order.pay = 1
        } else {
            order.pay = 2
        }

        // The extra discount is added before calcDiscont and checkOrderStatus, so both see the
        // updated total.
        order.sumSkidka = order.sumSkidka + plusSkidka
        order.calcDiscont()
        //определяю закрыт ли заказ полностью по сумме
        order.checkOrderStatus()
        order.changed = true
        order.saveToBase(ctx)
        //списываем продукты, если первый платеж
        if (mAct.firstPay) {
            mAct.outProducts(order)
        }
        edit = false

        if (sumNal > 0) {
            smena.colKassa = smena.colKassa + 1
            smena.sumKassa = smena.sumKassa + sumNal * 100
            smena.closeSumma = smena.closeSumma + sumNal * 100
        }
        if (sumBeznal > 0) {
            smena.colBeznal = smena.colBeznal + 1
            smena.sumBeznal = smena.sumBeznal + sumBeznal
        }
        if (sumBonus > 0) {
            smena.colBonus = smena.colBonus + 1
            smena.sumBonus = smena.sumBonus + sumBonus
        }
        // The shift adds the order's whole discount, earlier ones included, not only plusSkidka.
        if (order.sumSkidka > 0) {
            smena.colSkidka = smena.colSkidka + 1
            smena.sumSkidka = smena.sumSkidka + order.sumSkidka
        }
        //внутренний заказ (inet == 0) или интернет-заказ
        if (order.inet == 0) {
            smena.colOrders = smena.colOrders + 1
        } else smena.colInternetOrders = smena.colInternetOrders + 1
        if (isKredit) {
            smena.colKredit = smena.colKredit + 1
            smena.sumKredit = smena.sumKredit + kassa.sumKredit
        }
        smena.saveToBase(ctx)
        //Отпрпвляем в базу официанту если указан
        if (mAct.cafe.useWaiter && (order.waiter.toString() != mAct.numerator.kassirId.toString())) {
            mAct.addOrderToWaiter(order)
        }

        if (order.inet == 1) {
            createChut("Ваш заказ выполнен, пожалуйста оставьте отзыв")
        }

        //создание чека Продажи
        createPayCheck()
        //настойки создания заказа
        mAct.numerator.numBasOpen = ""
        // Resetting numBasOpen and these flags before checkOpenOrders and reloadView lets the
        // screen show no order as open.
        baseOpen = true
        edit = false
        checkOpenOrders()
        reloadView()
        if (mAct.kkmPresent) mAct.startFiscal()
    }

    fun makeReturnBeznal(step: String) {
        // Step "0" with a terminal only starts the wait; the refund itself goes on when twoCanPay
        // calls back with step "1".
        if (mAct.set2can && step == "0") {
            //проверка оплаты
            mAct.waitTerminalAnswer = true
            showPaymentDialog()
            //дальше идет проверка и вызов снова
        } else {
            order.pay = 1
            paybackOrder()
        }
    }

    fun twoCanPay(transactionItem: TransactionItem?) {
        //вернулась транзакция оплаты
        if (mAct.waitTerminalAnswer) {
            mAct.waitTerminalAnswer = false
            mAct.transactionItem = transactionItem
            makeReturnBeznal("1")
        }
    }

    fun paybackOrder() {
        isKredit = false
        // A kassa with neither cash nor card is treated as a credit sale.
        if ((kassa.sumNal == 0) && (kassa.sumBeznal == 0)) isKredit = true
        // pay 0 means the payment has not been refunded yet; once pay is 1 the else branch makes
        // the return check.
        if (order.pay == 0) {
            // можно возвращать  является прихоодом
            if ((kassa.sumBeznal > 0) && (kassa.sumNal <= inCashSumm)) {
                if (mAct.isSBP) {
                    mAct.сancelSBP(kassa.sumBeznal, order)
                } else {
                    makeReturnBeznal("0")
                }
            } else if ((kassa.sumNal) <= inCashSumm) {
                //хватает наличку взять со смены
                order.pay = 1
                order.changed = true
                order.saveToBase(ctx)
                paybackOrder()
            }
        } else {
            //создаем чек возврата
            order.changed = true
            order.saveToBase(ctx)
            createBackCheck()
            mAct.numerator.numBasOpen = ""
            baseOpen = true
            reloadView()
            if (mAct.kkmPresent) mAct.startFiscal()
        }
    }
}
