/*
 * Drives a signed-in till through a camera scan of a product code and a price change, then checks
 * the new price in the local database and in the cafe data the server returns. The test scans,
 * waits for the screen, edits the price, and polls the local record before it reads the server.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.budiyev.android.codescanner.CodeScannerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.norvilio.norvilio.kassakafe.AppRun
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Option
import ru.norvilio.norvilio.kassakafe.utils.Controller

/** The administrator scans a product, which opens its barcodes screen, and sets its price on the server. */
@RunWith(RobolectricTestRunner::class)
class OptionFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = AppRun.stop()

    @Test
    fun aScannedProductsNewPriceGoesToTheServer() {
        // Granted up front so that the scan menu item opens the scanner rather than a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = OpenTill.start("1", idpers = 4) // the seeded administrator (post 11)
        shadowOf(activity).clickMenuItem(R.id.action_scan)
        activity.findViewById<CodeScannerView>(R.id.scanner_view).codeScanner!!.decode("4600000000011")
        OpenTill.await { activity.manager.findFragmentByTag("barcodes")?.isVisible == true }
        val screen = activity.manager.findFragmentByTag("barcodes")!!.requireView()
        assertEquals("Кофе", screen.findViewById<TextView>(R.id.tvProductName).text.toString())

        screen.findViewById<EditText>(R.id.etPrice).setText("170")
        screen.findViewById<View>(R.id.btSetPrice).performClick()
        // The 170 typed is stored as 17000, so prices are held in hundredths; the server is read
        // only after the local record shows the new price.
        OpenTill.await { Option().getFromBase("1001", app).price == 17000 }
        val held = runBlocking { Controller.api.getCafe("1") }.body()!!.options!!
        assertEquals(17000, held.first { it.optid == 1001 }.price)
    }
}
