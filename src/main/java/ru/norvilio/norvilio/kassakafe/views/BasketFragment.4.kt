/*
 * Shows the operation dialogs for the current order on the cashier's basket screen and applies the
 * chosen action to the order and its items. Each menu method needs both orderIsOpen() and
 * baseOpen. It fills dataArray with labels, and in the item callback it changes order.state or
 * item fields, sets order.changed, usually calls saveToBase(ctx), and then calls reloadView; if
 * the check fails it calls showAlertOpenOrder instead. Cancel and finish paths also clear
 * mAct.numerator.numBasOpen and save the numerator, so the open-order pointer and the order record
 * change together. For returns, makeReturn must run before calcReturnSumm, because calcReturnSumm
 * strips the first character that makeReturn prepends.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.util.Collections
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Chut
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

/**
 * The fields declared at the bottom carry state between a menu method and its dialog callback, so
 * a callback sees their values when the item is tapped, not when the dialog was built.
 */
class BasketFragment : Fragment() {

    /**
     * Set to true by the correction entry of menuOperationClose and back to false by its finish
     * entry.
     */
    private var edit: Boolean = false // режим корректировки заказа

    // Вывод окна с повторящимися операциями
    fun menuOperationShop() {
        // baseOpen defaults to false, and while it is false every menu only shows
        // showAlertOpenOrder.
        if (orderIsOpen() && baseOpen) {
            // The position of each label is the index matched in the when below; reordering labels
            // requires renumbering the branches. "Назад" at index 4 has no branch and only reaches
            // reloadView.
            dataArray = arrayOf("Очистить заказ", "Отменить заказ", "Корректировка", "Доставка", "Назад")
            val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
            builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray) { dialog, i ->
                    when (i) {
                        0 -> {
                            // Clearing is allowed only below state 3. The new empty list is
                            // assigned to both basketList and order.products, so both refer to the
                            // same list afterwards.
                            if (order.state < 3) {
                                basketList = ArrayList()
                                order.products = basketList
                                order.changed = true
                                order.saveToBase(ctx)
                            }
                        }
                        1 -> {
                            // Cancel sets state 9 with no state check. It then empties numBasOpen
                            // so the numerator no longer points at this order before
                            // checkOpenOrders runs.
                            order.state = 9
                            order.changed = true
                            order.saveToBase(ctx)
                            mAct.numerator.numBasOpen = ""
                            mAct.numerator.saveToBase(ctx)
                            checkOpenOrders()
                        }
                        2 -> {
                            // Correction here requires state below 4 (the internet menus use below
                            // 5) and moves the order back to state 2.
                            if (order.state < 4) {
                                order.state = 2
                                order.changed = true
                                order.saveToBase(ctx)
                            }
                        }
                        3 -> {
                            if (mAct.cafe.useDelivery) showAlertSetDelivery()
                        }
                    }
                    // Runs after every choice, including "Назад" and delivery when useDelivery is
                    // false.
                    reloadView()
                }

            // The dialog cannot be dismissed by back or an outside touch, so the user must pick an
            // entry, even if it is only "Назад".
            builder.setCancelable(false)
            builder.create()
            builder.show()
        } else showAlertOpenOrder()

    }

    // Вывод окна с интернет операциями
    fun menuOperationInet() {
        if (orderIsOpen() && baseOpen) {
            dataArray = arrayOf("Отменить заказ", "Корректировка", "Сменить стол", "Количество гостей", "Доставка", "Назад")
            val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
            builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray) { dialog, i ->
                    when (i) {
                        0 -> {
                            order.state = 9
                            order.changed = true
                            order.saveToBase(ctx)
                            mAct.numerator.numBasOpen = ""
                            mAct.numerator.saveToBase(ctx)
                            // The order is saved as state 9 before it is passed on, so the cooks,
                            // the kitchen monitor and the order monitor receive the cancelled
                            // state, each only when its mAct flag is on.
                            if (mAct.setPovar) mAct.addToCook(order)        // передаём заказ поварам
                            if (mAct.setMonitorCook) mAct.addToCookMonitor(order)          // передаём на монитор поваров
                            if (mAct.setMonitorOrder) mAct.addToOrderMonitor(order)       // передаём на монитор заказов
                            // Both ids are compared as strings. The waiter is notified only when
                            // the waiter mode is on and the order belongs to someone other than
                            // the current cashier.
                            if (mAct.cafe.useWaiter && order.waiter.toString() != mAct.numerator.kassirId.toString()) {
                                mAct.addOrderToWaiter(order)
                            }
                            // createChut copies order.state at call time, so the chat message
                            // records state 9.
                            createChut("заказ отменен продавцом")
                            checkOpenOrders()
                            reloadView()
                        }
                        1 -> {
                            if (order.state < 5) {
                                order.state = 2
                                order.changed = true
                                order.saveToBase(ctx)
                                reloadView()
                            }
                        }
                        2 -> {
                            // Changing the table is handed to the host through the "open table"
                            // string; nothing is saved here.
                            onButtonPressed("open table")
                        }
                        3 -> {
                            changeGosti()
                        }
                        4 -> {
                            if (mAct.cafe.useDelivery) showAlertSetDelivery()
                        }
                    }
                    reloadView()
                }

            builder.setCancelable(false)
            builder.create()
            builder.show()
        } else showAlertOpenOrder()
    }

    // Вывод окна с интернет и доставка операциями
    fun menuOperationInetShop() {
        if (orderIsOpen() && baseOpen) {
            dataArray = arrayOf("Отменить заказ", "Корректировка", "Доставка", "Назад")
            val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
            builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray) { dialog, i ->
                    when (i) {
                        0 -> {
                            // Same cancel as the internet menu, but without passing the order to
                            // cooks, monitors or a waiter.
                            order.state = 9
                            order.changed = true
                            order.saveToBase(ctx)
                            mAct.numerator.numBasOpen = ""
                            mAct.numerator.saveToBase(ctx)
                            createChut("заказ отменен продавцом")
                            checkOpenOrders()
                            reloadView()
                        }
                        1 -> {
                            if (order.state < 5) {
                                order.state = 2
                                order.changed = true
                                order.saveToBase(ctx)
                                reloadView()
                            }
                        }
                        2 -> {
                            if (mAct.cafe.useDelivery) showAlertSetDelivery()
                        }
                    }
                    reloadView()
                }

            builder.setCancelable(false)
            builder.create()
            builder.show()
        } else showAlertOpenOrder()
    }

    // Вывод окна с операциями с позициями в заказе
    fun menuOperationBasket() {
        if (orderIsOpen() && baseOpen) {
            // The size is numGuest + 5. Indexes 0..numGuest-1 are existing guests, numGuest is a
            // new guest, and four fixed entries follow. With numGuest = 2: "Гость 1", "Гость 2",
            // "Гость3", then the four fixed entries at 3..6.
            dataArray = Array<String>(numGuest + 5) { "" }
            var i = 0
            while (i < numGuest) {
                dataArray[i] = "Гость ${i+1}"
                i++
            }
            dataArray[numGuest] = "Гость${numGuest+1}"
            dataArray[numGuest+1] = "Отменить разделение"
            dataArray[numGuest+2] = "Блюдо выдано"
            dataArray[numGuest+3] = "Отменить выдачи"
            dataArray[numGuest+4] = "Назад"

            val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
            builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray) { dialog, i ->
                    when (i) {
                        // For a new guest, numGuest is incremented before it is assigned. With
                        // numGuest = 2, picking index 2 makes numGuest 3 and moves the selected
                        // items to guest 3.
                        numGuest -> {
                            numGuest++
                            for (index in selectBasket){
                                basketList[index].blindex= numGuest
                            }
                            // Sorting uses Basket's own compareTo. None of the guest branches
                            // calls saveToBase; they only set order.changed.
                            Collections.sort(basketList)
                            order.products = basketList
                            order.gosti = numGuest
                            order.changed = true
                        }
                        in 0..numGuest-1 -> {
                            for (index in selectBasket){
                                basketList[index].blindex= i+1
                            }
                            Collections.sort(basketList)
                            order.products = basketList
                            order.gosti = numGuest
                            order.changed = true
                        }
                        // Undoing the split puts every item, not only the selected ones, back to
                        // guest 1 and resets both the order's guest count and numGuest to 1.
                        numGuest+1 ->{
                            for (basket in basketList) {basket.blindex = 1}
                            order.products = basketList
                            order.gosti = 1
                            order.changed = true
                            numGuest = 1
                        }
                        numGuest+2 -> {
                            for (index in selectBasket){
                                basketList[index].status = 4
                            }
                            order.products = basketList
                            // checkOrderStatus runs after products is reassigned, so it sees the
                            // new item status 4.
                            order.checkOrderStatus()
                            order.changed = true
                        }
                        numGuest+3 -> {
                            // Resetting to status 0 does not call checkOrderStatus, unlike the
                            // branch above.
                            for (index in selectBasket){
                                basketList[index].status = 0
                            }
                            order.products = basketList
                            order.changed = true
                        }

                    }
                    reloadView()
                }

            builder.setCancelable(false)
            builder.create()
            builder.show()
        } else showAlertOpenOrder()
    }

    // Вывод окна с операциями пока заказ не завершен
    fun menuOperationClose() {
        if (orderIsOpen() && baseOpen) {
            dataArray = arrayOf("Корректировка", "Завершить", "Назад")

            val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
            builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray) { dialog, i ->
                    when (i) {
                        0 -> {
                            // Correction reopens the order at state 2, zeroes deliver and
                            // deliverer, and sets edit so the screen knows a correction is in
                            // progress.
                            order.state = 2
                            order.deliver = 0
                            order.deliverer = 0
                            order.changed = true
                            order.saveToBase(ctx)
                            edit = true
                            reloadView()
                        }
                        1 -> {
                            // Finishing is skipped for a return (state 7). Otherwise the order is
                            // set to state 6 and numBasOpen is cleared.
                            if (order.state != 7){
                                order.state = 6
                                order.changed = true
                                order.saveToBase(ctx)
                                edit = false
                                mAct.numerator.numBasOpen = ""
                                mAct.numerator.saveToBase(ctx)
                                reloadView()
                            }

                        }
                        // This menu calls reloadView only inside its branches, so "Назад" needs
                        // its own call.
                        2 -> {
                            reloadView()
                        }
                    }
                }

            builder.setCancelable(false)
            builder.create()
            builder.show()
        } else showAlertOpenOrder()
    }

    // Вывод окна с операциями возврата
    fun menuOperationBack(){
        if (orderIsOpen() && baseOpen) {
            dataArray = arrayOf( "Отменить", "Назад")

            val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
            builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray) { dialog, i ->
                    when (i) {
                        0 -> {
                            // The only action is cancellation to state 9; index 1 ("Назад") only
                            // reaches the reloadView after the when.
                            order.state = 9
                            order.changed = true
                            order.saveToBase(ctx)
                            mAct.numerator.numBasOpen = ""
                            mAct.numerator.saveToBase(ctx)
                            checkOpenOrders()
                            reloadView()
                        }
                    }
                    reloadView()
                }

            builder.setCancelable(false)
            builder.create()
            builder.show()
        } else showAlertOpenOrder()
    }

    // изменение количества товара, при 0 позиция удаляется
    fun changeAmount(amount: String) {
        // "0" or an empty string means delete. Other text goes to toInt, which throws
        // NumberFormatException on non-numeric input; "00" counts as a new amount, not a deletion.
        if (amount != "0" && amount.isNotEmpty()) {
            // An empty gtin marks an unmarked item. For marked items the amount cannot be edited
            // here and only the toast is shown.
            if (basket.gtin == "") {    // немаркированный товар
                if (order.state == 7) {    // возврат
                    // In a return the amount can only stay the same or go down. With basket.amount
                    // = 3, input "2" is applied and "5" is ignored.
                    if (basket.amount >= amount.toInt()) {
                        basket.amount = amount.toInt()
                        basket.setBasketSumma()
                    }
                } else {
                    basket.amount = amount.toInt()
                    basket.setBasketSumma()
                }
            } else {

                Toast.makeText(ctx, "Маркированный товар", Toast.LENGTH_SHORT).show()
            }
        } else {
            // A marked item (gtin neither empty nor "1") outside a return is not removed here. Its
            // position is stored in delProduct, removingMark is set, and the mark scan dialog is
            // opened, which leaves the removal to that flow.
            if (basket.gtin.isNotEmpty() && order.state != 7 && basket.gtin != "1") {
                this.setProduct(basket)
                delProduct = numBasket
                mAct.removingMark = true
                noWaitMark = false
                showAlertScanMark()
            } else { basketList.removeAt(numBasket) }
        }

        // Runs on every path, including the marked-item toast and a return amount that was
        // refused, so the order is always saved.
        order.products = basketList
        order.changed = true
        order.saveToBase(ctx)
        reloadView()
    }

    // Рассчет суммы к возврату
    fun calcReturnSumm() {
        // Drops the first character, the "в" that makeReturn prepends, to find the source order:
        // "в123" gives "123".
        val orderNum = order.order.substring(1)
        backOrder = Order().getFromBase(orderNum, ctx)
        // The payment split is read from the Kassa record of the source check, and each part is
        // copied into the return fields.
        val kassa = Kassa().getFromBaseByCheck(backOrder.order, 1, ctx)
        payNal = kassa.sumNal
        payBeznal = kassa.sumBeznal
        payKredit = kassa.sumKredit
        // For a card part, "СБП" in the record's comment sets mAct.SBP. Only otherwise, and only
        // when set2can is on, is the transaction id kept.
        if (payBeznal > 0){
            if(kassa.comment.contains("СБП")) mAct.SBP = true
            else if (mAct.set2can) transactionID = kassa.transactionID
        }
        klientPhone = klient.phone


    }

    // Сделать из чека возврат
    fun makeReturn(){
        // The source order is reloaded from the base by number rather than copied from the current
        // order object.
        backOrder = Order().getFromBase(order.order, ctx)
        // The "в" prefix separates the return number from the source number; calcReturnSumm
        // depends on it being exactly one character.
        backOrder.order = "в" + backOrder.order
        backOrder.smena = mAct.numerator.smena
        // Creation, end and dead times are all set to the current time, and pay is reset to 0.
        backOrder.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
        backOrder.dend = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
        backOrder.dead = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
        backOrder.state = 7
        backOrder.pay = 0
        backOrder.waiter = mAct.numerator.kassirId
        var products = backOrder.products
        // Every item is relinked to the prefixed order number so that it is saved under the
        // return.
        for (basket in products) {
            basket.ordid = backOrder.order
        }
        backOrder.products = products
        backOrder.changed = true
        backOrder.saveToBase(ctx)
        // The return becomes the open order in the numerator and replaces the current order before
        // the view reloads.
        mAct.numerator.numBasOpen = backOrder.order
        mAct.numerator.saveToBase(ctx)
        order = backOrder
        reloadView()
    }

    // создает сообщение чата по заказу
    fun createChut(message: String) {
        // The message takes a snapshot of the order's number, inet index, state and pay at call
        // time, so callers change and save the order first.
        val chut = Chut()
        chut.index = order.inet
        chut.order = order.order
        chut.status = order.state
        chut.pay = order.pay
        chut.text = message
        chut.print = false
        chut.tip = 2
        chut.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
        chut.name = mAct.numerator.kassirFirstname
        chut.saveToBase(ctx)
    }

    // Изменить количество гостей
    fun changeGosti(){
        // Unlike the menus, this checks only orderIsOpen(), not baseOpen.
        if (orderIsOpen()) {
            dataArray = arrayOf(
                " 1 - * ",
                " 2 - * * ",
                " 3 - * * * ",
                " 4 - * * * * ",
                " 5 - * * * * * ",
                " 6 - * * * * * * ",
                " 7 - * * * * * * * ",
                " 8 - * * * * * * * * ",
                " 9 - * * * * * * * * * ",
                "10 - * * * * * * * * * * "
            )
            val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
            builder.setTitle("Количество гостей")
                .setIcon(R.drawable.users).setItems(dataArray) { dialog, i ->
                    order.gosti = i + 1
                    order.changed = true
                    order.saveToBase(ctx)
                    reloadView()
                }
            builder.setCancelable(false)
            builder.create()
            builder.show()
        } else showAlertOpenOrder()
    }


    /**
     * Shared by every menu and overwritten each time a dialog is built.
     */
    lateinit var dataArray: Array<String>
    /**
     * changeAmount reads it; an uninitialized lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var basket: Basket
    /**
     * Position of basket in basketList, used by removeAt and copied into delProduct.
     */
    private var numBasket: Int = 0
    private var baseOpen: Boolean = false
    /**
     * Starts at 0, so before any split the guest menu offers only "Гость1" as the new-guest entry
     * at index 0.
     */
    private var numGuest = 0

    // для возврата
    private var payNal = 0
    /**
     * Filled by calcReturnSumm from the source check's Kassa record.
     */
    private var payBeznal = 0
    private var payKredit = 0
    private var transactionID = ""
    private var klientPhone = ""

    // для операций с маркированным товаром
    private var noWaitMark = false
    /**
     * Holds numBasket for an item waiting for its mark to be scanned before removal.
     */
    private var delProduct = 0

}
