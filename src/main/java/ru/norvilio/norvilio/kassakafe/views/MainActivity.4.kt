/*
 * Main cash-register screen: it hosts many fragments through their listener interfaces, builds the
 * action-bar menu of device and service buttons, and handles taps on those buttons.
 * onCreateOptionsMenu passes each menu item, by position, to a setter and then sets each button's
 * starting look from the activity's flags. onOptionsItemSelected later reads the same flags
 * (registration, monitor and cook readiness, stored device addresses) to decide what each tap
 * does. Bluetooth weight and scanner connections run on thread objects kept in fields, and the
 * registration value is written to the saved-state bundle.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ServiceConnection
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

/**
 * Implements each fragment's OnFragmentInteractionListener so those fragments can call back into
 * this one activity, plus ServiceConnection, SerialListener and
 * ApiCrpt.OnVerificationResultListener for service binding, serial data and verification results.
 */
class MainActivity : AppCompatActivity()
        , NavigationView.OnNavigationItemSelectedListener
        , KatalogFragment.OnFragmentInteractionListener
        , BasketFragment.OnFragmentInteractionListener
        , AuthorisationFragment.OnFragmentInteractionListener
        , SettingsFragment.OnFragmentInteractionListener
        , SmenaFragment.OnFragmentInteractionListener
        , KlientFragment.OnFragmentInteractionListener
        , MessageFragment.OnFragmentInteractionListener
        , PaymentFragment.OnFragmentInteractionListener
        , OperationFragment.OnFragmentInteractionListener
        , OrdersFragment.OnFragmentInteractionListener
        , TovarFragment.OnFragmentInteractionListener
        , SmenaListFragment.OnFragmentInteractionListener
        , KassaListFragment.OnFragmentInteractionListener
        , OtchetFragment.OnFragmentInteractionListener
        , SettingsMenuFragment.OnFragmentInteractionListener
        , OtchetOperationFragment.OnFragmentInteractionListener
        , SkladFragment.OnFragmentInteractionListener
        , TableFragment.OnFragmentInteractionListener
        , DeliveryFragment.OnFragmentInteractionListener
        , TabelFragment.OnFragmentInteractionListener
        , SellerListFragment.OnFragmentInteractionListener
        , SellerDocFragment.OnFragmentInteractionListener
        , MooverListFragment.OnFragmentInteractionListener
        , MooverDocFragment.OnFragmentInteractionListener
        , KatalogListFragment.OnFragmentInteractionListener
        , InventarFragment.OnFragmentInteractionListener
        , WriteOffFragment.OnFragmentInteractionListener
        , AmountFragment.OnFragmentInteractionListener
        , KeyboardFragment.OnFragmentInteractionListener
        , OptionFragment.OnFragmentInteractionListener
        , DateTimeFragment.OnFragmentInteractionListener
        , EndDateFragment.OnFragmentInteractionListener
        , MarkFragment.OnFragmentInteractionListener
        , WeightFragment.OnFragmentInteractionListener
        , ServiceConnection, SerialListener
        , ApiCrpt.OnVerificationResultListener {

    // Nullable: the weight and scanner taps call getRemoteDevice through ?., so a null adapter
    // gives a null device and no connection thread starts.
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var deviceScanner: BluetoothDevice? = null
    private var deviceWeight: BluetoothDevice? = null
    // While false, the register button runs findKkm. The value also sets that button's starting
    // colour.
    private var kkmFind = false
    private var myThreadConnectBTScan: ThreadConnectBTScanner? = null
    private var myThreadConnectBTWeight: ThreadConnectBTWeight? = null
    private var operationSmena = false
    // Replaced with a new StringBuilder on every weight reconnect. Being lateinit, reading it
    // before any assignment throws UninitializedPropertyAccessException.
    private lateinit var sb: StringBuilder
    // Each setMonitor flag pairs with its mon...Free flag below: a list is sent to a monitor only
    // when both are true.
    private var setMonitorBuyer = false
    private var setMonitorCook = false
    private var setMonitorOrder = false
    private var setPovar = false
    private var weightPresent = false
    private val REGISTERED: String
    private lateinit var personal: Personal
    // Compared with the string "true". Null or any other value sends every menu tap to the
    // authorisation screen instead.
    private var registered: String? = null
    // An empty address makes the scanner button fall back to camera scanning and makes the weight
    // button do nothing after its reset.
    private lateinit var scanerAddress: String
    private lateinit var weightAddress: String
    private var monCookFree = false
    private var monOrderFree = false
    private var monBuyerFree = false
    private var notSleep = false
    private var printReceipt = false

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        // Items are bound by index, so R.menu.main must keep this order: 0 server, 1 cook, 2 cook
        // monitor, 3 order monitor, 4 buyer monitor, 5 settings, 6 register, 7 weight, 8 scanner,
        // 9 receipt.
        setBtServer(menu.getItem(0))
        setBtCook(menu.getItem(1))
        setBtCookMon(menu.getItem(2))
        setBtOrderMon(menu.getItem(3))
        setBtBuyerMon(menu.getItem(4))
        setBtSett(menu.getItem(5))
        setBtKkm(menu.getItem(6))
        setBtWeit(menu.getItem(7))
        setBtScan(menu.getItem(8))
        setBtReceipt(menu.getItem(9))
        // Every indicator starts off except register and receipt, which follow their flags. For
        // example, if kkmFind is already true when the menu is rebuilt, the register button shows
        // as found.
        setColorServer(false)
        setColorCook(false)
        setColorCookMon(false)
        setColorOrderMon(false)
        setColorBuyerMon(false)
        setColorScan(false)
        setColorWeigt()
        setActivSett(false)
        setColorKkm(kkmFind)
        setColorReceipt(printReceipt)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (registered == "true") {
            operationSmena = false
            // Runs on every tap while registered, before the chosen action.
            numerator.getFromBase(ctx)
            var device: BluetoothDevice?
            when (id) {
                R.id.action_cook -> {
                    if (setMonitorCook && monCookFree) {
                        sendListToCookMonitor()
                    }
                }
                R.id.action_order -> {
                    if (setMonitorOrder && monOrderFree) {
                        sendListToOrderMonitor()
                    }
                }
                R.id.action_buyer -> {
                    if (setMonitorBuyer && monBuyerFree) {
                        sendListToBuyerMonitor()
                    }
                }
                R.id.action_povar -> {
                    if (setPovar) {
                        connectToCook()
                    }
                }
                R.id.action_settings -> {
                    // Only post "11" opens settings. personal is lateinit, so it must be set
                    // before a registered user taps this.
                    if (personal.post == "11") {
                        openFragmentSettings()
                        openFragmentSettingsMenu()
                    }
                }// открываем настройки
                R.id.action_server -> // отправляем документы на сервер
                    sendToServerNow()
                R.id.action_kkm -> // если касса не подключена - ищем ее
                    if (!kkmFind) {
                        findKkm()
                    }
                R.id.action_weight -> {
                    // сбрасываем состояние весов и подключаемся заново
                    weightPresent = false
                    setColorWeigt()
                    if (weightAddress.length > 0) {
                        sb = StringBuilder()
                        device = bluetoothAdapter?.getRemoteDevice(weightAddress)
                        deviceWeight = device
                        if (deviceWeight != null) {
                            // Each tap starts a new thread and overwrites the field. Nothing here
                            // stops the previous thread.
                            myThreadConnectBTWeight = ThreadConnectBTWeight(deviceWeight!!)
                            myThreadConnectBTWeight!!.start()
                        }
                    }
                }
                // With a stored address the scanner connects over Bluetooth. With an empty address
                // it scans with the camera, but only if permission is granted.
                R.id.action_scan -> if (scanerAddress.length > 0) {
                    device = bluetoothAdapter?.getRemoteDevice(scanerAddress)
                    deviceScanner = device
                    if (deviceScanner != null) {
                        myThreadConnectBTScan = ThreadConnectBTScanner(deviceScanner!!)
                        myThreadConnectBTScan!!.start()
                        // очищаем накладную
                        val sdf =
                            manager.findFragmentByTag("sellerdoc") as SellerDocFragment?
                        if (sdf != null && sdf.isVisible) sdf.cleanDocSeller()
                    }
                } else {
                    if (isCameraGranted()) {
                        startScanning()
                    }
                }
                R.id.action_receipt -> {
                    // Each tap flips the flag, for example false to true, and repaints the button
                    // to match.
                    printReceipt = !printReceipt
                    setColorReceipt(printReceipt)
                }
            }
            // Returns true for any id while registered, including unhandled ones, so the
            // superclass never sees those taps.
            return true
        } else {
            // When not registered, the authorisation screen opens and the result of the superclass
            // call is returned.
            openFragmentAuthorisation()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.apply {
            // Stores the registration value in the bundle under the REGISTERED key.
            putString(REGISTERED, registered)
        }
        // Cleared on save and set back to true on restore, so it is true only after a state
        // restore.
        notSleep = false
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        notSleep = true
        super.onRestoreInstanceState(savedInstanceState)
    }

}
