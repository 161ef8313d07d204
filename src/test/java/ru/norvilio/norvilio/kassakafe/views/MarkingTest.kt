package ru.norvilio.norvilio.kassakafe.views

import android.Manifest
import android.widget.TextView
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
import ru.norvilio.norvilio.kassakafe.AppRun
import ru.norvilio.norvilio.kassakafe.R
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
}
