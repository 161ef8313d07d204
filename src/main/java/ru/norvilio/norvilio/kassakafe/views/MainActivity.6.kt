/*
 * Hosts the single activity that fragments and drivers report back to, and brings up the shop's
 * hardware. findBluetooth walks the stored Bluetooth equipment list and, choosing by each entry's
 * tip code, starts a scanner or scale connection thread, records an address, marks a printer
 * present, or configures the payment controller and authorises it off the main thread. findKkm
 * loads cash-register entries of tip 1 (Atol) and tip 12 (Shtrih), initialises the matching
 * driver, and in an IO coroutine reads the register data, stores and sends it, then reports on the
 * main thread. ctx must be assigned before either method runs.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import com.shtrih.fiscalprinter.ShtrihFiscalPrinter
import ibox.pro.sdk.external.PaymentController
import ibox.pro.sdk.external.PaymentControllerException
import java.util.Hashtable
import java.util.UUID
import jpos.FiscalPrinter
import jpos.FiscalPrinterControl113
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.obvonex.drivers10.fptr.Fptr
import ru.obvonex.drivers10.fptr.IFptr
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Atol
import ru.norvilio.norvilio.kassakafe.models.Equipment
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Shtrih
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

/**
 * Implements every fragment's interaction listener plus the service-connection, serial and
 * verification callbacks. The suppression covers deprecated calls used here, such as
 * BluetoothAdapter.getDefaultAdapter.
 */
@Suppress("DEPRECATION", "OverrideDeprecatedMigration")
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, KatalogFragment.OnFragmentInteractionListener,
    BasketFragment.OnFragmentInteractionListener, AuthorisationFragment.OnFragmentInteractionListener,
    SettingsFragment.OnFragmentInteractionListener, SmenaFragment.OnFragmentInteractionListener,
    KlientFragment.OnFragmentInteractionListener, MessageFragment.OnFragmentInteractionListener,
    PaymentFragment.OnFragmentInteractionListener, OperationFragment.OnFragmentInteractionListener,
    OrdersFragment.OnFragmentInteractionListener, TovarFragment.OnFragmentInteractionListener,
    SmenaListFragment.OnFragmentInteractionListener, KassaListFragment.OnFragmentInteractionListener,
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

    // Parsed into myUUID when Bluetooth is present, for the connection threads to use.
    private val uuid_spp = "00001101-0000-1000-8000-00805F9B34FB"
    private var bluetoothAdapter: BluetoothAdapter?= null
    private var deviceScanner: BluetoothDevice? = null
    // Shared by the scanner and scale branches, which both replace it with a fresh builder, so the
    // last matched device leaves the current one.
    private var sb: StringBuilder? = null
    private var myThreadConnectBTScan: ThreadConnectBTScanner? = null
    private var myThreadConnectBTWeight: ThreadConnectBTWeight? = null
    // These lateinit addresses are set only when a matching equipment entry exists; reading one
    // before that throws UninitializedPropertyAccessException.
    private lateinit var scanerAddress: String
    private lateinit var weightAddress: String
    private lateinit var cookScanerAddress: String
    // Presence flags only ever go from false to true here; nothing in these methods resets them.
    private var scanPresent = false
    private var printerPresent = false
    private var kkmPresent = false
    lateinit var ctx: Context

    // fptr and atolPrinter are created together in findKkm, and stay null when no tip-1 entry
    // exists.
    var fptr: IFptr? = null
    var atolPrinter: Atol? = null
    var shtrihPrinter: Shtrih? = null
    private var labelPrinter: Printer? = null
    // Set only on the Shtrih path, after the storage permission check passes.
    var shtrih: ShtrihFiscalPrinter? = null
    private var deviceWeight: BluetoothDevice? = null
    private var bLEWeight: Boolean = false
    // Starts empty; findBluetooth iterates whatever has been put into it, so an empty list means
    // no device is set up.
    private var equipmentsBlutooth: ArrayList<Equipment> = ArrayList()
    //P17 Pairing Part Start
    var paymentController: PaymentController? = null
        // Other classes can read the controller but only this activity assigns it.
        private set
    // Becomes true only for a tip-11 entry whose address passes the length check.
    var set2can = false
    //P17 Pairing Part End
    var printerLabel = false

    /**
     * Connects the Bluetooth scanner and scales of the current warehouse, notes the cook scanner,
     * receipt and label printers, and sets up the P17 payment terminal.
     */
    fun findBluetooth() {
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            myUUID = UUID.fromString(uuid_spp)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

            // A device can report the Bluetooth feature yet return no adapter; the method then
            // stops before touching equipment.
            if (bluetoothAdapter == null) {
                Toast.makeText(this, "Bluetooth отсутствует", Toast.LENGTH_LONG).show()
                return
            }
        } else {
            redToast("BLUETOOTH не поддерживается")
            Toast.makeText(this, "", Toast.LENGTH_LONG).show()
            // finish() closes the whole activity, not just this setup.
            finish()
            return
        }
        // Equipment is processed only when isCoarsePermissionGranted returns true; otherwise the
        // method ends without a message.
        if (isCoarsePermissionGranted()) {
            for (equipment in equipmentsBlutooth) {
                // Warehouse ids are compared as strings, so a null on both sides ("null" ==
                // "null") would also match.
                if (equipment.tip!! == 2 && equipment.idSklad.toString() == cafe.sklad.toString()) {
                    scanerAddress = equipment.address
                    sb = StringBuilder()
                    deviceScanner = bluetoothAdapter?.getRemoteDevice(scanerAddress)
                    scanPresent = true
                    if (deviceScanner != null) {
                        // Every matching scanner entry starts its own thread, but the field keeps
                        // only the last one started.
                        myThreadConnectBTScan = ThreadConnectBTScanner(deviceScanner!!)
                        myThreadConnectBTScan!!.start()
                    }
                }
                if (equipment.tip!! == 3 && equipment.idSklad.toString() == cafe.sklad.toString()) {
                    weightAddress = equipment.address
                    sb = StringBuilder()
                    deviceWeight = bluetoothAdapter?.getRemoteDevice(weightAddress)
                    // Reset for each scale entry found, so the classic-Bluetooth weight thread is
                    // the one used.
                    bLEWeight = false
                    if (deviceWeight != null) {
                        myThreadConnectBTWeight = ThreadConnectBTWeight(deviceWeight!!)
                        myThreadConnectBTWeight!!.start()
                    }
                }
                // Unlike scanners and scales, tips 5, 0, 10 and 11 are accepted from any
                // warehouse.
                if (equipment.tip!! == 5) {
                    cookScanerAddress = equipment.address
                }
                if (equipment.tip!! == 0) {
                    printerPresent = true
                }
                if (equipment.tip!! == 10) {
                    labelPrinter = Printer().getFromBaseLabel(equipment!!.id, ctx)
                    printerLabel = true
                }
                if (equipment.tip!! == 11) {
                    // 17 characters is the length of a colon-separated MAC such as
                    // "AA:BB:CC:DD:EE:FF", so other addresses skip the whole payment setup.
                    if(equipment.address!!.length == 17) {
                        set2can = true
                        paymentController = PaymentController.getInstance()
                        paymentController?.onCreate(ctx, null)
                        paymentController?.setSingleStepEMV(true)
                        paymentController?.setRepeatOnError(false)
                        // These are static settings on PaymentController, so they apply to every
                        // user of the class, not just this instance.
                        PaymentController.MAX_EMV_RETRIES = 0
                        PaymentController.CONNECTION_LOST_RETRIES = 5
                        PaymentController.CONNECTION_LOST_TIMEOUT = 0
                        PaymentController.setClientProductCode("norvilio")
                        val btAddress = equipment.address
                        val customParams = Hashtable<String, Any>()
                        // Passed to setCustomReaderParams below with the key exactly as written.
                        customParams["NOTUP"] = true
                        // A failure in credentials or reader setup is only printed; authorisation
                        // is still launched afterwards.
                        try {
                            paymentController?.setCredentials(cafe.tclogin, cafe.tcpass)
                            paymentController?.setReaderType(ctx, PaymentController.ReaderType.valueOf("P17"), btAddress)
                            paymentController?.setCustomReaderParams(customParams);
                        } catch (exception: PaymentControllerException) {
                            exception.printStackTrace()
                        }
                        // auth runs on the IO dispatcher; its result, or a null left by a caught
                        // exception, is in apiAuthResult before showBluetoothAuth runs on the main
                        // thread.
                        GlobalScope.launch(Dispatchers.IO) {
                            try {
                                apiAuthResult = paymentController?.auth(ctx)
                            } catch (exception: PaymentControllerException) {
                                exception.printStackTrace()
                            }
                            withContext(Dispatchers.Main){
                                showBluetoothAuth(this@MainActivity)
                            }
                        }
                    }
                }
            }


        }
    }

    /**
     * Initialises the Atol cash register and the Shtrih fiscal printer, reads their data
     * in the background and sends it to the server.
     */
    fun findKkm() {

            // Only the first tip-1 entry is used, even if several are stored.
            val equipmentsKkm = Equipment.getFromBaseListByTip(1, ctx)
            if (equipmentsKkm.size > 0) {
                kkmPresent = true
                atolPrinter = Atol()
                fptr = Fptr(ctx)
                // Init happens on the calling thread; only reading the register info moves to IO.
                atolPrinter!!.init(fptr!!, equipmentsKkm[0])
                GlobalScope.launch(Dispatchers.IO) {
                    kkm = atolPrinter!!.getInfoKKM(fptr!!)
                    // An empty state skips saving and sending, but the info message is still built
                    // and shown.
                    if (kkm.state.length > 0) {
                        kkm.saveToBase(ctx)
                        sendKkmToServer(kkm)
                    }
                    val message = String.format(
                        "ККМ ЗН: %s\nРН: %s\nОФД: %s\nФН: %s\nФДД: %s",
                        kkm.znum,
                        kkm.regnum,
                        kkm.ofd,
                        kkm.fnnum,
                        kkm.fdd
                    )
                    withContext(Dispatchers.Main){
                        showKkmInfo(this@MainActivity, message)
                    }
                }

            }
            // Checked independently of the Atol branch, so both registers can be set up and kkm
            // ends as whichever coroutine assigns it last.
            val equipmentsKkmShtrih = Equipment.getFromBaseListByTip(12, ctx)
            if (equipmentsKkmShtrih.size > 0) {
                    // The Shtrih path needs the storage permission; without it the entry is
                    // silently ignored and kkmPresent keeps its earlier value.
                    if (isStoragePermissionGranted()) {
                        kkmPresent = true
                        shtrihPrinter = Shtrih()
                        // The FiscalPrinter instance is cast to FiscalPrinterControl113 before
                        // wrapping; a failed cast throws here, outside the try block.
                        shtrih = ShtrihFiscalPrinter(FiscalPrinter() as FiscalPrinterControl113)
                        val props = shtrihPrinter!!.init(equipmentsKkmShtrih!![0]);
                        // configure, connect and getInfoKKM must run in this order, since reading
                        // needs a connected printer.
                        GlobalScope.launch(Dispatchers.IO) {
                            try {
                                Shtrih.configure("ShtrihFptr", ctx, props!!)
                                shtrihPrinter!!.connect(shtrih!!)
                                kkm = shtrihPrinter!!.getInfoKKM(shtrih!!)
                                // Unlike the Atol branch, success here is judged by a non-empty
                                // serial number rather than state.
                                if (kkm.znum.length > 0) {
                                    kkm.saveToBase(ctx)
                                    sendKkmToServer(kkm)
                                }
                                val message = String.format(
                                        "ККМ ЗН: %s\nРН: %s\nОФД: %s\nФН: %s\nФДД: %s",
                                        kkm.znum, kkm.regnum, kkm.ofd, kkm.fnnum, kkm.fdd
                                )
                                withContext(Dispatchers.Main){
                                    showShtrihInfo(this@MainActivity, message)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                withContext(Dispatchers.Main){
                                    showShtrihError(this@MainActivity)
                                }
                            }
                        }
                    }
            }
    }



}
