/*
 * Runs the app's single activity: it swaps fragments in pairs, routes the back button and drawer
 * menu, and owns the printers, payment controller, Bluetooth threads, sockets, serial service and
 * code scanner. Back presses and menu clicks read shared flags (registered, smenaOpen,
 * printerLabel, steeker) to choose the next screen pair, and most screens lead back to basket plus
 * catalogue. onResume starts the socket server once, and onDestroy tears every device and
 * connection down. Permission helpers fire a request and return false, and the matching result
 * callback then continues the flow, which for app installs can loop through system settings until
 * allowed.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.budiyev.android.codescanner.CodeScanner
import com.google.android.material.navigation.NavigationView
import com.shtrih.fiscalprinter.ShtrihFiscalPrinter

import android.content.ServiceConnection
import ibox.pro.sdk.external.PaymentController
import java.util.Timer
import ru.obvonex.drivers10.fptr.IFptr
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Atol
import ru.norvilio.norvilio.kassakafe.models.Shtrih
import ru.norvilio.norvilio.kassakafe.utils.SerialListener
import ru.norvilio.norvilio.kassakafe.utils.SerialService
import ru.norvilio.norvilio.kassakafe.utils.SocketClient
import ru.norvilio.norvilio.kassakafe.utils.SocketServer

/**
 * Implements every fragment's interaction listener plus ServiceConnection, SerialListener and
 * ApiCrpt's verification listener, so fragments, the serial service and marking checks all call
 * back into this one object.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    KatalogFragment.OnFragmentInteractionListener,
    BasketFragment.OnFragmentInteractionListener,
    AuthorisationFragment.OnFragmentInteractionListener,
    SettingsFragment.OnFragmentInteractionListener,
    SmenaFragment.OnFragmentInteractionListener,
    KlientFragment.OnFragmentInteractionListener,
    MessageFragment.OnFragmentInteractionListener,
    PaymentFragment.OnFragmentInteractionListener,
    OperationFragment.OnFragmentInteractionListener,
    OrdersFragment.OnFragmentInteractionListener,
    TovarFragment.OnFragmentInteractionListener,
    SmenaListFragment.OnFragmentInteractionListener,
    KassaListFragment.OnFragmentInteractionListener,
    OtchetFragment.OnFragmentInteractionListener,
    SettingsMenuFragment.OnFragmentInteractionListener,
    OtchetOperationFragment.OnFragmentInteractionListener,
    SkladFragment.OnFragmentInteractionListener,
    TableFragment.OnFragmentInteractionListener,
    DeliveryFragment.OnFragmentInteractionListener,
    TabelFragment.OnFragmentInteractionListener,
    SellerListFragment.OnFragmentInteractionListener,
    SellerDocFragment.OnFragmentInteractionListener,
    MooverListFragment.OnFragmentInteractionListener,
    MooverDocFragment.OnFragmentInteractionListener,
    KatalogListFragment.OnFragmentInteractionListener,
    InventarFragment.OnFragmentInteractionListener,
    WriteOffFragment.OnFragmentInteractionListener,
    AmountFragment.OnFragmentInteractionListener,
    KeyboardFragment.OnFragmentInteractionListener,
    OptionFragment.OnFragmentInteractionListener,
    DateTimeFragment.OnFragmentInteractionListener,
    EndDateFragment.OnFragmentInteractionListener,
    MarkFragment.OnFragmentInteractionListener,
    WeightFragment.OnFragmentInteractionListener,
    ServiceConnection,
    SerialListener,
    ApiCrpt.OnVerificationResultListener {

    // Hardware
    internal var myThreadConnectBTScan: ThreadConnectBTScanner?= null
    // Both worker threads, for the scanner and the scale, are cancelled in onDestroy, and only
    // when non-null.
    internal var myThreadConnectBTWeight: ThreadConnectBTWeight?= null

    // onStop cancels this timer but leaves the reference set; onDestroy cancels it again and
    // clears it, and a second cancel on a java.util.Timer has no effect.
    internal var myTimer: Timer? = null

    // Time in milliseconds of the last exit-prompt back press; because it starts at 0, the first
    // such press always shows the toast instead of leaving.
    internal var back_pressed: Long = 0

    // Cleared on every back press, whatever screen is showing.
    internal var operationSmena: Boolean = false
    // The weight menu item does nothing unless this is true.
    internal var printerLabel: Boolean = false
    // Set true when the weight screen is opened from the menu and reset to false when back leaves
    // that screen.
    internal var steeker: Boolean = false
    // Compared with the string "true"; null or any other value sends every menu item to
    // authorisation, and nav_exit sets it to "false".
    internal var registered: String? = null
    // When true, every onResume calls connectToCook, not only the first.
    internal var setPovar: Boolean = false
    // On the shift screen, true makes back return to basket and catalogue, and false starts the
    // double-press exit.
    internal var smenaOpen: Boolean = false
    // Gates paymentController.onDestroy during teardown, so paymentController must be set whenever
    // this is true.
    internal var set2can: Boolean = false


    // Reassigned from the "basket" tag on every back press, so the payment branch tests the
    // instance currently attached.
    internal var basketFragment: BasketFragment? = null

    // Request codes; assigned in the constructor
    private val REQ_ENABLE_BT: Int
    private val REQ_EXTERNAL_STORAGE: Int
    private val REQ_INSTALL_PACKAGES: Int
    private val GET_UNKNOWN_APP_SOURCES: Int
    private val GET_COARSE_PERMISSION: Int
    private val GET_ENABLE_CAMERA: Int

    // Атол
    private var fptr: IFptr? = null
    // When non-null, onDestroy disconnects it through fptr!!, so fptr has to be set whenever this
    // is.
    private var atolPrinter: Atol? = null

    // считыватель
    private var mCodeScanner: CodeScanner? = null

    // Ibox2can
    private var paymentController: PaymentController? = null

    //Shtrih
    private var shtrih: ShtrihFiscalPrinter? = null
    // Disconnected in onDestroy inside a try, so a failure only prints the stack trace and the
    // rest of teardown still runs.
    private var shtrihPrinter: Shtrih? = null

    // Socket
    var mServer: SocketServer? = null
    // The server is built on the first onResume; the cook client is stopped in onDestroy when
    // non-null.
    var mTcpClientCook: SocketClient? = null

    // Bluetooth
    var connectedBLE: Boolean = false

    // Finds the current screen by checking tagged fragments in a fixed order, and the first
    // visible one wins. The open drawer and the authorisation screen are tested before any screen,
    // and the catalogue comes last.
    override fun onBackPressed() {
        // Get DrawerLayout
        operationSmena = false
        val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        // Find Fragment
        val operationFragment = manager!!.findFragmentByTag("operation")
        val ordersFragment = manager!!.findFragmentByTag("orders")
        val smenaFragment = manager!!.findFragmentByTag("smena")
        val personalsFragment = manager!!.findFragmentByTag("personals")
        val klientFragment = manager!!.findFragmentByTag("klient")
        val settingsFragment = manager!!.findFragmentByTag("settings")
        val paymentFragment = manager!!.findFragmentByTag("payment")
        val tovarFragment = manager!!.findFragmentByTag("tovar")
        val otchetFragment = manager!!.findFragmentByTag("otchet")
        val otchetOperationFragment = manager!!.findFragmentByTag("otchetOperation")
        val chutFragment = manager!!.findFragmentByTag("chut")
        val autoriseFragment = manager!!.findFragmentByTag("autorise")
        val skladFragment = manager!!.findFragmentByTag("sklad")
        val tableFragment = manager!!.findFragmentByTag("table")
        val tabelFragment = manager!!.findFragmentByTag("tabel")
        val sellerdocFragment = manager!!.findFragmentByTag("sellerdoc")
        val mooverdocFragment = manager!!.findFragmentByTag("mooverdoc")
        val inventarFragment = manager!!.findFragmentByTag("inventar")
        val writeoffFragment = manager!!.findFragmentByTag("writeoff")
        val enddateFragment = manager!!.findFragmentByTag("enddate")
        val weightFragment = manager!!.findFragmentByTag("weight")
        basketFragment = manager!!.findFragmentByTag("basket") as BasketFragment?
        val katalogFragment = manager!!.findFragmentByTag("katalog") as KatalogFragment?

        // Check whether the drawer is open to close it
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            // An open drawer consumes the press without changing the fragment.
            drawer.closeDrawer(GravityCompat.START)
        } else if (autoriseFragment != null && autoriseFragment.isVisible) {
            // Back on authorisation finishes the activity at once, with no double-press prompt.
            finish()
        } else if (operationFragment != null && operationFragment.isVisible) {
            // operations
            openFragmentBasket()
            openFragmentKatalog()
        } else if (ordersFragment != null && ordersFragment.isVisible) {
            // operations
            numerator!!.numBasOpen = ""
            if (openOrdersTip == "pay") {
                openFragmentSmenaList()
            } else {
                openFragmentBasket()
                openFragmentKatalog()
            }
        } else if (smenaFragment != null && smenaFragment.isVisible) {
            if (smenaOpen)
            {
                openFragmentBasket()
                openFragmentKatalog()
            }else {
                // Example: a press at 10000 ms shows the toast and stores 10000; the next at 11500
                // passes 12000 > 11500 and exits; one at 12500 toasts again and restarts the
                // window.
                if (back_pressed + 2000 > System.currentTimeMillis()) super.onBackPressed()
                else Toast.makeText(baseContext, "Нажмите еще раз для выхода!", Toast.LENGTH_SHORT).show()
                back_pressed = System.currentTimeMillis()
            }
        }else if (personalsFragment != null && personalsFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        } else if (klientFragment != null && klientFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        } else if (settingsFragment != null && settingsFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        } else if (paymentFragment != null && paymentFragment.isVisible) {
            // If the basket is visible next to payment, the order is reopened in place instead of
            // rebuilding both screens.
            if (basketFragment != null && basketFragment!!.isVisible) {
                basketFragment!!.reopenOrder()
            } else {
                openFragmentBasket()
                openFragmentKatalog()
            }
        } else if (tovarFragment != null && tovarFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        } else if (otchetFragment != null && otchetFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        } else if (otchetOperationFragment != null && otchetOperationFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        } else if (chutFragment != null && chutFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        } else if (skladFragment != null && skladFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        } else if (tableFragment != null && tableFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        } else if (tabelFragment != null && tabelFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        } else if (weightFragment != null && weightFragment.isVisible) {
            // Leaving the weight screen clears steeker before returning.
            steeker = false
            openFragmentBasket()
            openFragmentKatalog()
        } else if (sellerdocFragment != null && sellerdocFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        }else if (inventarFragment != null && inventarFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        }else if (writeoffFragment != null && writeoffFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        } else if (enddateFragment != null && enddateFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        } else if (mooverdocFragment != null && mooverdocFragment.isVisible) {
            openFragmentBasket()
            openFragmentKatalog()
        } else if (katalogFragment != null && katalogFragment.isVisible) {
            // Scanning stops first. Inside a subcategory (categoryIndex > 0) back goes to the
            // catalogue root, and only at the root does the exit prompt apply.
            stopScanning()
            if (katalogFragment.categoryIndex > 0){
                katalogFragment.goHome()
            }else{
                if (back_pressed + 2000 > System.currentTimeMillis()) super.onBackPressed()
                else Toast.makeText(baseContext, "Нажмите еще раз для выхода!", Toast.LENGTH_SHORT).show()
                back_pressed = System.currentTimeMillis()
            }

        }
    }

    // Routes a drawer item to a pair of fragment openings, with the list or side pane first and
    // the detail screen second. Unregistered users get authorisation for any item, and the method
    // always returns true so the item shows as selected.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        stopScanning()
        val id = item.itemId

        if (registered == "true"){
            when(id) {
                R.id.nav_newoper -> {
                    openFragmentOperation()
                    openFragmentKassaList()
                }
                R.id.nav_smena -> {
                    openFragmentSmenaList()
                    openFragmentSmena()
                }
                R.id.nav_backorder -> {
                    openOrdersTip = "back"
                    openFragmentOrders()
                }
                // With printerLabel false this item does nothing, but the drawer below still
                // closes.
                R.id.nav_weight -> if(printerLabel){
                    steeker = true
                    openFragmentWeight()
                    openFragmentKatalog()
                }
                R.id.nav_smotchet -> {
                    openFragmentSmenaList()
                    openFragmentOtchet()
                }
                R.id.nav_oper -> {
                    openFragmentKassaList()
                    openFragmentOtchetOperation()
                }
                R.id.nav_tovotchet -> {
                    openFragmentKatalogList()
                    openFragmentTovar()
                }
                R.id.nav_tovsklad -> {
                    openFragmentKatalogList()
                    openFragmentSklad()
                }
                R.id.nav_input -> {
                    openFragmentSellerList()
                    openFragmentSellerDoc()
                }
                R.id.nav_output -> {
                    openFragmentMooverList()
                    openFragmentMooverDoc()
                }
                R.id.nav_inventar -> {
                    openFragmentKatalogList()
                    openFragmentInventar()
                }
                R.id.nav_writeoff -> {
                    openFragmentKatalogList()
                    openFragmentWriteoff()
                }
                R.id.nav_tabel -> {
                    openFragmentSmenaList()
                    openFragmentTabel()
                }
                R.id.nav_reload -> {
                    // cafe!!.stat chooses between checkBaseUpdate and updateCafeInfo, so cafe must
                    // be set before reload is offered.
                    if (cafe!!.stat)
                        checkBaseUpdate()
                    else
                        updateCafeInfo()
                }
                R.id.nav_enddate -> {
                    openFragmentEndDate()
                }
                R.id.nav_exit -> {
                    // Marks the user as unregistered, so every later item also lands on
                    // authorisation until registered is "true" again.
                    registered = "false"
                    openFragmentAuthorisation()
                }
                R.id.nav_markcheck -> {
                    openFragmentMarkCheck()
                }
                else -> {}
                }
        }else{
            openFragmentAuthorisation()
        }
        // Runs for every item, including ignored ones and the unregistered path.
        val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    // The server is created only while mServer is null, so returning to the activity reuses the
    // running instance. Each received buffer is handed with its client socket to parseMessage.
    override fun onResume(){
        if (mServer == null ) {
            mServer = SocketServer(
                    { buffer, socketKlient -> parseMessage(buffer, socketKlient) })
            mServer!!.start()
        }
        if (setPovar){
            connectToCook()
        }
        // Connections are started before super.onResume in this order.
        super.onResume()
    }

    override fun onPause(){
        super.onPause()
    }

    // Only the timer is stopped here; sockets and devices stay connected until onDestroy.
    override fun onStop(){
        super.onStop()
        if (myTimer!=null) {
            myTimer!!.cancel()
        }
    }

    // Releases resources in a fixed order: timer, fiscal printers, payment controller, Bluetooth
    // threads, socket server, cook client, BLE, serial service, scanner, and last the superclass.
    override fun onDestroy() {
        if (myTimer!=null) {
            myTimer!!.cancel()
            myTimer = null
        }
        if (atolPrinter!=null){
            atolPrinter!!.disconnect(fptr!!)
        }
        if (shtrihPrinter!=null) {
            try {
                shtrihPrinter!!.disconnect(shtrih!!)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        if (set2can) {
            paymentController!!.onDestroy()
        }
        if (myThreadConnectBTScan!=null)
            myThreadConnectBTScan!!.cancel()
        if (myThreadConnectBTWeight!=null)
            myThreadConnectBTWeight!!.cancel()
        if (mServer!=null)
            mServer!!.close()
        if (mTcpClientCook!=null)
            mTcpClientCook!!.stopClient()
        if (connectedBLE){
            disconnectBLE()
        }
        // Stops SerialService unconditionally, whether or not it was started.
        stopService(Intent(this, SerialService::class.java))
        if (mCodeScanner != null) {
            mCodeScanner!!.releaseResources()
            // Nulling after release stops later code from reusing a scanner whose resources are
            // freed.
            mCodeScanner = null
        }
        super.onDestroy()
    }


    // Returns true below Android M or when both location permissions are held. Otherwise it fires
    // one request and returns false, and the result arrives in onRequestPermissionsResult under
    // GET_COARSE_PERMISSION.
    private fun isCoarsePermissionGranted(): Boolean {
        var permissionGranted = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Either missing location permission triggers a single request that also asks for
            // storage and camera.
            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA ), GET_COARSE_PERMISSION)
                permissionGranted = false
            }
        }
        return permissionGranted
    }

    // Same pattern for storage: false means a request is pending and the caller must not proceed
    // yet.
    internal fun isStoragePermissionGranted(): Boolean {
        var permissionGranted = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_EXTERNAL_STORAGE)
                permissionGranted = false
            }
        }
        return permissionGranted
    }
    // False means a camera request is pending; a grant for GET_ENABLE_CAMERA then calls
    // startScanning.
    private fun isCameraGranted(): Boolean {
        var permissionCamera = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), GET_ENABLE_CAMERA)
                permissionCamera = false
            }
        }
        return permissionCamera
    }

    // From Android O, installing packages needs the unknown-sources allowance. If it is already
    // allowed, startUpdate runs at once; otherwise a request is fired and the result handler
    // continues. Below O the update starts directly.
    internal fun checkIsAndroidO() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (packageManager.canRequestPackageInstalls()) {
                startUpdate()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES), REQ_INSTALL_PACKAGES)
            }
        } else {
            startUpdate()
        }
    }

    // Dispatches on the request code to continue whichever flow fired the request.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_INSTALL_PACKAGES) {
            // An empty grantResults, as when the dialog is dismissed, counts as denied; only the
            // first result is checked.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startUpdate()
            } else {
                // Denial sends the user to the unknown-sources settings. Its result re-enters
                // checkIsAndroidO through onActivityResult, so the check repeats until installs
                // are allowed.
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES)
            }
        } else if (requestCode == GET_ENABLE_CAMERA){
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanning()
            } else {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES)
            }
        } else if (requestCode == GET_COARSE_PERMISSION){
            // Bluetooth search runs after any answer, granted or not.
            findBluetooth()
        }
    }

    // Handles results of activities started for Bluetooth enabling and the unknown-sources
    // settings.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_ENABLE_BT) {
            // Any result other than RESULT_OK, including cancel, shows a toast and closes the
            // activity.
            if (resultCode != Activity.RESULT_OK) {
                // when BlueTooth don't ON
                Toast.makeText(this, "BlueTooth не включён", Toast.LENGTH_SHORT).show()
                finish()
            }
        } else if (requestCode == GET_UNKNOWN_APP_SOURCES) {
            // Returning from settings re-checks the allowance rather than assuming it was granted.
            checkIsAndroidO()
        }
    }
}
