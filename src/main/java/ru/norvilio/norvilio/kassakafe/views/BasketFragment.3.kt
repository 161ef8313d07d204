/*
 * Runs the till basket screen for the currently open order. setButtons reads the order's numeric
 * state (0 to 7, and 9 once cancelled) and its pay code, then decides which buttons are visible
 * and what each one says. It also attaches the click handlers, which advance the order with
 * setStatusOrder, notify monitors or the server, and end with reloadView so the buttons are worked
 * out again. pressButtonPay and menuOperation handle paying and the operations dialog, and
 * sendToMonitors passes the order to every monitor, cook, waiter and printer the activity enables.
 * Every handler reads the private flags below, so they must be set before the buttons are used.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Skidka
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

class BasketFragment : Fragment() {

    /**
     * Passed to DateUtils.getDatePlus as the offset from now when a cooking order gets its
     * deadline (order.dead).
     */
    private var timeCook = 0
    /**
     * Gates the client, discount and comment buttons, and makes the operations button open menus
     * instead of asking for the admin password; it is cleared when payment is handed off.
     */
    private var edit = false
    /**
     * When true and order.pay is 1, the pay button reads "без ККМ" and pressButtonPay in states 6
     * or 7 goes to showAlertCanselKKM instead of paying.
     */
    private var kkmPresent = false
    /**
     * When true, paying skips the "payment" screen and records the payment at once through
     * makePayment, even if sumCheck is nonzero.
     */
    private var isKredit = false
    /**
     * Read only when a cooking order is started; if true, the order is also passed to
     * sendToMonitors.
     */
    private var isCafe = false
    /**
     * A value of zero or more opens the basket line menu from the operations button; a negative
     * value opens the order level menus.
     */
    private var numIndexSelect = 0
    /**
     * A total of 0 means there is nothing to collect, so paying goes straight to makePayment
     * instead of the "payment" screen.
     */
    private var sumCheck = 0L

    /**
     * Together with orderIsOpen, this gates most buttons; pressButtonPay sets it to false when it
     * hands off to the payment screen, so later presses do nothing.
     */
    private var baseOpen = false


    private fun setButtons() {
        if (orderIsOpen() && baseOpen){
            // A paid order first has all editing buttons hidden, and then only the operations or
            // return buttons are shown again.
            if (order.pay>0) {
                btKlient.visibility = View.GONE
                btKomment.visibility = View.GONE
                btSkidka.visibility = View.GONE
                btOperation.visibility = View.GONE
                btPay.visibility = View.GONE
                btReturn.visibility = View.GONE
                if (order.state == 7){
                    btOperation.visibility = View.VISIBLE
                    if (order.pay == 1){ btReturn.visibility = View.VISIBLE }
                } else {
                    // Paid orders not in state 7 show the return button only while the open orders
                    // list is in "back" mode.
                    if (mAct.openOrdersTip == "back"){
                        btReturn.visibility = View.VISIBLE
                    }
                }
            }
            else {
                btOperation.visibility = View.VISIBLE
                if (order.state == 7) {
                    btReturn.visibility = View.VISIBLE
                    btPay.visibility = View.GONE
                    btKlient.visibility = View.GONE
                    btKomment.visibility = View.GONE
                    btSkidka.visibility = View.GONE
                } else {
                    btReturn.visibility = View.GONE
                    // A cooking order can be paid only after state 1, while other orders need
                    // state above 0 and a non-empty basket; for example, state 1 with needCook
                    // hides pay, but the same state without needCook and with 2 items shows it.
                    if (order.needCook) {
                        if (order.state > 1) {
                            btPay.visibility = View.VISIBLE
                        } else btPay.visibility = View.GONE
                    } else {
                        if ((order.state > 0) && (basketList.size > 0)) {
                            btPay.visibility = View.VISIBLE
                        } else btPay.visibility = View.GONE
                    }

                    btKlient.visibility = View.VISIBLE
                    btKomment.visibility = View.VISIBLE
                    // A discount can be chosen only after a client is attached (klient other than
                    // 0).
                    if (order.klient == 0) btSkidka.visibility = View.GONE
                    else btSkidka.visibility = View.VISIBLE
                }
            }
            // This runs after the branch above and overrides it: below state 6, operations is
            // always shown and the bill button appears only at state 5 when firstPay is off; from
            // state 6 on, the cook button is hidden and pay is shown again for pay code 1.
            if (order.state < 6) {
                btOperation.visibility = View.VISIBLE
                if ((!mAct.firstPay) && (order.state == 5))
                    btPrecheck.visibility = View.VISIBLE
                else btPrecheck.visibility = View.GONE
            }else{
                if (order.state == 7)
                    btPrecheck.visibility = View.GONE
                else btPrecheck.visibility = View.VISIBLE
                if (order.pay == 1) btPay.visibility = View.VISIBLE
                btCook.visibility = View.GONE
            }
            // cook
            if (order.state == 0){
                // The cook button's label names the next step in the state chain (0 accept, 1 cook
                // or collect, 2 correction, 3 ready, 4 hand out, ship or courier), and the btCook
                // handler below carries it out.
                btCook.visibility = View.VISIBLE
                btCook.text = "принять"
            } else if (order.state == 1){
                if (order.needCook) {
                    btCook.text = "приготовить"
                    btCook.visibility = View.VISIBLE
                } else if (order.inet == 1) {
                    btCook.text = "собрать"
                    btCook.visibility = View.VISIBLE
                }else btCook.visibility = View.GONE
            } else if (order.state == 2){
                btCook.text = "коррекция"
                btCook.visibility = View.VISIBLE
            } else if (order.state == 3){
                btCook.visibility = View.VISIBLE
                btCook.text = "готово"
            } else if (order.state == 4){
                btCook.visibility = View.VISIBLE
                // A delivery order with no deliverer set (0) reads "курьер", and the handler opens
                // the delivery screen instead of changing the state.
                if (order.deliver == 1){
                    if (order.deliverer != 0) btCook.text = "отгрузить"
                    else btCook.text = "курьер"
                } else btCook.text = "выдать"
            } else btCook.visibility = View.GONE
            // pay
            if (order.pay == 1){
                if (kkmPresent) btPay.text = "без ККМ"
                else btPay.text = "оплатить"
            } else btPay.text = "оплатить"

            // An unpaid order prints a bill ("счет"); any paid order reprints ("печать").
            if (order.pay == 0) btPrecheck.text = "счет"
            else btPrecheck.text = "печать"

            // return
            if (order.state == 7){
                // The return label for a closed order (state 7) depends on pay: 0 for payout, 1
                // for no till, anything else for completed.
                if (order.pay == 0) btReturn.text = "выплата"
                else if (order.pay == 1) btReturn.text = "без ККМ"
                else btReturn.text = "завершен"
            }

        }else{
            // With no open order, or with baseOpen false, every action button is hidden.
            btKlient.visibility = View.GONE
            btKomment.visibility = View.GONE
            btSkidka.visibility = View.GONE
            btOperation.visibility = View.GONE
            btPay.visibility = View.GONE
            btReturn.visibility = View.GONE
            btCook.visibility = View.GONE
            btPrecheck.visibility = View.GONE
        }
        btCook.setOnClickListener {
            // The condition is checked again because the click comes later than the moment
            // visibility was decided.
            if (orderIsOpen() && baseOpen) {
                // Below state 3, a cooking order gets a deadline of now plus timeCook and moves to
                // 3; an internet order to be collected also moves to 3; every other order goes
                // straight to 4.
                if (order.state < 3) {
                    order.changed = true
                    if (order.needCook) {
                        order.dead = DateUtils.getDatePlus(
                            "yyyy-MM-dd HH:mm:ss",
                            timeCook
                        )
                        order.setStatusOrder(3, ctx)
                        if (isCafe) sendToMonitors()
                    } else {
                        if (order.inet == 1) order.setStatusOrder(3, ctx)
                        else order.setStatusOrder(4, ctx)
                    }
                } else if (order.state == 3) {
                    order.setStatusOrder(4, ctx)
                    if (mAct.setMonitorOrder) mAct.addToOrderMonitor(order)
                    if (mAct.setMonitorCook) mAct.addToCookMonitor(order)
                } else if (order.state == 4) {
                    // At state 4 with delivery but no deliverer, only the delivery screen opens;
                    // with a deliverer, the order moves to 5 and prints a delivery slip.
                    if (order.deliver == 1) {
                        if (order.deliverer == 0) onButtonPressed("open delivery")
                        else {
                            if (!mAct.firstPay) mAct.outProducts(order)
                            order.setStatusOrder(5, ctx)
                            printPrechek("доставка")
                            // A nonzero unpaid sum leaves the order to be paid later and stops
                            // editing, while a zero sum or a credit sale is settled at once under
                            // the order's discount name and client.
                            if ((sumCheck != 0L) && !isKredit) {
                                edit = false
                                mAct.numerator.numBasOpen = ""
                            } else {
                                val skidka = Skidka().getFromBase(order.skidka, ctx)
                                onButtonPressed("goHome")
                                makePayment(
                                    1,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    skidka.name,
                                    klient.kid
                                )
                            }
                        }
                    } else {
                        if (!mAct.firstPay) mAct.outProducts(order)
                        order.setStatusOrder(5, ctx)
                        // For a paid order, a pickup order goes on to 6 while a delivery order
                        // stays at 5; in both cases the open basket number is cleared and saved.
                        if (order.pay > 0) {
                            if (order.deliver == 0) order.setStatusOrder(6, ctx)
                            mAct.numerator.numBasOpen = ""
                            mAct.numerator.saveToBase(ctx)
                        }
                        if (mAct.setMonitorOrder) mAct.addToOrderMonitor(order)
                        if (mAct.setMonitorCook) mAct.addToCookMonitor(order)
                    }
                }
                // The chat message follows the state after the transition, so moving from 3 to 4
                // sends "заказ собран и готов к выдаче"; state 0 or 6 and above sends nothing.
                if (order.inet == 1) {
                    when (order.state){
                        1 -> createChut("заказ принят")
                        2 -> createChut("корректировка заказа")
                        3 -> createChut("сборка/приготовление заказа")
                        4 -> createChut("заказ собран и готов к выдаче")
                        5 -> createChut("заказ передан в доставку")
                    }
                    if (mAct.cafe.stat) onButtonPressed("send to server")
                }
                // The state has changed, so the view is reloaded and the buttons are recalculated.
                reloadView()
            }
        }
        btKlient.setOnClickListener {
            if (edit && baseOpen){
                if (orderIsOpen()) onButtonPressed("klient")
                else {
                    // With no open order, newCheck creates one first so that the client can be
                    // attached to it.
                    newCheck()
                    onButtonPressed("klient")
                }
            }
        }

        btPay.setOnClickListener { pressButtonPay() }
        btSkidka.setOnClickListener {
            if (edit && baseOpen) {
                onButtonPressed("katalog")
                val listSkidki = Skidka.getFromBaseList(ctx)
                dataArray = Array(listSkidki.size) { "" }
                var i = 0
                for (ii in listSkidki.indices) {
                    val skidka = listSkidki[ii]
                    dataArray[i] = skidka.name
                    i++
                }
                val builder = AlertDialog.Builder(mAct)
                builder.setTitle("Выбор скидки")
                    .setIcon(R.drawable.percent)
                    .setItems(dataArray){ _: DialogInterface, ii: Int ->
                        run {
                            order.skidka = listSkidki[ii].id
                            reloadView()
                        }
                    }
                // The dialog cannot be dismissed without choosing, so a discount is always chosen
                // once it opens.
                builder.setCancelable(false)
                builder.create()
                builder.show()
            }
        }
        btKomment.setOnClickListener {
            if (edit && baseOpen){
                if (orderIsOpen()) onButtonPressed("open chut")
                else showAlertOpenOrder()
            }
        }
        btOperation.setOnClickListener {
            if (orderIsOpen()){
                // Outside edit mode, a paid order or an unpaid order below state 6 asks for the
                // admin password, and an unpaid closed order (state 7) opens the back menu.
                if (edit) {
                    onButtonPressed("katalog")
                    if (numIndexSelect >= 0) menuOperationBasket()
                    else {
                        if (order.inet == 0) {
                            // The cafe type "9" switches to the shop variants of both the offline
                            // and the internet order menus.
                            if (mAct.cafe.ctype == "9") menuOperationShop()
                            else menuOperation()
                        }
                        else {
                            if (mAct.cafe.ctype == "9") menuOperationInetShop()
                            else menuOperationInet()
                        }
                    }
                } else {
                    if (order.pay>0){
                        showInputAdminPassword()
                    }else {
                        if (order.state == 7){
                            menuOperationBack()
                        }
                        else if (order.state<6) {
                            showInputAdminPassword()
                        }
                    }
                }
            }
        }
        btPrecheck.setOnClickListener {
            if (orderIsOpen() && baseOpen) {
                // Below state 6 a draft bill is printed; from 6 on the paid check is printed.
                if (order.state < 6) printPrechek("предварительный счет")
                else createPayCheck()
            }
        }
        btReturn.setOnClickListener {
            if ((orderIsOpen())) {
                // A paid order in state 6 starts a return; in state 7, an unpaid order shows the
                // payout alert, and otherwise the till record is loaded with code 4 before the
                // payback or the return check.
                if ((order.pay > 0) && (order.state == 6)) {
                    makeReturn()
                } else if (order.state == 7) {
                    if (order.pay == 0) {
                        showBackAlert()
                    } else {
                        kassa.getFromBaseByCheck(order.order, 4, ctx)
                        if (order.pay == 1) paybackOrder()
                        else createBackCheck()
                    }
                }
            }
        }
    }

    /**
     * Starts payment for the open order: it routes to the KKM cancel alert, the payment screen, or
     * an immediate makePayment, and it always ends with reloadView.
     */
    fun pressButtonPay(){
        if (orderIsOpen() && baseOpen) {
            if(basketList.size > 0) {
                if ((order.state == 6) || (order.state == 7)) {
                    // A closed order with pay code 1 and a till present loads the till record with
                    // code 1 and asks whether to cancel it, instead of paying again.
                    if ((order.pay == 1) && (kkmPresent)) {
                        kassa.getFromBaseByCheck(order.order, 1, ctx)
                        mAct.showAlertCanselKKM(kassa)
                    } else {
                        if ((sumCheck != 0L) && !isKredit) {
                            edit = false
                            baseOpen = false
                            onButtonPressed("payment")
                        } else {
                            val skidka = Skidka().getFromBase(order.skidka, ctx)
                            onButtonPressed("goHome")
                            // Only orders below state 3 are moved to 5 before a direct payment;
                            // orders already further along keep their state.
                            if (order.state < 3) {
                                order.changed = true
                                order.setStatusOrder(5, ctx)
                            }
                            makePayment(
                                1, 0, 0, 0, 0, 0, 0, skidka.name, klient.kid
                            )
                        }
                    }
                } else {
                    if ((sumCheck != 0L) && !isKredit) {
                        edit = false
                        baseOpen = false
                        onButtonPressed("payment")
                    } else {
                        val skidka = Skidka().getFromBase(order.skidka, ctx)
                        onButtonPressed("goHome")
                        if (order.state < 3) {
                            order.changed = true
                            order.setStatusOrder(5, ctx)
                        }
                        makePayment(
                            1, 0, 0, 0, 0, 0, 0, skidka.name, klient.kid
                        )
                    }
                }
            }
            reloadView()
        }
    }

    /**
     * The item's index in dataArray chooses the case below; "Назад" (index 7) has no case and only
     * reloads the view.
     */
    fun menuOperation(){
        if (orderIsOpen() && baseOpen) {
            dataArray = arrayOf("Очистить заказ", "Отменить заказ", "Корректировка",
                "Сменить стол", "Количество гостей", "Доставка",
                "Отправить на кухню", "Назад")
            val builder = AlertDialog.Builder(mAct)
            builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray){ _: DialogInterface, i: Int ->
                    run {
                        when (i) {
                            0 -> {
                                // The basket can be cleared only before state 3, and not while
                                // checkMarking reports marked items; in that case the delete mark
                                // alert is shown.
                                if (order.state < 3){
                                    if (!checkMarking()){
                                        basketList = ArrayList()
                                        order.products = basketList
                                        order.changed = true
                                        order.saveToBase(ctx)
                                    } else {
                                        showAlertDeleteMark()
                                    }
                                }
                            }
                            // Cancelling sets state 9, clears the open basket number, and tells
                            // the cook, monitors and waiter about the cancelled order before
                            // refreshing the open orders.
                            1 -> {
                                if (!checkMarking()){
                                    order.state = 9
                                    order.changed = true
                                    order.saveToBase(ctx)
                                    mAct.numerator.numBasOpen = ""
                                    mAct.numerator.saveToBase(ctx)
                                    if (mAct.setPovar) mAct.addToCook(order)
                                    if (mAct.setMonitorCook) mAct.addToCookMonitor(order)
                                    if (mAct.setMonitorOrder) {
                                        mAct.addToOrderMonitor(order)
                                    }
                                    // The waiter and cashier ids are compared as strings, and the
                                    // waiter is notified only when someone other than the current
                                    // cashier owns the order.
                                    if (mAct.cafe.useWaiter && (order.waiter.toString() != mAct.numerator.kassirId.toString()))
                                        mAct.addOrderToWaiter(order)
                                    checkOpenOrders()
                                } else {
                                    showAlertDeleteMark()
                                }
                            }
                            2 -> {
                                // A correction can be started only before state 4, and it always
                                // sets state 2.
                                if (order.state < 4) {
                                    order.state = 2
                                    order.changed = true
                                    order.saveToBase(ctx)
                                }
                            }
                            3 -> onButtonPressed("open table")
                            4 -> changeGosti()
                            5 -> {
                                if (mAct.cafe.useDelivery) showAlertSetDelivery()
                            }
                            6 -> sendToMonitors()
                        }
                        reloadView()
                    }
                }
                builder.setCancelable(false)
                builder.create()
                builder.show()
        }else{
            showAlertOpenOrder()
        }
    }
    /**
     * Passes the order to each target the activity enables: the cook monitor, order monitor, cook
     * and waiter, then prints the basket if a printer is present and a collection sheet if
     * cafe.schet is set.
     */
    private fun sendToMonitors()
    {
        if (mAct.setMonitorCook) mAct.addToCookMonitor(order)
        if (mAct.setMonitorOrder) mAct.addToOrderMonitor(order)
        if (mAct.setPovar) mAct.addToCook(order)
        if (mAct.cafe.useWaiter && (order.waiter.toString() != mAct.numerator.kassirId.toString()))
            mAct.addOrderToWaiter(order)
        if (mAct.printerPresent) printBasket()
        if (mAct.cafe.schet) printPrechek("сборный лист")
    }
}
