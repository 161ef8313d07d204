package ru.norvilio.norvilio.kassakafe.views

import androidx.test.platform.app.InstrumentationRegistry
import java.net.URI
import java.util.TimerTask
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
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
import ru.norvilio.norvilio.kassakafe.servers.BackendServer
import ru.norvilio.norvilio.kassakafe.servers.StandIns
import ru.norvilio.norvilio.kassakafe.utils.Controller

/** The toolbar's send button uploads the shift's sales to the backend (its stand-in). */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val app = RuntimeEnvironment.getApplication()

    private val uploadsOn = Runnable { // uploads to the server turned on
        val cafe = Cafe().getFromBase(app)
        cafe.stat = true
        cafe.saveToBase(app)
    }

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

    @Test
    fun aFailedUploadLeavesTheChannelFreeForTheNextOne() {
        val activity = OpenTill.start("1")
        uploadsAfterFailing(activity) { shadowOf(activity).clickMenuItem(R.id.action_server) }
    }

    @Test
    fun aFailedUpdateCheckLeavesTheChannelFreeForAnUpload() {
        val activity = OpenTill.start("1", seed = uploadsOn)
        // the drawer's "reload" checks for an update
        uploadsAfterFailing(activity) {
            activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_reload, 0)
        }
    }

    @Test
    fun theUploadTimerRunsAgainWhenTheTillComesBackFromTheBackground() {
        val activity = OpenTill.start("1", seed = uploadsOn)
        // the till goes to the background and comes back
        val host = InstrumentationRegistry.getInstrumentation()
        host.callActivityOnPause(activity)
        host.callActivityOnStop(activity)
        host.callActivityOnRestart(activity)
        host.callActivityOnStart(activity)
        host.callActivityOnResume(activity)
        AppRun.settle(0.5)
        // a running timer takes a task; a cancelled one throws IllegalStateException
        activity.myTimer!!.schedule(object : TimerTask() { override fun run() {} }, 60000)
    }

    @Test
    fun aShiftClosedWhileTheChannelIsBusyIsUploadedOnceItIsFree() {
        val activity = OpenTill.start("1", seed = uploadsOn)
        // the shift screen's "Закрыть смену": the till checks the shift with the server and uploads it
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_smena, 0)
        AppRun.settle(0.5)
        activity.findViewById<android.view.View>(R.id.btSmenaOpen).performClick()
        OpenTill.await { ShadowToast.getTextOfLatestToast() == "Заказы отправлены на сервер" }
        activity.internetFree = false // another request holds the channel
        // the counted cash and card sums, 0 each, close the shift; its upload waits for the channel
        repeat(2) {
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<android.view.View>(R.id.button0).performClick()
            dialog.findViewById<android.view.View>(R.id.buttonEnter).performClick()
            AppRun.settle(0.5)
        }
        assertEquals("Канал отправки занят", ShadowToast.getTextOfLatestToast())
        val busy = ShadowToast.shownToastCount()
        OpenTill.await { ShadowToast.shownToastCount() > busy } // tried again 2 s later: still busy
        activity.internetFree = true
        OpenTill.await { ShadowToast.getTextOfLatestToast() == "Заказы отправлены на сервер" }
    }

    /** [request] fails while the backend is out of reach; with the backend back at its address, the send button uploads. */
    private fun uploadsAfterFailing(activity: MainActivity, request: () -> Unit) {
        val port = URI(StandIns.backend.url()).port
        StandIns.backend.stop()
        request()
        OpenTill.await { ShadowToast.getTextOfLatestToast()?.startsWith("Ошибка:") == true }
        StandIns.backend = BackendServer(BackendServer.DATA, port)
        shadowOf(activity).clickMenuItem(R.id.action_server)
        OpenTill.await { ShadowToast.getTextOfLatestToast()?.startsWith("Ошибка:") == false }
        assertEquals("Заказы отправлены на сервер", ShadowToast.getTextOfLatestToast())
    }
}
