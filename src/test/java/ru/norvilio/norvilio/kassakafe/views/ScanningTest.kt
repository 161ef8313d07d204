package ru.norvilio.norvilio.kassakafe.views

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import com.budiyev.android.codescanner.CodeScannerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothSocket
import ru.norvilio.norvilio.kassakafe.AppRun
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Equipment
import ru.norvilio.norvilio.kassakafe.models.Option
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper
import ru.norvilio.norvilio.kassakafe.utils.SerialService
import java.util.UUID

/** Codes from the camera and the till's Bluetooth scanner, and weights from its Bluetooth scale, reach the basket. */
@RunWith(RobolectricTestRunner::class)
class ScanningTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = AppRun.stop()

    @Test
    fun aCodeShownToTheCameraAddsItsProduct() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = OpenTill.start("7")
        val scan = {
            shadowOf(activity).clickMenuItem(R.id.action_scan)
            assertTrue(activity.findViewById<CodeScannerView>(R.id.scanner_view).codeScanner!!.decode("4600000000011"))
        }
        scan()
        OpenTill.await { activity.basketFragment!!.order.products.size == 1 }
        assertEquals("Кофе", activity.basketFragment!!.order.products[0].name)
        scan() // a second cup, on a line of its own
        OpenTill.await { activity.basketFragment!!.order.products.size == 2 }
        // the catalogue now lets coffee sum: the next cup goes to one line, not to both
        DatabaseHelper(app).writableDatabase.use { it.execSQL("update items set isum = ? where siteid = ?", arrayOf("True", 101)) }
        scan()
        OpenTill.await { activity.basketFragment!!.order.products.sumOf { it.amount } >= 3 }
        assertEquals(listOf(2, 1), activity.basketFragment!!.order.products.map { it.amount })
    }

    @Test
    fun aCodeFromTheBluetoothScannerAddsItsProduct() {
        val activity = OpenTill.start("7", seed = { bluetooth(2) })
        // the scanner sends a code ended by CR LF
        socket().inputStreamFeeder.write("4600000000011\r\n".toByteArray())
        OpenTill.await { activity.basketFragment!!.order.products.size == 1 }
        assertEquals("Кофе", activity.basketFragment!!.order.products[0].name)
    }

    @Test
    fun aCodeAfterALoneCarriageReturnFromTheScannerIsRead() {
        val activity = OpenTill.start("7", seed = { bluetooth(2) })
        // a CR LF with no code before it, then a code
        socket().inputStreamFeeder.write("\r\n4600000000011\r\n".toByteArray())
        OpenTill.await { activity.basketFragment!!.order.products.size == 1 }
    }

    @Test
    fun aDeniedCameraOrLocationIsNotFollowedByAnotherPromptOrAnInstall() {
        val activity = OpenTill.start("7", seed = {
            bluetooth(2)
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        })
        // the Bluetooth scanner's location prompt at the start, denied
        val location = shadowOf(activity).lastRequestedPermission
        val started = { generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action }.toList() }
        started()
        activity.onRequestPermissionsResult(location.requestCode, location.requestedPermissions,
            IntArray(location.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(listOf<String>(), started())

        // the camera's prompt for a scan, denied: the app's settings open, where it can be allowed
        shadowOf(activity).clickMenuItem(R.id.action_scan)
        val camera = shadowOf(activity).lastRequestedPermission
        started()
        activity.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS), started())
    }

    @Test
    fun theBluetoothScaleWeighsALooseProduct() {
        val activity = OpenTill.start("7", seed = {
            bluetooth(3)
            val tea = Option().getFromBase("1002", app)
            tea.opt = "весовой" // tea sold loose, by weight
            tea.saveToBase(app)
        })
        // the scale answers ENQ with ACK, then DC1 with its frame: stable, 0.250 kg
        socket().inputStreamFeeder.write(byteArrayOf(6) + "  S  0.250kg   ".toByteArray())
        val katalog = activity.manager.findFragmentByTag("katalog") as KatalogFragment
        tile(katalog, 0).performClick() // "Напитки"
        tile(katalog, 1).performClick() // "Чай"
        OpenTill.await { activity.basketFragment!!.order.products.size == 1 }
        assertEquals(250, activity.basketFragment!!.order.products[0].amount)
    }

    /** A Bluetooth device of equipment [tip] at the bar, on a host with Bluetooth and the permissions it asks for. */
    private fun bluetooth(tip: Int) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT)
        val device = Equipment()
        device.id = 2; device.tip = tip; device.interf = "2"; device.idSklad = 3; device.model = "BT"; device.address = ADDRESS
        device.saveToBase(app)
        // a scale is also tried as a BLE device through the app's SerialService, which the host binds
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SerialService::class.java), SerialService().SerialBinder())
    }

    /** The device's serial-port socket once the app has connected it (Robolectric's host keeps one). */
    private fun socket(): ShadowBluetoothSocket {
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        OpenTill.await { socket.isConnected }
        return shadowOf(socket)
    }

    private fun tile(katalog: KatalogFragment, index: Int): View =
        (katalog.requireView().findViewById<TableLayout>(R.id.tableMenu).getChildAt(0) as TableRow).getChildAt(index)

    private companion object {
        const val ADDRESS = "00:11:22:33:44:55"
    }
}
