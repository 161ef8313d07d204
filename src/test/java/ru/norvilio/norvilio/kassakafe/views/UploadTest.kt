package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.google.android.material.navigation.NavigationView
import ru.norvilio.norvilio.kassakafe.AppRun
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Cafe
import ru.norvilio.norvilio.kassakafe.models.CodeSend
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.SendOrders
import ru.norvilio.norvilio.kassakafe.models.Timesend
import ru.norvilio.norvilio.kassakafe.utils.Controller

/** The toolbar's send button uploads the shift's sales to the backend (its stand-in). */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = AppRun.stop()

    @Test
    fun aSoldOrderIsUploadedAndBookedOutOfTheServersStock() {
        val activity = OpenTill.start("1") // the demo cafe, whose token is "1"
        // an order of two coffees paid in cash in shift 1
        val order = Order()
        order.order = "1k1-1"; order.smena = 1; order.state = 5; order.dend = "2026-01-05 09:10:00"
        val line = Basket()
        line.pid = 101; line.optionId = 1001; line.amount = 2; line.ordid = "1k1-1"
        order.products.add(line)
        order.saveToBase(app)
        Kassa(0, 1, "2026-01-05 09:10:00", 1, "1k1-1", 30000, 0, 0, 0, 0, "", 1, "", "", "", 0).saveToBase(app)

        shadowOf(activity).clickMenuItem(R.id.action_server)
        OpenTill.await { ShadowToast.getTextOfLatestToast() == "Заказы отправлены на сервер" }
        assertEquals("2026-01-05 09:10:00", Timesend().getFromBase(app).timestamp)
        val stock = runBlocking { Controller.api.getProd(SendOrders.getByDate("0", app)) }.body()!!
        assertEquals(2, stock.first { it.idprod == 101 }.outCol)
    }

    @Test
    fun anOrderPaidInCashAndByCardIsResentOnceWhenTheShiftCloses() {
        val activity = OpenTill.start("1", seed = Runnable {
            val cafe = Cafe().getFromBase(app)
            cafe.stat = true // uploads to the server turned on
            cafe.saveToBase(app)
            // two coffees paid 100.00 in cash and 200.00 by card; the till thinks it sent them, the server lacks them
            val order = Order()
            order.order = "1k1-1"; order.smena = 1; order.state = 6; order.dend = "2026-01-05 09:10:00"
            val line = Basket()
            line.pid = 101; line.optionId = 1001; line.amount = 2; line.ordid = "1k1-1"
            order.products.add(line)
            order.saveToBase(app)
            Kassa(0, 1, "2026-01-05 09:10:00", 1, "1k1-1", 10000, 0, 0, 0, 0, "", 1, "", "", "", 0).saveToBase(app)
            Kassa(1, 1, "2026-01-05 09:10:00", 1, "1k1-1", 0, 0, 20000, 0, 0, "", 1, "", "", "", 0).saveToBase(app)
            val sent = Timesend(); sent.timestamp = "2026-01-05 09:10:00"; sent.saveToBase(app)
        })

        // the shift screen's "Закрыть смену": the till asks which receipts the server lacks and resends them
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_smena, 0)
        AppRun.settle(0.5)
        activity.findViewById<android.view.View>(R.id.btSmenaOpen).performClick()
        OpenTill.await { ShadowToast.getTextOfLatestToast() == "Отправка данных на сервер выполнена" }
        val ask = SendOrders(); ask.code = CodeSend.getTokenCafe(app) // uploads nothing more
        val stock = runBlocking { Controller.api.getProd(ask) }.body()!!
        assertEquals(2, stock.first { it.idprod == 101 }.outCol)
    }
}
