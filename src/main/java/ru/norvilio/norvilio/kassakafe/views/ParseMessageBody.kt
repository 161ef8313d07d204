/*
 * Handles one text message received from a socket client: it picks the first branch whose test on
 * a constant matches, updates persisted state and replies to the sender through
 * `activity.mServer.sendMessageTo` on `portSocket.portSocket`. The first four tests use
 * `contains`, the cook and ready tests use `startsWith`, and the waiter tests need an exact match,
 * so the order of the branches decides which handler a message reaches. Counters live in
 * `activity.numerator` and are saved right after each change. Most front-office branches and the
 * shift request reply `SMENA_CLOSE` when `activity.smenaOpen` is false.
 */
package ru.norvilio.norvilio.kassakafe.views

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import ru.norvilio.norvilio.kassakafe.models.BasketCook
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.Smena
import ru.norvilio.norvilio.kassakafe.models.Tabel
import ru.norvilio.norvilio.kassakafe.utils.Constants
import ru.norvilio.norvilio.kassakafe.utils.DateUtils
import ru.norvilio.norvilio.kassakafe.utils.SocketKlient

suspend fun parseMessageBody(activity: MainActivity, messageBody: String, portSocket: SocketKlient) {

    //____________________________________Фронт-Офис__________________________________________________________________

    if (messageBody.contains(Constants.GET_NUM_ORDER)) {
        if (activity.smenaOpen) {
            // The counter is raised and saved before the reply, so the number sent equals the
            // stored one; for example numBasket 41 becomes 42 and the client gets GET_NUM_ORDER
            // followed by 42.
            activity.numerator.numBasket++
            activity.numerator.saveToBase(activity.ctx)
            activity.mServer!!.sendMessageTo(portSocket.portSocket, Constants.GET_NUM_ORDER + activity.numerator.numBasket)
            activity.sendOrderListToWaiter(2000)
            // The closure runs on the Main dispatcher only when notSleep is true; `!!` throws if
            // notSleep is null.
            if (activity.notSleep!!) run { withContext(Dispatchers.Main){ MainActivityParseMessageClosure1x1(activity)(this) } }
        } else {
            activity.mServer!!.sendMessageTo(portSocket.portSocket, Constants.SMENA_CLOSE)
        }
    } else if (messageBody.contains(Constants.SEND_ORDER)) {
        if (activity.smenaOpen) {
            // Every match of the SEND_ORDER pattern is removed and the rest is parsed as an Order
            // JSON object.
            val order = Regex(Constants.SEND_ORDER).replace(messageBody, "")
            val dataorder = Gson().fromJson(order, Order::class.java)
            dataorder.saveToBase(activity.ctx)
            // The acknowledgement carries the order's `order` field so the sender can tell which
            // order was stored.
            activity.mServer!!.sendMessageTo(portSocket.portSocket, Constants.RECIVE_ORDER + dataorder.order)
        } else {
            activity.mServer!!.sendMessageTo(portSocket.portSocket, Constants.SMENA_CLOSE)
        }
    } else if (messageBody.contains(Constants.RECIVE_ORDER)) {
        // отметился что заказ получен
        var order = messageBody.replace(Constants.RECIVE_ORDER,"")
        // orderToWaiter is shared, so the removal runs while rlockWaiter is held; the key rebuilt
        // from the sender's name, SEND_ORDER and the payload must match the stored entry exactly
        // for anything to be removed.
        activity.rlockWaiter.lock()
        order = portSocket.name + Constants.SEND_ORDER + order
        activity.orderToWaiter.remove(order)
        activity.rlockWaiter.unlock()
    } else if (messageBody.contains(Constants.SEND_KASSA)) {
        if (activity.smenaOpen) {
            val order = Regex(Constants.SEND_KASSA).replace(messageBody, "")
            val kassa = Gson().fromJson(order, Kassa::class.java)
            // сохранить кассу в базу
            activity.numerator.numCheck++
            activity.numerator.saveToBase(activity.ctx)
            // The check number comes from the counter that was just raised, and it is written into
            // the kassa together with the current smena before the save, so the number returned to
            // the client is the stored one.
            kassa.num = activity.numerator.numCheck
            kassa.smena = activity.numerator.smena
            kassa.saveToBase(activity.ctx)
            // получить номер текущей смены и переписать сумму
            val sm = Smena().getFromBase(activity.numerator.smena, activity.ctx)
            // A kassa with tip 4 adds cash plus card to sumKassaBack but takes only the cash from
            // closeSumma; for example sumNal 300 and sumBeznal 200 give sumKassaBack +500 and
            // closeSumma -300.
            if (kassa.tip == 4) {
                sm.colKassaBack++
                sm.sumKassaBack += kassa.sumNal + kassa.sumBeznal
                sm.closeSumma -= kassa.sumNal;
                sm.saveToBase(activity.ctx)
            } else {
            // Each amount is counted only when it is positive, while colOrders always rises; for
            // example nal 150, beznal 0 and skidka 20 give colKassa +1, sumKassa and closeSumma
            // +150, colSkidka +1 and sumSkidka +20.
            val nal = kassa.sumNal
            val beznal = kassa.sumBeznal
            val skidka = kassa.sumSkidka
            if (nal > 0) {
                sm.colKassa++
                sm.sumKassa += nal
                sm.closeSumma += nal
            }
            if (beznal > 0) {
                sm.colBeznal++
                sm.sumBeznal += beznal
            }
            if (skidka > 0) {
                sm.colSkidka++
                sm.sumSkidka += skidka
            }
            sm.colOrders++
            sm.saveToBase(activity.ctx)
        }
            activity.mServer!!.sendMessageTo(portSocket.portSocket, Constants.GET_CHEK + kassa.num)}
            else {
            activity.mServer!!.sendMessageTo(portSocket.portSocket, Constants.SMENA_CLOSE)
        }
    } else if (messageBody.startsWith(Constants.MON_COOK)) {
        val cookMessage = messageBody.replace(Constants.MON_COOK, "")
        if (cookMessage.isEmpty()) { return }
        // The payload must hold at least two comma-separated parts with a whole number second,
        // otherwise the index or toInt throws out of this function.
        val mas = Regex(",").split(cookMessage).toTypedArray()
        val dataorder = Order().getFromBase(mas[0], activity.ctx)
        val statusOrder = mas[1].toInt()
        // When firstPay is false, outProducts runs as soon as the reported status reaches 5,
        // before the status is written.
        if (!activity.firstPay && statusOrder >= 5) activity.outProducts(dataorder)

        // Status 5 on an order with pay above 0 is raised straight to 6; otherwise the reported
        // status is stored unless the order is already at 6, which is never overwritten here.
        if ((statusOrder == 5) && dataorder.pay > 0) dataorder.setStatusOrder(6, activity.ctx) // если оплачено сразу готово
        else if (dataorder.state!=6) {
            dataorder.setStatusOrder(statusOrder, activity.ctx)
        }

        try {
            // Only the order held in numBasOpen goes on to the UI step; this return inside the try
            // ends the function.
            if (activity.numerator.numBasOpen != mas[0]) {return} // раз это не открытый то дальше его не обрабатываем
            activity.basketFragment = activity.manager.findFragmentByTag("basket") as BasketFragment?

            // дождаться открытия базы в корзине
            if (activity.basketFragment != null) {
                // Polls every 100 ms with no timeout, suspending until the basket fragment reports
                // baseOpen.
                while (!activity.basketFragment!!.baseOpen) {
                   delay(100)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            // A failure while looking up the fragment ends the handling and leaves numBasOpen set.
            return
        }
        try {
            // The open-basket marker is cleared and saved before the UI closure runs on Main.
            activity.numerator.numBasOpen = ""
            activity.numerator.saveToBase(activity.ctx)
            withContext( Dispatchers.Main ){ MainActivityParseMessageClosure1x2(activity)(this) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
//__________________________вернулась корзина баркасам________________________________
    else if (messageBody.startsWith(Constants.READY_POSITION)) {
        val cookJson = Regex(Constants.READY_POSITION).replace(messageBody, "")
        val datacook = Gson().fromJson(cookJson, BasketCook::class.java)
        // The open-basket marker is cleared only if this basket belongs to the open order; the
        // basket status below is stored in every case.
        if (activity.numerator.numBasOpen == datacook.ordid) {
            activity.numerator.numBasOpen = ""
            activity.numerator.saveToBase(activity.ctx)
            if (activity.notSleep!!) run { withContext(Dispatchers.Main){ MainActivityParseMessageClosure1x3(activity)(this) }}
        }
        datacook.setBasketStatus(activity.ctx)
        // проверить надо ли возвращать корзину ( если последняя или единственная она готова)
        if (!activity.firstPay) {
            val order = Order().getFromBase(datacook.ordid, activity.ctx)
            // When firstPay is false, the order's status is rechecked and products are sent out
            // once its state is 5 or more.
            order.checkOrderStatus()
            if (order.state >= 5) activity.outProducts(order)
        }
    }
//_______________________________Waiter_________________________________________________________
    else if (messageBody == Constants.GET_SMENA) {
        if (activity.smenaOpen) {
            // дать номер смены и флаг открытости
            // добавить в табель официанта с сохранением в базе

            var addTabel = true
            // The sender's name must parse as an integer, otherwise valueOf throws
            // NumberFormatException.
            val idpers = Integer.valueOf(portSocket.name)
            val berlog = Tabel.getFromBaseList(activity.numerator.smena, activity.ctx)
            // A row with cdate "0" is an open shift record, so no second open row is added for a
            // waiter who already has one in this smena.
            for (tabel in berlog) {
                if (idpers != null && tabel.idpers == idpers && tabel.cdate == "0") addTabel = false
            }
            if (berlog.size == 0 || addTabel) {
                val tabel = Tabel()
                tabel.idpers = idpers
                tabel.smena = activity.numerator.smena
                tabel.odate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                tabel.cdate = "0"
                tabel.saveToBase(activity.ctx)
                activity.makeWaiterList()
            }
            // The reply carries the current smena number whether or not a row was added.
            activity.mServer!!.sendMessageTo(portSocket.portSocket, Constants.GET_SMENA + activity.numerator.smena)
        } else {
            activity.mServer!!.sendMessageTo(portSocket.portSocket, Constants.SMENA_CLOSE)
        }
    }
    else if (messageBody == Constants.TABEL_CLOSE) {
        val idpers = Integer.valueOf(portSocket.name)
        val berlog = Tabel.getFromBaseList(activity.numerator.smena, activity.ctx)
        // записать время закрытия табеля
        for (tabel in berlog) {
            // Every open row of this waiter in the current smena gets a closing time, and the
            // waiter list is rebuilt after each one.
            if (idpers != null && tabel.idpers == idpers && tabel.cdate == "0") {
                tabel.cdate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                tabel.saveToBase(activity.ctx)
                activity.makeWaiterList()
            }
        }
        // The sender gets TABEL_CLOSE back even if no open row was found, and this branch does not
        // check smenaOpen.
        activity.mServer!!.sendMessageTo(portSocket.portSocket, Constants.TABEL_CLOSE)
    }
}
