package ru.norvilio.norvilio.kassakafe.views

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.pm.PackageManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.norvilio.norvilio.kassakafe.AppRun
import ru.norvilio.norvilio.kassakafe.servers.BluetoothDevices
import ru.norvilio.norvilio.kassakafe.utils.SerialService
import java.util.UUID

/** The Bluetooth test screen shows what the device tapped in its list sends, over the serial port or BLE. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTestScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifying = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)

    @After
    fun stop() = AppRun.stop()

    @Test
    fun aCodeAfterOneWithAShortPartBeforeGsIsStillShown() {
        val activity = tapTheDevice(serialPort = true).get()
        OpenTill.await { activity.connectedInputStream != null }
        // the scanner sends a code whose part before GS is short, then an ordinary code, each ended by CR
        BluetoothDevices.feed(ADDRESS, "0104600000\u001D91AB\r4600000000011\r".toByteArray())
        OpenTill.await { activity.info.text.startsWith("4600000000011{CR}") }
    }

    @Test
    fun aBleDeviceIsAskedWithEnqAndItsCodeInTwoPacketsIsShownWhole() {
        val activity = tapTheDevice(serialPort = false).get()
        val gatt = bleLinkUp(activity)
        // the scanner notifies a code in two packets at once, the second ended by CR
        for (packet in listOf("46000000", "00011\r")) {
            notifying.value = packet.toByteArray()
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notifying)
        }
        OpenTill.await { shadowOf(gatt).latestWrittenBytes.contentEquals(byteArrayOf(5)) } // ENQ, over BLE
        OpenTill.await { activity.info.text.startsWith("4600000000011{CR}") }
    }

    @Test
    fun closingTheScreenEndsTheBleReader() {
        val screen = tapTheDevice(serialPort = false)
        bleLinkUp(screen.get())
        val reader = screen.get().myThreadConnected!!
        screen.pause().stop().destroy() // the user leaves the screen
        reader.join(5000)
        assertFalse(reader.isAlive)
    }

    /** The screen on a host with Bluetooth on, its one bonded device tapped; without [serialPort] it does not answer there. */
    private fun tapTheDevice(serialPort: Boolean): ActivityController<BluetoothTest> {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SerialService::class.java), SerialService().SerialBinder())
        val device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(adapter).setBondedDevices(setOf(device))
        if (!serialPort) shadowOf(device.createRfcommSocketToServiceRecord(SPP)).blockConnect()
        val screen = AppRun.launch(BluetoothTest::class.java)
        val list = screen.get().listViewPairedDevice!!
        list.performItemClick(list.getChildAt(0), 0, 0)
        return screen
    }

    /** The device's serial service is found over BLE (one characteristic to write, one that notifies) and the link comes up. */
    private fun bleLinkUp(activity: BluetoothTest): BluetoothGatt {
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        notifying.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        service.addCharacteristic(notifying)
        val gatt = shadowOf(activity.bluetoothDevice!!).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(activity.bluetoothDevice!!).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        return gatt
    }

    private companion object {
        const val ADDRESS = "00:11:22:33:44:55"
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
