package ru.norvilio.norvilio.kassakafe.views

import android.Manifest
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.budiyev.android.codescanner.CodeScannerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.norvilio.norvilio.kassakafe.AppRun
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

/** Scanned marks are checked with the marking service (its stand-in) before the product is sold. */
@RunWith(RobolectricTestRunner::class)
class MarkingTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = AppRun.stop()

    @Test
    fun aMarkTheServiceAllowsIsSoldAndASoldOneIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // cafe 7's catalogue carries its marking key, so the app looks up the service's hosts at start
        val activity = OpenTill.start("7")
        OpenTill.await { DatabaseHelper(app).readableDatabase.rawQuery("select * from crpt where live = 1", null).use { it.count } > 0 }
        // another bottle scanned: it is sold as a new line, not taken for the cancelled removal's mark
        shadowOf(activity).clickMenuItem(R.id.action_scan)
        val camera = activity.findViewById<CodeScannerView>(R.id.scanner_view)
        camera.codeScanner!!.decode("010460000000001721VALID0001\u001d93dGVz")
        OpenTill.await { activity.basketFragment!!.order.products.size == 1 }
        val line = activity.basketFragment!!.order.products[0]
        assertEquals("Вода минеральная", line.name)
        assertEquals("VALID0001", line.serial)
        assertTrue(line.reqId.isNotEmpty())

        camera.performClick() // the preview again
        camera.codeScanner!!.decode("010460000000001721SOLD00002\u001d93dGVz")
        OpenTill.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("товар уже продан", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(1, activity.basketFragment!!.order.products.size)
    }

    @Test
    fun aMarkScannedAfterTheServicesEmergencyReplyIsCheckedAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = OpenTill.start("7")
        OpenTill.await { DatabaseHelper(app).readableDatabase.rawQuery("select * from crpt where live = 1", null).use { it.count } > 0 }
        // the service answers this bottle with its emergency reply: the bottle is sold unchecked
        shadowOf(activity).clickMenuItem(R.id.action_scan)
        val camera = activity.findViewById<CodeScannerView>(R.id.scanner_view)
        camera.codeScanner!!.decode("010460000000001721EMERG0005\u001d93dGVz")
        OpenTill.await { activity.basketFragment!!.order.products.size == 1 }

        // the next bottle is checked with the service again, which knows it as sold
        camera.performClick()
        camera.codeScanner!!.decode("010460000000001721SOLD00002\u001d93dGVz")
        OpenTill.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("товар уже продан", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun aMarkScannedAfterACancelledRemovalIsSold() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // a sale left open earlier: its order holds a bottle of water with its mark
        val activity = OpenTill.start("7", seed = Runnable {
            val water = Item().getFromBase(301, app)
            val order = Order()
            order.order = "1k1-1"; order.smena = 1; order.state = 1; order.nalog = water.nalog
            order.date = "2026-01-05 09:10:00"; order.dead = order.date; order.dend = order.date
            val line = Basket()
            line.ordid = "1k1-1"; line.pid = 301; line.name = water.name; line.optionId = 3001; line.option = "0,5 л"
            line.portion = 1; line.unit = "шт"; line.price = 8000; line.amount = 1; line.status = 4
            line.gtin = "04600000000017"; line.serial = "KEPT00005"; line.mark = "010460000000001721KEPT00005\u001d93dGVz"
            line.setBasketSumma()
            order.products.add(line)
            order.saveToBase(app)
        })
        OpenTill.await { DatabaseHelper(app).readableDatabase.rawQuery("select * from crpt where live = 1", null).use { it.count } > 0 }
        activity.findViewById<View>(R.id.btOpenOrder).performClick() // the open orders, and that order taken up again
        AppRun.settle(0.5)
        activity.findViewById<ViewGroup>(R.id.linOrders).getChildAt(0).performClick()
        AppRun.settle(0.5)
        assertEquals(listOf("KEPT00005"), activity.basketFragment!!.order.products.map { it.serial })

        // the line's amount set to 0: being marked, it asks for its mark first, and the cashier cancels
        activity.findViewById<ViewGroup>(R.id.linBasket).getChildAt(1).findViewById<View>(R.id.bsCol).performClick()
        AppRun.settle(0.5)
        val amount = ShadowDialog.getLatestDialog()
        amount.findViewById<View>(R.id.button0).performClick()
        amount.findViewById<View>(R.id.buttonEnter).performClick()
        AppRun.settle(0.5)
        val askMark = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Отсканируйте марку.", askMark.findViewById<TextView>(android.R.id.message)!!.text.toString())
        askMark.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppRun.settle(0.5)

        // another bottle scanned: it is sold as a new line, not taken for the cancelled removal's mark
        shadowOf(activity).clickMenuItem(R.id.action_scan)
        val camera = activity.findViewById<CodeScannerView>(R.id.scanner_view)
        camera.codeScanner!!.decode("010460000000001721VALID0001\u001d93dGVz")
        OpenTill.await {
            activity.basketFragment!!.order.products.size == 2 || ShadowToast.getTextOfLatestToast() == "Отсканируйте другой товар"
        }
        assertEquals(listOf("KEPT00005", "VALID0001"), activity.basketFragment!!.order.products.map { it.serial })
    }
}
