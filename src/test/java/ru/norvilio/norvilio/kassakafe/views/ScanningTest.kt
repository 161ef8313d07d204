package ru.norvilio.norvilio.kassakafe.views

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import com.budiyev.android.codescanner.CodeScannerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.norvilio.norvilio.kassakafe.AppRun
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Equipment
import java.util.UUID

/** Codes from the camera and from the till's Bluetooth scanner reach the basket as the cashier's products. */
@RunWith(RobolectricTestRunner::class)
class ScanningTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = AppRun.stop()

    @Test
    fun aCodeShownToTheCameraAddsItsProduct() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = OpenTill.start("7")
        shadowOf(activity).clickMenuItem(R.id.action_scan)
        assertTrue(activity.findViewById<CodeScannerView>(R.id.scanner_view).codeScanner!!.decode("4600000000011"))
        OpenTill.await { activity.basketFragment!!.order.products.size == 1 }
        assertEquals("Кофе", activity.basketFragment!!.order.products[0].name)
    }

    @Test
    fun aCodeFromTheBluetoothScannerAddsItsProduct() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT)
        // the bar's scanner (equipment tip 2 over Bluetooth)
        val scanner = Equipment()
        scanner.id = 2; scanner.tip = 2; scanner.interf = "2"; scanner.idSklad = 3; scanner.model = "сканер"; scanner.address = "00:11:22:33:44:55"
        val activity = OpenTill.start("7", seed = { scanner.saveToBase(app) })
        // the scanner's serial-port socket (Robolectric's host keeps one) sends a code ended by CR LF
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(scanner.address)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        OpenTill.await { socket.isConnected }
        shadowOf(socket).inputStreamFeeder.write("4600000000011\r\n".toByteArray())
        OpenTill.await { activity.basketFragment!!.order.products.size == 1 }
        assertEquals("Кофе", activity.basketFragment!!.order.products[0].name)
    }
}
