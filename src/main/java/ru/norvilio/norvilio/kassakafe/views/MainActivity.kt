/*
 * Holds the state of the single activity that hosts the app's screens and links them to outside
 * devices and services. The class implements the interaction interface of every fragment, the
 * navigation drawer listener, ServiceConnection, SerialListener and the ApiCrpt verification
 * listener. Fragments, the bound service, incoming serial data and verification results therefore
 * all call back into this one object. Its fields keep what those callbacks share: fragment
 * references, Bluetooth scanner and scale connections, fiscal and label printers, TCP links to
 * monitors and the kitchen, and payment-terminal state. Every lateinit field must be assigned
 * before its first read, or Kotlin throws UninitializedPropertyAccessException.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.shtrih.fiscalprinter.ShtrihFiscalPrinter
import ibox.pro.sdk.external.PaymentController
import ibox.pro.sdk.external.PaymentControllerException
import ibox.pro.sdk.external.entities.APIAuthResult
import ibox.pro.sdk.external.entities.Account
import ibox.pro.sdk.external.entities.TransactionItem
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Hashtable
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import jpos.FiscalPrinter
import jpos.FiscalPrinterControl113
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Action
import ru.norvilio.norvilio.kassakafe.models.Answer
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Atol
import ru.norvilio.norvilio.kassakafe.models.Barcode
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Cafe
import ru.norvilio.norvilio.kassakafe.models.CashCheck
import ru.norvilio.norvilio.kassakafe.models.CashProduct
import ru.norvilio.norvilio.kassakafe.models.Chut
import ru.norvilio.norvilio.kassakafe.models.CodeSend
import ru.norvilio.norvilio.kassakafe.models.DataResive
import ru.norvilio.norvilio.kassakafe.models.DataResiveSellerDoc
import ru.norvilio.norvilio.kassakafe.models.DataResiveSmena
import ru.norvilio.norvilio.kassakafe.models.EndDate
import ru.norvilio.norvilio.kassakafe.models.Equipment
import ru.norvilio.norvilio.kassakafe.models.Inventarisation
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Kkm
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.Numerator
import ru.norvilio.norvilio.kassakafe.models.Option
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.PayPlan
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Printer.Companion.probelCheck
import ru.norvilio.norvilio.kassakafe.models.Seller
import ru.norvilio.norvilio.kassakafe.models.SellerPrice
import ru.norvilio.norvilio.kassakafe.models.SendBarcode
import ru.norvilio.norvilio.kassakafe.models.SendFindBarcode
import ru.norvilio.norvilio.kassakafe.models.SendInventar
import ru.norvilio.norvilio.kassakafe.models.SendKkm
import ru.norvilio.norvilio.kassakafe.models.SendMooverDoc
import ru.norvilio.norvilio.kassakafe.models.SendOrders
import ru.norvilio.norvilio.kassakafe.models.SendPayPlans
import ru.norvilio.norvilio.kassakafe.models.SendPosition
import ru.norvilio.norvilio.kassakafe.models.SendPrice
import ru.norvilio.norvilio.kassakafe.models.SendQuery
import ru.norvilio.norvilio.kassakafe.models.SendQueryProduct
import ru.norvilio.norvilio.kassakafe.models.SendQuerySbpQr
import ru.norvilio.norvilio.kassakafe.models.SendSellerDoc
import ru.norvilio.norvilio.kassakafe.models.SendWriteOff
import ru.norvilio.norvilio.kassakafe.models.SendZakaz
import ru.norvilio.norvilio.kassakafe.models.Shtrih
import ru.norvilio.norvilio.kassakafe.models.Smena
import ru.norvilio.norvilio.kassakafe.models.SmenaProduct
import ru.norvilio.norvilio.kassakafe.models.Tabel
import ru.norvilio.norvilio.kassakafe.models.Timesend
import ru.norvilio.norvilio.kassakafe.models.WriteOff
import ru.norvilio.norvilio.kassakafe.utils.Constants
import ru.norvilio.norvilio.kassakafe.utils.Controller
import ru.norvilio.norvilio.kassakafe.utils.DateUtils
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener
import ru.norvilio.norvilio.kassakafe.utils.SerialService
import ru.norvilio.norvilio.kassakafe.utils.SerialSocket
import ru.norvilio.norvilio.kassakafe.utils.SocketClient
import ru.norvilio.norvilio.kassakafe.utils.SocketKlient
import ru.norvilio.norvilio.kassakafe.utils.SocketServer
import ru.norvilio.norvilio.kassakafe.utils.Socketmanager
import ru.obvonex.drivers10.fptr.Fptr
import ru.obvonex.drivers10.fptr.IFptr

/**
 * Each listener interface listed here obliges the class to implement its methods, so adding or
 * removing one changes which callbacks the activity must provide.
 */
class MainActivity : AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener,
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
        ServiceConnection, SerialListener,
        ApiCrpt.OnVerificationResultListener {


    // A lateinit property holds no value after construction and is assigned later, once the view
    // or dependency exists; reading it before that assignment throws instead of returning null.
    lateinit var toolbar: Toolbar
    lateinit var cafe: Cafe
    // Starts as an empty Personal instance rather than null, so reads need no null check even
    // before another record is assigned.
    var personal = Personal()
    lateinit var norvilioApi: NorvilioApi
    var registered = ""
    lateinit var manager: FragmentManager
    lateinit var transaction: FragmentTransaction
    lateinit var frame2: FrameLayout
    lateinit var numerator: Numerator
    // The fragment references are nullable and start null, so any code that reads one must handle
    // the case where that fragment has not been created.
    var katalogFragment: KatalogFragment? = null
    var authorFragment: AuthorisationFragment? = null
    var basketFragment: BasketFragment? = null
    var amountFragment: AmountFragment? = null
    var dateTimeFragment: DateTimeFragment? = null
    var settingsFragment: SettingsFragment? = null
    private var weightFragment: WeightFragment? = null
    lateinit var ctx: Context
    // A java.util.Timer runs its tasks on one background thread that keeps running until cancel()
    // is called, so replacing either timer reference without cancelling the old timer leaves its
    // tasks running.
    var myTimer: Timer? = null
    var timerWeght: Timer? = null
    var timesend: Timesend? = null

    //Bluetooth
    var needBluetooth: Boolean = false
    var bluetoothAdapter: BluetoothAdapter? = null
    lateinit var myUUID: UUID
    // This string is the well-known Serial Port Profile service UUID, and it must match exactly
    // for an RFCOMM socket to reach an SPP device.
    val uuid_spp = "00001101-0000-1000-8000-00805F9B34FB"    //UUID для BLUETOOTH

    // The connection threads and the scale's streams start null, so every use must check for a
    // missing thread or stream.
    var myThreadConnectedScan: ThreadConnectedScanner? = null
    var myThreadConnectedWeit: ThreadConnectedWeight? = null
    var connectedInputStreamWeight: InputStream? = null
    var connectedOutputStreamWeight: OutputStream? = null
    // Collects raw byte chunks in a plain ArrayList, which is not synchronized, so filling it on
    // one thread and reading it on another needs outside coordination.
    var bufferWeightBLE = ArrayList<ByteArray>()
    var sb: StringBuilder? = null
    var equipmentsBlutooth = ArrayList<Equipment>()
    private var equipmentsEthernet = ArrayList<Equipment>()
    private var scanerAddress = ""
    private var weightAddress = ""
    private var cookScanerAddress = "00:00:00:00:00:00"
    var weightSendValue: String = ""
    var kkmFind = false
    var kkmFree: Boolean = false
    var kkm = Kkm()
    var firstPay = true
    var internetFree = true
    var chanalFree = true
    var cookFree = true
    private var monCookFree = true
    private var monOrderFree = true
    private var monBuyerFree = true
    lateinit var inputText: String


    var isPrinting = false
    var printer: Printer? = null
    var labelPrinter: Printer? = null
    // The printer drivers are kept side by side: a Shtrih model with its ShtrihFiscalPrinter
    // driver, an IFptr with the Atol model, and generic receipt and label Printer objects. All of
    // them start null and must be checked before use.
    var shtrihPrinter: Shtrih? = null
    var fptr: IFptr? = null
    var atolPrinter: Atol? = null
    var shtrih: ShtrihFiscalPrinter? = null
    var printerPresent = false
    var kkmPresent = false
    var printerLabel = false
    private var imgSpinner: ImageView? = null
    private var spinRotation: RotateAnimation? = null
    var weightPresent = false
    private var scanPresent = false
    private var bLEWeight = false
    private var connectedBLE = false
    var isRequiresSignature = false
    private var sumCloseSmena: String = ""
    var smenaOpen = false
    private var alertWait: AlertDialog? = null
    var product: Item? = null
    var option: Option? = null
    private var serialService: SerialService? = null
    private var serialSocket: SerialSocket? = null
    // Must be created before the first beep is played, since a lateinit MediaPlayer read earlier
    // throws.
    lateinit var mPlayBeep: MediaPlayer

    val REGISTERED = "registered"
    // These request codes must stay distinct from one another, because a result callback can only
    // tell which request returned by comparing this integer.
    private val REQ_ENABLE_BT = 1
    private val REQ_EXTERNAL_STORAGE = 2
    private val REQ_INSTALL_PACKAGES = 3
    private val GET_UNKNOWN_APP_SOURCES = 4
    private val GET_COARSE_PERMISSION = 5
    private val GET_ENABLE_CAMERA = 15


    var menuSelected = 0

    private var deviceScanner: BluetoothDevice? = null

    private var deviceWeight: BluetoothDevice? = null

    var operationSmena = false
    var barcodeInvaOrWriteoff = false

    lateinit var btBuyerMon: MenuItem
    lateinit var btOrderMon: MenuItem
    lateinit var btCookMon: MenuItem
    lateinit var btServer: MenuItem
    lateinit var btCook: MenuItem
    lateinit var btKkm: MenuItem
    lateinit var btScan: MenuItem
    lateinit var btWeit: MenuItem
    lateinit var btReceipt: MenuItem
    lateinit var btSett: MenuItem
    // The server and the four socket clients start null, and the cook client is public while the
    // three monitor clients stay private to the activity.
    var mServer: SocketServer? = null
    lateinit var mSockManager: Socketmanager
    lateinit var mSockManagerMonitor: Socketmanager
    var mTcpClientCook: SocketClient? = null
    private var mTcpClientMonCook: SocketClient? = null
    private var mTcpClientMonOrder: SocketClient? = null
    private var mTcpClientMonBuyer: SocketClient? = null

    private var back_pressed: Long = 0

    private var steeker: Boolean = false
    var set2can = false

    var setMonitorBuyer = false
    var setMonitorCook = false
    var setMonitorOrder = false
    private var monitorCook: Equipment? = null
    var setPovar = false

    var adminMode = false
    var switchKeyboard = 0
    var amountFrag: String = ""
    var editedText1: String = ""
    var editedText2: String = ""

    var deliverers = false

    // The code scanner starts null and must be checked before it is used.
    private var mCodeScanner: CodeScanner? = null
    var waterList = ArrayList<Personal>()
    private var myIpAddress = ""
    // These are plain java.util collections, which are not thread-safe, so any access from more
    // than one thread must be guarded, for example by holding one of the ReentrantLocks declared
    // below.
    var orderToWaiter = HashMap<String, String>()
    var toCook = HashMap<String, String>()
    var toMonCook = HashMap<String, String>()
    var toMonOrder = HashMap<String, String>()
    private var toMonBuyer = ArrayList<String>()
    private var ipMonitorBuyer = "0"
    private var ipMonitorCook = "0"
    private var ipMonitorOrder = "0"
    private var ipPovar = "0"
    // Each destination has its own ReentrantLock, so a thread holding one never blocks threads
    // that need only another. Reentrancy lets the thread that already holds a lock acquire it
    // again without deadlocking, but every lock() must be matched by an unlock().
    var rlockPrinter = ReentrantLock()
    var rlockWaiter = ReentrantLock()
    var rlockCook = ReentrantLock()
    var rlockMonCook = ReentrantLock()
    var rlockMonOrder = ReentrantLock()
    private var rlockMonBuyer = ReentrantLock()
    var printers = ArrayList<Printer>()
    private var monitors = ArrayList<Printer>()

    lateinit var openOrdersTip: String
    lateinit var openOrdersParam: String
    var wsend = ""
    var myThreadConnectBTScan: ThreadConnectBTScanner? = null
    var myThreadConnectBTWeight: ThreadConnectBTWeight? = null

    var notSleep = true
    var newBarcode: String = ""
    private var newBarcodeProduct: String = ""

    private var newBarcodeCatalog: Int = 0

    // The payment controller, transaction item and account start null, while the client and bank
    // strings start empty rather than null.
    var paymentController: PaymentController? = null
        // Other classes can read the controller but only this activity assigns it.
        private set
    var clientName: String = ""
    var clientLegalName: String = ""
    var clientPhone: String = ""
    var bankName: String = ""
    var transactionItem: TransactionItem? = null
    var clientWeb: String = ""
    var removingMark = false
    var waitTerminalAnswer = false
    var account: Account? = null
    // Other classes can read the authorisation result, but only this activity can assign it,
    // because the setter is private.
    var apiAuthResult: APIAuthResult? = null
        private set
    // Fixes the currency handed to the payment SDK to roubles for every payment this activity
    // starts.
    val CURRENCY = PaymentController.Currency.RUB
    var isSBP = false
    var pathToApk: String = ""
    private var fiscalKassas = ArrayList<Kassa>()
    var actions = ArrayList<Action>()
    var printReceipt: Boolean = true
    // Created by the field initializer during construction, which runs before onCreate, so this
    // instance exists before the activity has a usable context.
    var apiCrpt: ApiCrpt = ApiCrpt()


    // Changes the icon only while scanPresent is true and never touches visibility, so with
    // scanPresent false the scan item keeps whatever icon it had.
    fun setColorScan(set: Boolean){
        try {
            if(scanPresent){
                if (set) {
                    // getDrawable(int, Theme) exists from API 21, so on older devices the icon is
                    // left unchanged instead of being swapped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btScan.icon = resources.getDrawable(R.drawable.qr_green, null)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btScan.icon = resources.getDrawable(R.drawable.qr_red, null)
                }
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Unlike the monitor items, the KKM icon is set on every call with no flag check, and its
    // visibility is never changed here.
    fun setColorKkm(set: Boolean) {
        try {
            if (set) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    btKkm.icon = resources.getDrawable(R.drawable.print_green, null)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    btKkm.icon = resources.getDrawable(R.drawable.print_red, null)
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Takes no argument and reads its state from fields. For example, a non-empty weightAddress
    // with weightPresent false makes the item visible with the red icon, while an empty
    // weightAddress hides the item whatever weightPresent holds.
    fun setColorWeight(){
        try {
            if(weightAddress.isNotEmpty()) {
                btWeit.isVisible = true
                if (weightPresent) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btWeit.icon = resources.getDrawable(R.drawable.weight_green, null)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btWeit.icon = resources.getDrawable(R.drawable.weight_red, null)
                }
            }else{
                btWeit.isVisible = false
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Shows or hides the settings item; it is the only method here that changes visibility alone
    // and never an icon.
    fun setActivSett(set: Boolean){
        try {
            btSett.isVisible = set
        }catch (e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // With setMonitorCook false the item is hidden and set is ignored; with it true the item is
    // shown, and set=true gives the green icon while set=false gives the red one.
    fun setColorCookMon(set: Boolean){
        try{
            if(setMonitorCook){
                btCookMon.isVisible = true
                if(set){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btCookMon.icon = resources.getDrawable(R.drawable.moncook_green, null)
                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btCookMon.icon = resources.getDrawable(R.drawable.moncook_red, null)
                }
            }else{
                btCookMon.isVisible = false
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Follows the same rule as setColorCookMon, but is gated by setMonitorOrder.
    fun setColorOrderMon(set: Boolean){
        try{
            if(setMonitorOrder){
                btOrderMon.isVisible = true
                if(set){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btOrderMon.icon = resources.getDrawable(R.drawable.monorder_green, null)
                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btOrderMon.icon = resources.getDrawable(R.drawable.monorder_red, null)
                }
            }else{
                btOrderMon.isVisible = false
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Follows the same rule as setColorCookMon, but is gated by setMonitorBuyer.
    fun setColorBuyerMon(set: Boolean){
        try{
            if(setMonitorBuyer){
                btBuyerMon.isVisible = true
                if(set){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btBuyerMon.icon = resources.getDrawable(R.drawable.monbuyer_green, null)
                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btBuyerMon.icon = resources.getDrawable(R.drawable.monbuyer_red, null)
                }
            }else{
                btBuyerMon.isVisible = false
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Follows the same rule as setColorCookMon, but is gated by setPovar.
    fun setColorCook(set: Boolean){
        try{
            if(setPovar){
                btCook.isVisible = true
                if(set){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btCook.icon = resources.getDrawable(R.drawable.cook_green, null)
                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btCook.icon = resources.getDrawable(R.drawable.cook_red, null)
                }
            }else{
                btCook.isVisible = false
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Visibility follows cafe.stat rather than a private flag, so the server item is hidden
    // whenever cafe.stat is false, whatever status is passed.
    fun setColorServer(set: Boolean){
        try{
            if(cafe.stat) {
                btServer.isVisible = true
                if (set) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btServer.icon = resources.getDrawable(R.drawable.server_green, null)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btServer.icon = resources.getDrawable(R.drawable.server_red, null)
                }
            }else{
                btServer.isVisible = false
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Like setColorKkm, this only swaps the icon and never changes the receipt item's visibility.
    fun setColorReceipt(set: Boolean){

        try {
            if (set) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    btReceipt.icon = resources.getDrawable(R.drawable.receipt_green, null)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    btReceipt.icon = resources.getDrawable(R.drawable.receipt_red, null)
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        // Items are bound by index, so R.menu.main must keep this order: 0 server, 1 cook, 2 cook
        // monitor, 3 order monitor, 4 buyer monitor, 5 settings, 6 register, 7 weight, 8 scanner,
        // 9 receipt.
        btServer = menu.getItem(0)
        btCook = menu.getItem(1)
        btCookMon = menu.getItem(2)
        btOrderMon = menu.getItem(3)
        btBuyerMon = menu.getItem(4)
        btSett = menu.getItem(5)
        btKkm = menu.getItem(6)
        btWeit = menu.getItem(7)
        btScan = menu.getItem(8)
        btReceipt = menu.getItem(9)
        // Every indicator starts off except register and receipt, which follow their flags. For
        // example, if kkmFind is already true when the menu is rebuilt, the register button shows
        // as found.
        setColorServer(false)
        setColorCook(false)
        setColorCookMon(false)
        setColorOrderMon(false)
        setColorBuyerMon(false)
        setColorScan(false)
        setColorWeight()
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
                    setColorWeight()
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



    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(R.style.AppTheme) // Меняем тему
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // This lookup must follow setContentView, because the view does not exist before the
        // layout is set.
        frame2 = findViewById(R.id.frame2)

        // ctx is assigned first because every getFromBase and saveToBase call below takes it.
        ctx = this
        cafe = Cafe().getFromBase(ctx)
        // при первом включении создадим кафе
        if (cafe.idcafe.isEmpty()) {
            // These defaults apply only when the stored cafe has an empty idcafe; saving them
            // means the next launch skips this block.
            cafe.idcafe = "1"
            cafe.name = "1"
            cafe.namecafe = "Кафе России"
            cafe.ctype = "0"
            cafe.phone = "0"
            cafe.body = ""
            cafe.token = ""
            cafe.crpt = ""
            cafe.footerChek = ""
            cafe.bannerChek = ""
            cafe.printer = 1
            cafe.sklad = 3
            cafe.cookIp = "0"
            cafe.tclogin = "demo@agent.example"
            cafe.tcpass = "TC_PASSWORD_PLACEHOLDER"
            cafe.useTable = false
            cafe.useWaiter = false
            cafe.useDelivery = false
            cafe.routFr = false
            cafe.stat = false
            cafe.schet = false
            cafe.kkmprint = "False"
            cafe.saveToBase(ctx)
            // The seeded Timesend is read back from the base a few lines later, so the saved
            // timestamp is what the rest of the activity sees.
            timesend = Timesend()
            timesend!!.timestamp = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
            timesend!!.saveToBase(ctx)
        }
        // This is a substring test, so ctype "4" clears firstPay, "2" leaves it true, and a
        // multi-character value such as "14" also matches.
        if ("01468".contains(cafe.ctype!!)) {
            firstPay = false
        }
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // The bar shows the cafe name, with the register name as its subtitle.
        actionBar!!.title = cafe.namecafe
        actionBar.subtitle = "Касса " + cafe.name


        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawer, toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        // syncState aligns the hamburger icon with the drawer's current open or closed state.
        toggle.syncState()

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        // признак регистрации из сохранённого состояния
        registered = if (savedInstanceState != null) object {
            // The result is the string saved under "registered", or "false" when there is no
            // bundle or the key is absent.
            override fun toString(): String = savedInstanceState.getString("registered") ?: "false"
        }.toString() else "false"

        norvilioApi = Controller.api
        timesend = Timesend().getFromBase(ctx)
        katalogFragment = KatalogFragment()
        basketFragment = BasketFragment()
        // проверить смена открыта или нет
        numerator = Numerator().getFromBase(ctx)
        numerator.numBasOpen = ""
        numerator.numSmenaSelect = numerator.smena
        numerator.saveToBase(ctx)
        openOrdersTip = "open"
//		mSockManager - для заказа
        this.mSockManager = Socketmanager()
//		mSockManagerMonitor - для отправки сообщений на монитор
        this.mSockManagerMonitor = Socketmanager()


        printerPresent = false

        if (cafe.cookIp?.length!! >= 8) {
            setPovar = true
            ipPovar = cafe.cookIp!!
        }

        val persList = Personal.getFromBaseListDeliverer(ctx)
        // Deliverers are considered present when at least one deliverer record exists.
        deliverers = persList.size > 0

        manager = supportFragmentManager

        fiscalKassas = Kassa.getFromBaseForFiscal(ctx)
        actions = Action.getFromBaseList(ctx)

        // ищем все оборудование
        equipmentsBlutooth = Equipment.getFromBaseListByInterf(2, ctx)
        equipmentsEthernet = Equipment.getFromBaseListByInterf(0, ctx)

        if (equipmentsBlutooth.size > 0) {
            needBluetooth = true
        }

        // Bluetooth discovery starts only when at least one Bluetooth equipment record exists.
        if (equipmentsBlutooth.size > 0) {
            findBluetooth()
        }

        // Each entry matches at most one branch and unknown tips are ignored; when a tip repeats,
        // the later entry's address overwrites the earlier one.
        if (equipmentsEthernet.size > 0) {
            for (i in 0 until equipmentsEthernet.size) {
                val eq =  equipmentsEthernet[i]
                if (eq.tip == 6) {
                    setMonitorBuyer = true
                    ipMonitorBuyer = eq.address
                } else if (eq.tip == 7) {
                    setMonitorCook = true
                    ipMonitorCook = eq.address
                    monitorCook = eq
                } else if (eq.tip == 8) {
                    setMonitorOrder = true
                    ipMonitorOrder = eq.address
                } else if (eq.tip == 0) {
                    printerPresent = true
                } else if (eq.tip == 10) {
                    // если есть принтер этикеток
                    labelPrinter =Printer().getFromBaseLabel(eq.id, ctx)
                    printerLabel = true
                }
            }
        }

        // The flag is reset before findKkm so that only a fresh search can set it.
        kkmPresent = false
        findKkm()

// определим свой IP адрес
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val myIp = wifiManager.connectionInfo.ipAddress
        myIpAddress = String.format("%d.%d.%d.%d",
            myIp and 0xff,
            myIp shr 8 and 0xff,
            myIp shr 16 and 0xff,
            myIp shr 24 and 0xff)
// нет ли режима изменения этикетки

        removingMark = false
        if (cafe.crpt.length > 0) {
            // Initialisation runs on the IO dispatcher so network and database work stays off the
            // main thread.
            CoroutineScope(Dispatchers.IO).launch {
                apiCrpt.init(cafe.crpt, kkm.znum, ctx)
            }
        }
        mPlayBeep = MediaPlayer.create(this@MainActivity, R.raw.beep) //звук отправки сообщения
        // Looping is off, so each start plays the beep once.
        mPlayBeep.isLooping = false

        // socket server
        if (mServer == null) {
            // The null check keeps a second server from being started if this code runs again on
            // the same instance.
            mServer = SocketServer { message, socketKlient -> parseMessage(message, socketKlient) }
            mServer!!.start()
        }
        // проверяем смена открыта или закрыта
        val smena = Smena().getFromBase(numerator.smena, ctx)

        // The stored shift counts as open only once opened (openDate is not "0") and while
        // closeDate is the string "0"; pending data is then pushed with sendToServer.
        if (smena.openDate != "0" && smena.closeDate == "0") {
            smenaOpen = true
            sendToServer()
        }
        if (registered == "false") {
            // On first launch the token was seeded empty, so the demo update path runs; with a
            // token, authorisation is requested instead.
            if (cafe.token.isEmpty()) showUpdateDemo() else openFragmentAuthorisation()
        } else {

            // Registered sessions connect to the cook first and then open the starting fragments.
            if (setPovar) {
                connectToCook()
            }
            startFirstFragments()
        }
    }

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
                                findBluetoothResult(this@MainActivity)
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
                        findKkmFound(this@MainActivity, message)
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
                                    findKkmZnum(this@MainActivity, message)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                withContext(Dispatchers.Main){
                                    kkmNotConnected(this@MainActivity)
                                }
                            }
                        }
                    }
            }
    }

    // Finds the current screen by checking tagged fragments in a fixed order, and the first
    // visible one wins. The open drawer and the authorisation screen are tested before any screen,
    // and the catalogue comes last.
    override fun onBackPressed() {
        // Get DrawerLayout
        operationSmena = false
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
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
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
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
    // onRestart starts it again.
    override fun onStop(){
        super.onStop()
        if (myTimer!=null) {
            myTimer!!.cancel()
            myTimer = null
        }
    }

    override fun onRestart() {
        super.onRestart()
        sendToServer()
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
                // Denial sends the user to the app's own settings, where the camera can be allowed.
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }
        } else if (requestCode == GET_COARSE_PERMISSION){
            // Bluetooth search runs once both location permissions are granted; asking again on a
            // denial would repeat the request without end.
            if (grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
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

    // One CodeScanner is created lazily and reused on later calls, but the callbacks are set again
    // each time. The scanner view is brought to the front of frame2 so it covers the other content
    // while scanning.
    private fun startScanning() {
        val scannerView = frame2.findViewById<CodeScannerView>(R.id.scanner_view)
        scannerView.bringToFront()
        scannerView.visibility = View.VISIBLE
        if (mCodeScanner == null) {
            mCodeScanner = CodeScanner(this, scannerView)
        }
        // The beep and the yellow toast are posted to the UI thread, while barcodeProcess runs on
        // the thread that delivers the decode result.
        mCodeScanner!!.setDecodeCallback {
            runOnUiThread {
                mPlayBeep!!.start()
                val text = it.text
                yellowToast(text)
            }
            var barcode = it.text
            // A leading group-separator character marks GS1 data. It is stripped before
            // processing, so a text of GS followed by "ABC" becomes "ABC".
            if (barcode[0].toString() == "\u001D") {
                Log.e("barcode", "GS1")
                barcode = barcode.substring(1)
            }
            try {
                barcodeProcess(barcode)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
        // A long press hides the scanner. Returning false leaves the long click unconsumed.
        scannerView.setOnLongClickListener{
            stopScanning()
            false
        }
        // A tap restarts the preview, so the same item can be scanned again.
        scannerView.setOnClickListener{
            mCodeScanner!!.startPreview()
        }
        mCodeScanner!!.startPreview()
    }

    // The view is made INVISIBLE, not GONE, so it keeps its place in the layout. The safe call
    // skips stopping the preview if no scanner was ever created.
    private fun stopScanning() {
        val scannerView = frame2.findViewById<CodeScannerView>(R.id.scanner_view)
        scannerView.visibility = View.INVISIBLE
        mCodeScanner?.stopPreview()
    }

    // The null check keeps one server for the whole life of the activity, even when onStart runs
    // again. Each incoming message goes to parseMessage together with the client socket that sent
    // it. The result of the enable request comes back under REQ_ENABLE_BT.
    override fun onStart() {
        if (mServer ==null) {
            mServer = SocketServer { message, socketKlient ->
                parseMessage(message, socketKlient)
            }
            mServer!!.start()
        }
        if (needBluetooth) {
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter!!.isEnabled) {
                    val enableBluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(enableBluetoothIntent, REQ_ENABLE_BT)
                }
            }
        }
        if (setPovar) {
           connectToCook()
        }
        super.onStart()
    }

    // Every call builds a new SerialSocket and SerialService. Any exception is passed to
    // onSerialConnectError, including the one thrown when deviceWeight is null.
    private fun connectBLE() {
        try {
            serialSocket = SerialSocket()
            serialService = SerialService()
            bindService(Intent(this, SerialService::class.java), this, BIND_AUTO_CREATE)
            serialService!!.connect(this, "Connected to $weightAddress")
            serialSocket!!.connect(this, serialService, deviceWeight!!)
        } catch (e: java.lang.Exception) {
            onSerialConnectError(e)
        }
    }

    // This only works after connectBLE has assigned both objects, because they are dereferenced
    // with !!.
    private fun disconnectBLE() {
        connectedBLE = false
        serialSocket!!.disconnect()
        serialService!!.disconnect()
    }

    // The catalog is opened first, then the basket.
    fun startFirstFragments() {
        openFragmentKatalog()
        openFragmentBasket()
    }

    // The list is rebuilt from scratch for the current shift, numerator.smena. A waiter is added
    // for each of the shift's timesheet rows whose idpers matches the waiter's id as a string and
    // whose cdate is "0". Two such rows for one waiter add that waiter twice.
    fun makeWaiterList() {
        waterList.clear()
        val waiters = Personal.getFromBaseListWaiters(ctx)
        val tabels = Tabel.getFromBaseList(numerator.smena,ctx)
        for (tabel in tabels) {
            for (waiter in waiters) {
                if (tabel.idpers.toString() == waiter.id.toString()) {
                    if (tabel.cdate == "0") {
                        waterList.add(waiter)
                    }
                }
            }
        }
    }

    //списание остатков по заказу
    fun outProducts(order: Order) {
        // For each product, the stock row of the current shift is loaded and its keys are set
        // again, so saveToBase writes to this shift and product. Products whose option contains
        // "весовой" count amount as it is. Other products count portion × amount: portion 0.5 and
        // amount 4 add 2 to outCol and take 2 from closeCol. When make is "True", the same
        // quantity is also added to inCol.
        for (prod in order.products) {
            val rem = SmenaProduct().getFromBase(numerator.smena, prod.pid, ctx)
            rem.numSmena = numerator.smena
            rem.idProduct = prod.pid
            if (prod.option.contains("весовой")) {
                rem.outCol = rem.outCol + prod.amount
                if (prod.make == "True") {
                    rem.inCol = rem.inCol + prod.amount
                }
                rem.closeCol = rem.closeCol - prod.amount
            } else {
                rem.outCol = rem.outCol + (prod.portion * prod.amount)
                if (prod.make == "True") {
                    rem.inCol = rem.inCol + (prod.portion * prod.amount)
                }
                rem.closeCol = rem.closeCol - (prod.portion * prod.amount)
            }
            rem.saveToBase(ctx)
        }
    }

    //подключение повара
    internal fun connectToCook() {
        // The client is created and run inside an IO coroutine, so mTcpClientCook is assigned only
        // once that coroutine starts. If a client already exists and is running, the cook
        // indicator is recolored on the UI thread instead.
        if ((mTcpClientCook == null) and (registered == "true")) {
            GlobalScope.launch(Dispatchers.IO) {
                mTcpClientCook = SocketClient(ipPovar, Constants.COOK_PORT, MainActivityConnectToCookClosure1x1(this@MainActivity))
                mTcpClientCook!!.run()
            }
        } else {
            if ((mTcpClientCook!= null)&&(mTcpClientCook!!.isRunning())) {
                runOnUiThread {
                    setColorCook(true)
                }
            }
        }
    }

    //connect to monitor cook
    private fun connectToMonCook() {
        // Like the other monitor connectors, this builds its client only once. It sends each
        // message from the monitor to its own MessageReceived handler.
        if (mTcpClientMonCook == null) {
            GlobalScope.launch(Dispatchers.IO) {
                mTcpClientMonCook = SocketClient(ipMonitorCook,Constants.MON_PORT, MainActivityConnectToMonCookClosure1x1(this@MainActivity))
                mTcpClientMonCook!!.run()
            }
        }
    }

    //connect to monitor orders
    private fun connectToMonOrder(){
        if (mTcpClientMonOrder == null) {
            GlobalScope.launch(Dispatchers.IO) {
                mTcpClientMonOrder = SocketClient(ipMonitorOrder,Constants.MON_PORT, MainActivityConnectToMonOrderClosure1x1(this@MainActivity))
                mTcpClientMonOrder!!.run()
            }
        }
    }

    //connect to monitor buyer
    private fun connectToMonBuyer(){
        if (mTcpClientMonBuyer == null) {
            GlobalScope.launch(Dispatchers.IO) {
                mTcpClientMonBuyer =
                    SocketClient(ipMonitorBuyer, Constants.MON_PORT, MainActivityConnectToMonBuyerClosure1x1(this@MainActivity))
                mTcpClientMonBuyer!!.run()
            }
        }
    }
    // The order is turned into JSON before the lock is taken, so the lock is held only for the map
    // write. If cookFree is set, sendOrderListToCook(0) runs.
    fun addToCook(orderSend: Order) {
        val messageSend = Gson().toJson(orderSend)
        rlockCook.lock()
        toCook.put(Constants.COOK_ORDER + orderSend.order, Constants.COOK_ORDER + messageSend)
        rlockCook.unlock()
        if (cookFree) {
            sendOrderListToCook(0)
        }
    }
    // The key is waiter + SEND_ORDER + order number, so each waiter keeps one pending message per
    // order. The stored value is SEND_ORDER followed by the order JSON.
    fun addOrderToWaiter(orderSend: Order) {
        val messageSend = Gson().toJson(orderSend)
        val keyWaiter = orderSend.waiter.toString()
        rlockWaiter.lock()
        orderToWaiter.put(keyWaiter + Constants.SEND_ORDER + orderSend.order,
            Constants.SEND_ORDER + messageSend)
        rlockWaiter.unlock()
        if (chanalFree) {
            sendOrderListToWaiter(0)
        }
    }
    // The message copies only order, state and time, and keeps just the products whose sklad
    // matches monitorCook.idSklad as a string. If no product matches, nothing is queued.
    fun addToCookMonitor(order: Order) {
        val message = Order()
        message.order = order.order
        message.state = order.state
        message.time = order.time
        val goods = ArrayList<Basket>()
        for (pr in order.products) {
            if (pr.sklad.toString() == monitorCook!!.idSklad.toString()) {
                goods.add(pr)
            }
        }
        if (goods.size > 0) {
            message.products = goods
            try {
                val prodClass = Gson()
                val mess = JSONObject()
                // The envelope carries the cook scanner address, the order monitor IP, the cook IP
                // and the filtered order. caship holds this device's IP only when getCafe().name
                // is "1", otherwise "0".
                mess.put("scan", cookScanerAddress)
                mess.put("monord", ipMonitorOrder)
                if (cafe.name == "1") {
                    mess.put("caship", myIpAddress)
                } else {
                    mess.put("caship", "0")
                }
                mess.put("cookip", ipPovar)
                mess.put("sorder", prodClass.toJson(message))
                val messageSend = mess.toString()
                rlockMonCook.lock()
                // The key starts with the order state, so one order in two states gives two
                // separate entries.
                toMonCook.put(message.state.toString() + Constants.MON_COOK + message.order,
                    Constants.MON_COOK + messageSend
                )
                rlockMonCook.unlock()
                if (monCookFree) {
                    sendListToCookMonitor()
                }
            } catch (e: JSONException) {
            }
        }
    }

    // Maps the order state to a status digit: 3 gives "1", 4 gives "2" and anything above 4 gives
    // "3". For example, order "A-15" in state 4 is stored under key "215" with value MON_ORDER +
    // "15," + time + ",2". Any other state leaves both strings empty. The order string must
    // contain "-", or split(...)[1] throws.
    public fun addToOrderMonitor(orderSend: Order) {
        var marStr = ""
        var orderNum = ""
        if (orderSend.state == 3) {
            marStr =
                Constants.MON_ORDER + orderSend.order.split("-")[1] + "," + orderSend.time + "," + "1"
            orderNum = "1"
        } else if (orderSend.state == 4) {
            marStr =
                Constants.MON_ORDER + orderSend.order.split("-")[1] + "," + orderSend.time + "," + "2"
            orderNum = "2"
        } else if (orderSend.state > 4) {
            marStr =
                Constants.MON_ORDER + orderSend.order.split("-")[1] + "," + orderSend.time + "," + "3"
            orderNum = "3"
        }
        rlockMonOrder.lock()
        toMonOrder.put(orderNum + orderSend.order.split("-")[1], marStr)
        rlockMonOrder.unlock()
        if (monOrderFree) {
            sendListToOrderMonitor()
        }
    }

    // The whole order is serialised with Gson behind the MON_BUY prefix, so the buyer monitor
    // receives every field as JSON.
    public fun addToBuyerMonitor(orderSend: Order) {
        val gson = Gson()
        val message = Constants.MON_BUY + gson.toJson(orderSend)
        rlockMonBuyer.lock()
        toMonBuyer.add(message)
        rlockMonBuyer.unlock()
        if (monBuyerFree) {
            sendListToBuyerMonitor()
        }
    }

    // Requests an SBP QR code for sumPay and queues the response body, prefixed with "qrcode", for
    // the buyer monitor. Nothing is sent when cafe.stat is false.
    public fun sendQRToBuyerMonitor(sumPay: Int, order: Order) {
        if (cafe.stat) {
            CoroutineScope(Dispatchers.IO).launch {
                // Дожидаемся доступа к интернету
                while (!internetFree) delay(100)
                showAlertWait("запрос QR кода СБП")
                // Cleared before the request and set back to true in every branch below, so other
                // code waiting on internetFree resumes after this call ends.
                internetFree = false
                val sendQr = SendQuerySbpQr.getForSend(ctx)
                // Replaces the space in the order date with "T" and appends "Z", producing a
                // date-T-time string marked as UTC.
                sendQr.order_created = "${order.date.replace(" ", "T")}Z"
                sendQr.order_number = order.order
                sendQr.order_summa = sumPay

                try {
                    val response = norvilioApi.creationSbpQr(sendQr)
                    internetFree = true
                    closeAlertWait()
                    if (response != null && response.isSuccessful) {
                        val message = "qrcode" + response.body()
                        rlockMonBuyer.lock()
                        toMonBuyer.add(message)
                        rlockMonBuyer.unlock()
                        if (monBuyerFree) {
                            sendListToBuyerMonitor()
                        }
                    } else {
                        closeAlertWait()
                        // redToast is always run on the main thread, because this code is on an IO
                        // coroutine.
                        withContext(Dispatchers.Main) {
                            redToast("Не удалось получить QR код СБП")
                        }
                    }
                } catch (e: HttpException) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast(e.message ?: e.toString())
                    }
                } catch (e: Throwable) {
                    closeAlertWait()
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast(e.message ?: e.toString())
                    }
                }
            }
        } else {
            redToast("Отправка данных заблокирована")
        }
    }

    // Asks the server to refund an SBP payment of sumPay for the order. Only when the successful
    // body is exactly "REFUNDED" a confirmation toast appears and the return goes on as the
    // terminal's answer does (makeReturnBeznal("1")); any other successful body shows nothing.
    public fun cancelSBP(sumPay: Int, order: Order) {
        if (cafe.stat) {
            CoroutineScope(Dispatchers.IO).launch {
                // Дожидаемся доступа к интернету
                while (!internetFree) delay(100)
                showAlertWait("возврат оплаты СБП")
                internetFree = false
                val sendQr = SendQuerySbpQr.getForSend(ctx)
                // The first character of the order string is dropped, so "X123" is sent as "123".
                sendQr.order_number = order.order.substring(1)
                sendQr.order_summa = sumPay

                try {
                    val response = norvilioApi.cancelSbpQr(sendQr)
                    internetFree = true
                    closeAlertWait()
                    if (response != null && response.isSuccessful) {
                        if (response.body() == "REFUNDED")
                            withContext(Dispatchers.Main) {
                                // this@MainActivity is used because plain this would refer to the
                                // coroutine scope.
                                Toast.makeText(this@MainActivity, "Оплата СБП возвращена", Toast.LENGTH_SHORT).show()
                                basketFragment?.makeReturnBeznal("1")
                            }
                    } else {
                        closeAlertWait()
                        withContext(Dispatchers.Main) {
                            redToast("Не удалось выполнить возврат оплаты СБП")
                        }
                    }
                } catch (e: HttpException) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast(e.message ?: e.toString())
                    }
                } catch (e: Throwable) {
                    closeAlertWait()
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast(e.message ?: e.toString())
                    }
                }
            }
        } else {
            redToast("Отправка данных заблокирована")
        }
    }
    
    // Asks the server to revoke the SBP payment for the order and reports the outcome through one
    // of four handlers: success, unsuccessful response, HttpException, or any other Throwable.
    fun setSbpRevoked(order: Order) {
        // When cafe.stat is false, no request is made and only a red toast is shown.
        if (cafe.stat) {
            CoroutineScope(Dispatchers.IO).launch {
                // Polls every 100 ms, so this request starts only after any other request using
                // internetFree has finished.
                while (!internetFree) delay(100)
                showAlertWait("отмена оплаты СБП")
                internetFree = false
                // The query is built from the context, and then the order number is set on it.
                val sendQuerySbpQr = SendQuerySbpQr.getForSend(ctx)
                sendQuerySbpQr.order_number = order.order
                try {
                    var response = norvilioApi.revocationSbpQr(sendQuerySbpQr)
                    internetFree = true
                    closeAlertWait()
                    // A null response counts as a failure, because null == true is false.
                    if (response?.isSuccessful == true) {
                        // Logs the body under the tag SBP only when it is not null.
                        response.body()?.let { Log.d("SBP", it) }
                        // Result handlers run on the main dispatcher so they can update the UI.
                        withContext(Dispatchers.Main) {MainActivitySetSbpRevokedClosure1x1(this@MainActivity)(this)}
                    }
                    else {
                        closeAlertWait()
                        withContext(Dispatchers.Main) {MainActivitySetSbpRevokedClosure1x2(this@MainActivity)(this)}
                    }
                    
                } catch (e: HttpException) {
                    closeAlertWait()
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {MainActivitySetSbpRevokedClosure1x3(this@MainActivity, e)(this)}
                } catch (e: Throwable) {
                    closeAlertWait()
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {MainActivitySetSbpRevokedClosure1x4(this@MainActivity, e)(this)}
                }
            }
        }
        else redToast("Отправка данных заблокирована")
    }
    
    // Follows the same wait, send and dispatch steps as setSbpRevoked, but queries the payment
    // status and hands the response body, which may be null, to sbpStatusSuccess.
    fun getSbpStatus(order: Order) {
        if (cafe.stat) {
            CoroutineScope(Dispatchers.IO).launch {
                while (!internetFree) delay(100)
                showAlertWait("запрос статуса оплаты СБП")
                internetFree = false
                val sendQuerySbpQr = SendQuerySbpQr.getForSend(ctx)
                sendQuerySbpQr.order_number = order.order
                try {
                    val response = norvilioApi.statusSbpQr(sendQuerySbpQr)
                    internetFree = true
                    closeAlertWait()
                    // A null response counts as a failure here too and goes to sbpStatusFailure.
                    if (response?.isSuccessful == true) {
                        withContext(Dispatchers.Main) {MainActivityGetSbpStatusClosure1x1(this@MainActivity, AtomicReference(response.body()))(this)}
                    }
                    else {
                        closeAlertWait()
                        withContext(Dispatchers.Main) {MainActivityGetSbpStatusClosure1x2(this@MainActivity)(this)}
                    }
                    
                } catch (e: HttpException) {
                    closeAlertWait()
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {MainActivityGetSbpStatusClosure1x3(this@MainActivity, e)(this)}
                } catch (e: Throwable) {
                    closeAlertWait()
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {MainActivityGetSbpStatusClosure1x4(this@MainActivity, e)(this)}
                }
            }
        }
        else redToast("Отправка данных заблокирована")
    }

    // The message is the literal sdacha, then summa, then the literal summa, then qrtext; for
    // example, 150 and abc give sdacha150summaabc.
    fun sendSdachaToBuyerMonitor(summa: String, qrtext: String){
        val text="sdacha" + summa + "summa" + qrtext
        // Only the add is done under the lock, so sendListToBuyerMonitor is called with the lock
        // released.
        rlockMonBuyer.lock()
        toMonBuyer.add(text)
        rlockMonBuyer.unlock()
        if(monBuyerFree) sendListToBuyerMonitor()
    }
    
    // Returns at once; sendOrderListToCookWork runs with the given times on a new IO coroutine.
    fun sendOrderListToCook(times: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            MainActivitySendOrderListToCookClosure(times, this@MainActivity)(this)
        }
    }

    // Works like sendOrderListToCook but starts sendOrderListToWaiterWork.
    fun sendOrderListToWaiter(times: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            MainActivitySendOrderListToWaiterClosure(times, this@MainActivity)(this)
        }
    }

    // Keeps resending the cook map until toMonCook reads empty at the end of a pass. This loop
    // never removes entries, so the same messages go out again on every pass while the map stays
    // non-empty.
    fun sendListToCookMonitor(){
        CoroutineScope(Dispatchers.IO).launch {
            var len = toMonCook.size
            // Cleared for the whole life of the loop and set back only when the loop sees an empty
            // map.
            monCookFree = false
            while (len>0) {
                // After a connect attempt the loop waits 3 s before checking isRunning, giving the
                // connection time to come up.
                if (mTcpClientMonCook == null) {
                    connectToMonCook()
                    delay(3000)
                }
                else if (mTcpClientMonCook?.isRunning() == true) {
                    rlockMonCook.lock()
                    // The keys are copied and sorted so messages go out in key order without
                    // holding the lock while sending. Each message is then looked up again, so an
                    // entry removed meanwhile reads as null and is skipped.
                    val list = ArrayList(toMonCook.keys)
                    list.sort()
                    rlockMonCook.unlock()
                    for (k in 0 until list.size) {
                        try {
                            rlockMonCook.lock()
                            val msg = toMonCook[list[k]]
                            rlockMonCook.unlock()
                            if (msg != null) {
                                try {
                                    // Both a false return and an exception drop the client and
                                    // turn the indicator off. The next pass then reconnects
                                    // instead of sending.
                                    if (mTcpClientMonCook?.sendMessage(msg) != true) {
                                        mTcpClientMonCook = null
                                        runOnUiThread { setColorCookMon(false) }
                                    }
                                } catch (e: Exception) {
                                    mTcpClientMonCook = null
                                    runOnUiThread { setColorCookMon(false) }
                                }
                            }
                            // Spaces messages 500 ms apart, so a map of 4 entries takes at least 2
                            // s per pass.
                            delay(500)
                        } catch (e: Exception) {
                        }
                    }
                } else mTcpClientMonCook = null
                delay(200)
                len = toMonCook.size
            }
            monCookFree = true
        }
    }

    // Same scheme as the cook sender but over toMonOrder and its own lock and flag. It waits 500
    // ms between passes instead of 200.
    fun sendListToOrderMonitor(){
        CoroutineScope(Dispatchers.IO).launch {
            var len = toMonOrder.size
            monOrderFree = false
            while (len>0 ) {
                if (mTcpClientMonOrder == null) {
                    connectToMonOrder()
                    delay(3000)
                }
                else if (mTcpClientMonOrder?.isRunning() == true) {
                    rlockMonOrder.lock()
                    val list = java.util.ArrayList(toMonOrder.keys)
                    list.sort()
                    rlockMonOrder.unlock()
                    for (k in 0 until list.size){
                        try {
                            rlockMonOrder.lock()
                            val msg = toMonOrder[list[k]]
                            rlockMonOrder.unlock()
                            if (msg != null){
                                try {
                                    if (mTcpClientMonOrder?.sendMessage(msg) != true) {
                                        mTcpClientMonOrder = null
                                        runOnUiThread { setColorOrderMon(false) }
                                    }
                                }catch (e: Exception){
                                    mTcpClientMonOrder = null
                                    runOnUiThread { setColorOrderMon(false) }
                                }
                            }
                            delay(500)
                        }catch (e: Exception){
                        }
                    }
                }
                else {
                    mTcpClientMonOrder = null
                    runOnUiThread { setColorOrderMon(false) }
                }
                delay(500)
                len = toMonOrder.size
            }
            monOrderFree = true
        }
    }

    // Unlike the other two senders, treats toMonBuyer as a FIFO list and handles only its head on
    // each pass.
    fun sendListToBuyerMonitor(){
        CoroutineScope(Dispatchers.IO).launch {
            var len = toMonBuyer.size
            monBuyerFree = false
            while (len>0) {
                if (mTcpClientMonBuyer == null) {
                    connectToMonBuyer()
                    delay(3000)
                }
                else if (mTcpClientMonBuyer?.isRunning() == true) {
                    try {
                        rlockMonBuyer.lock()
                        // Reads index 0 under the lock; if the list were emptied in between, the
                        // exception is swallowed by the outer catch.
                        val msg = toMonBuyer[0]
                        rlockMonBuyer.unlock()
                        try {
                            if (mTcpClientMonBuyer?.sendMessage(msg) != true) {
                                mTcpClientMonBuyer = null
                                runOnUiThread { setColorBuyerMon(false) }
                            }
                        }catch (e: Exception){
                            mTcpClientMonBuyer = null
                            runOnUiThread { setColorBuyerMon(false) }
                        }
                    }catch (e: Exception){
                    }
                }
                else mTcpClientMonBuyer = null
                // The head of the queue is dropped whether or not it was sent
                if (toMonBuyer.size > 0) {
                    rlockMonBuyer.lock()
                    toMonBuyer.removeAt(0)
                    rlockMonBuyer.unlock()
                }
                // With one message per pass, three queued messages take at least 1.5 s to drain,
                // plus 3 s more if a reconnect is needed first.
                delay(500)
                len = toMonBuyer.size
            }
            monBuyerFree = true
        }
    }

    // Runs the handler on an IO coroutine, so the socket's reading thread is not blocked. The
    // activity and the originating client are passed along so replies can go back on the same
    // connection.
    internal fun parseMessage(message: String, socketKlient: SocketKlient) {
        CoroutineScope(Dispatchers.IO).launch {
            parseMessageBody(this@MainActivity, message, socketKlient)
        }
    }
    // Shows the authorisation screen in frame2 and clears frame1 with a VoidFragment. Both are
    // looked up by tag first, so repeated calls reuse the same instances.
    fun openFragmentAuthorisation() {
        transaction = manager.beginTransaction()
        authorFragment = manager.findFragmentByTag("autorise") as AuthorisationFragment?
        if (authorFragment == null) authorFragment =  AuthorisationFragment()
        try {
            // Falls back to add if replace throws, so the fragment still reaches frame2.
            transaction.replace(R.id.frame2, authorFragment!!, "autorise")
        } catch (e: Exception) {
            transaction.add(R.id.frame2, authorFragment!!, "autorise")
        }
        var voidFragment = manager.findFragmentByTag("void") as VoidFragment?
        if (voidFragment == null) voidFragment = VoidFragment()
        transaction.replace(R.id.frame1, voidFragment, "void")
        transaction.commit()
    }
    // Puts the basket in frame1: a new fragment is added, while an existing one is re-placed and
    // told to reload its view.
    fun openFragmentBasket() {
        transaction = manager.beginTransaction()
        basketFragment = manager.findFragmentByTag("basket") as BasketFragment?
        if (basketFragment == null){
            basketFragment = BasketFragment()
            transaction.add(R.id.frame1, basketFragment!!, "basket")
        } else {
            transaction.replace(R.id.frame1, basketFragment!!, "basket")
            basketFragment!!.reloadView()
        }
        transaction.commit()
    }
    // Reuses the fragment tagged "operation" if present, otherwise creates one, and places it in
    // frame2.
    fun openFragmentOperation() {
        var operationFragment = manager.findFragmentByTag("operation")
        if (operationFragment == null) operationFragment = OperationFragment()
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, operationFragment, "operation")
        transaction.commit()
    }
    // Puts the orders list in frame1; an existing instance reloads its view first so it shows
    // current data.
    fun openFragmentOrders() {
        var ordersFragment = manager.findFragmentByTag("orders") as OrdersFragment?
        if (ordersFragment != null) ordersFragment.reloadView()
        else ordersFragment = OrdersFragment()
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, ordersFragment, "orders")
        transaction.commit()
    }

    // Reusing the instance found by tag keeps the catalog's state when it is shown again; the cast
    // throws if a fragment of another type is registered as "katalog".
    fun openFragmentKatalog(){
        var katalogFragment = manager.findFragmentByTag("katalog") as KatalogFragment?
        if(katalogFragment == null){
            katalogFragment = KatalogFragment()
        }
        // commit only schedules the transaction, so the new fragment is not yet attached when this
        // method returns; code that runs right after cannot rely on finding it by tag.
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, katalogFragment, "katalog")
        transaction.commit()
    }


    // Same lookup-or-create path as the catalog, but without a cast, so any fragment tagged
    // "smena" is reused as it is; getSumSmenaOpen later finds this instance under the same tag.
    fun openFragmentSmena(){
        var smenaFragment = manager.findFragmentByTag("smena")
        if(smenaFragment == null){
            smenaFragment = SmenaFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, smenaFragment, "smena")
        transaction.commit()
    }

    // List screens such as this one go into frame1, while detail and document screens go into
    // frame2, so a list and its document can be shown side by side.
    fun openFragmentSmenaList(){
        var smenaListFragment = manager.findFragmentByTag("smenaList") as SmenaListFragment?
        if(smenaListFragment == null){
            smenaListFragment = SmenaListFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, smenaListFragment, "smenaList")
        transaction.commit()
    }

    fun openFragmentKassaList(){
        var kassaListFragment = manager.findFragmentByTag("kassaList")
        if(kassaListFragment == null){
            kassaListFragment = KassaListFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, kassaListFragment, "kassaList")
        transaction.commit()
    }

    fun openFragmentSellerList(){
        var sellerListFragment = manager.findFragmentByTag("sellerlist")
        if(sellerListFragment == null){
            sellerListFragment = SellerListFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, sellerListFragment, "sellerlist")
        transaction.commit()
    }

    fun openFragmentSellerDoc(){
        var sellerDocFragment = manager.findFragmentByTag("sellerdoc")
        if(sellerDocFragment == null){
            sellerDocFragment = SellerDocFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, sellerDocFragment, "sellerdoc")
        transaction.commit()
    }

    fun openFragmentMooverList(){
        var mooverListFragment = manager.findFragmentByTag("mooverlist")
        if(mooverListFragment == null){
            mooverListFragment = MooverListFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, mooverListFragment, "mooverlist")
        transaction.commit()
    }

    fun openFragmentMooverDoc(){
        var mooverDocFragment = manager.findFragmentByTag("mooverdoc")
        if(mooverDocFragment == null){
            mooverDocFragment = MooverDocFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, mooverDocFragment, "mooverdoc")
        transaction.commit()
    }

    fun openFragmentKatalogList(){
        var katalogListFragment = manager.findFragmentByTag("kataloglist")
        if(katalogListFragment == null){
            katalogListFragment = KatalogListFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, katalogListFragment, "kataloglist")
        transaction.commit()
    }

    fun openFragmentInventar(){
        var inventarFragment = manager.findFragmentByTag("inventar")
        if(inventarFragment == null){
            inventarFragment = InventarFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, inventarFragment, "inventar")
        transaction.commit()
    }

    fun openFragmentWriteoff(){
        var writeoffFragment = manager.findFragmentByTag("writeoff")
        if(writeoffFragment == null){
            writeoffFragment = WriteOffFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, writeoffFragment, "writeoff")
        transaction.commit()
    }

    fun openFragmentEndDate(){
        var endDateFragment = manager.findFragmentByTag("enddate")
        if(endDateFragment == null){
            endDateFragment = EndDateFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, endDateFragment, "enddate")
        transaction.commit()
    }

    fun openFragmentMarkCheck(){
        var markFragment = manager.findFragmentByTag("markcheck")
        if(markFragment == null){
            markFragment = MarkFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, markFragment, "markcheck")
        transaction.commit()
    }

    fun openFragmentKlient(){
        var klientFragment = manager.findFragmentByTag("klient")
        if(klientFragment == null){
            klientFragment = KlientFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, klientFragment, "klient")
        transaction.commit()
    }

    // The instance is kept in settingsFragment rather than a local, so it stays reachable from
    // other methods after the screen opens; the non-null assertion below holds because the branch
    // just assigned it.
    fun openFragmentSettings(){
        settingsFragment = manager.findFragmentByTag("settings") as SettingsFragment?
        if(settingsFragment == null){
            settingsFragment = SettingsFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, settingsFragment!!, "settings")
        transaction.commit()
    }

    // The payment session is set up before the fragment is swapped in, so the screen opens after
    // the session setup has been attempted.
    fun openFragmentPayment(){
        // The session is only started when set2can is true and the controller reports no payment
        // in progress. This keeps a second open of the payment screen from starting a session
        // during a running payment.
        if(set2can && !PaymentController.getInstance().isPaymentInProgress){
            try {
                PaymentController.getInstance().initPaymentSession()
            } catch (e: PaymentControllerException) {
                // A failed session start is only printed; the payment fragment is still opened
                // below, so the screen can appear without a session.
                e.printStackTrace()
            }
        }

        var paymentFragment = manager.findFragmentByTag("payment")
        if(paymentFragment == null){
            paymentFragment = PaymentFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, paymentFragment, "payment")
        transaction.commit()
    }

    fun openFragmentTovar(){
        var tovarFragment = manager.findFragmentByTag("tovar")
        if(tovarFragment == null){
            tovarFragment = TovarFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, tovarFragment, "tovar")
        transaction.commit()
    }

    fun openFragmentSettingsMenu(){
        var settingsMenuFragment = manager.findFragmentByTag("settingsMenu")
        if(settingsMenuFragment == null){
            settingsMenuFragment = SettingsMenuFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, settingsMenuFragment, "settingsMenu")
        transaction.commit()
    }

    fun openFragmentOtchet(){
        var otchetFragment = manager.findFragmentByTag("otchet")
        if(otchetFragment == null){
            otchetFragment = OtchetFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, otchetFragment, "otchet")
        transaction.commit()
    }

    fun openFragmentOtchetOperation(){
        var otchetOperationFragment = manager.findFragmentByTag("otchetOperation")
        if(otchetOperationFragment == null){
            otchetOperationFragment = OtchetOperationFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, otchetOperationFragment, "otchetOperation")
        transaction.commit()
    }

    fun openFragmentChut(){
        var messageFragment = manager.findFragmentByTag("chut")
        if(messageFragment == null){
            messageFragment = MessageFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, messageFragment, "chut")
        transaction.commit()
    }

    fun openFragmentSklad(){
        var skladFragment = manager.findFragmentByTag("sklad")
        if(skladFragment == null){
            skladFragment = SkladFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, skladFragment, "sklad")
        transaction.commit()
    }

    fun openFragmentTable(){
        var tableFragment = manager.findFragmentByTag("table")
        if(tableFragment == null){
            tableFragment = TableFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, tableFragment, "table")
        transaction.commit()
    }

    fun openFragmentDelivery(){
        var deliveryFragment = manager.findFragmentByTag("deliver")
        if(deliveryFragment == null){
            deliveryFragment = DeliveryFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, deliveryFragment, "deliver")
        transaction.commit()
    }

    fun openFragmentTabel(){
        var tabelFragment = manager.findFragmentByTag("tabel")
        if(tabelFragment == null){
            tabelFragment = TabelFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, tabelFragment, "tabel")
        transaction.commit()
    }

    // Each call builds a new dialog and shows it under the tag "amount"; nothing here checks for a
    // dialog already showing, so two quick calls show two dialogs.
    fun openFragmentAmount(){
        amountFragment = AmountFragment()
        amountFragment!!.show(supportFragmentManager, "amount")
    }

    // The keyboard replaces whatever list is in frame1, while the open document stays in frame2.
    fun openFragmentKeyboard(){
        var keyboardFragment = manager.findFragmentByTag("keyboard")
        if(keyboardFragment == null){
            keyboardFragment = KeyboardFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, keyboardFragment, "keyboard")
        transaction.commit()

        // The open document fragment is found by tag and told to hide its back-to-document button
        // while the keyboard is shown. Only the first one found gets the call, in the order
        // seller, mover, inventory, write-off. For example, if both "sellerdoc" and "inventar" are
        // found, only the seller document is changed.
        val fragmentSellerDoc = manager.findFragmentByTag("sellerdoc") as SellerDocFragment?
        val fragmentMooverDoc = manager.findFragmentByTag("mooverdoc") as MooverDocFragment?
        val fragmentInventar = manager.findFragmentByTag("inventar") as InventarFragment?
        val fragmentWriteoff = manager.findFragmentByTag("writeoff") as WriteOffFragment?
        if(fragmentSellerDoc != null){
            fragmentSellerDoc.showButtonBackDok(false)
        }else if(fragmentMooverDoc != null){
            fragmentMooverDoc.showButtonBackDok(false)
        }else if(fragmentInventar != null){
            fragmentInventar.showButtonBackDok(false)
        }else if(fragmentWriteoff != null){
            fragmentWriteoff.showButtonBackDok(false)
        }
    }

    // Unlike the other screens, an instance found by tag is reused only while it is visible, and
    // then reloadView refreshes it in place. A stored but hidden instance is dropped for a fresh
    // OptionFragment, so its old state is not carried over.
    fun openFragmentBarcodes(){
        val optionFragment = manager.findFragmentByTag("barcodes") as OptionFragment?
        val fragment: Fragment = if(optionFragment == null || !optionFragment.isVisible){ //fragment is hidden
            OptionFragment()
        }else{
            optionFragment.reloadView()
            optionFragment
        }
        transaction = manager.beginTransaction()
        // When the visible instance is reused, replace is given the fragment that already fills
        // frame1 under "barcodes", so only the reloadView call changes what is shown.
        transaction.replace(R.id.frame1, fragment, "barcodes")
        transaction.commit()
    }

    // Follows the same visible-or-new rule as openFragmentBarcodes, but keeps the result in
    // weightFragment so the instance stays reachable after this method returns.
    fun openFragmentWeight(){
        weightFragment = manager.findFragmentByTag("weight") as WeightFragment?
        if(weightFragment == null || !weightFragment!!.isVisible){ //fragment is hidden
            weightFragment = WeightFragment()
        }else{
            // The visible weight screen is refreshed rather than rebuilt, so the object other code
            // holds stays the one on screen.
            weightFragment!!.reloadView()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, weightFragment!!, "weight")
        transaction.commit()
    }

    // Like the amount dialog, a new DateTimeFragment is created and shown on every call, and
    // dateTimeFragment keeps only the latest one.
    fun openFragmentDateTime(){
        dateTimeFragment = DateTimeFragment()
        dateTimeFragment!!.show(supportFragmentManager, "datetime")
    }

    // Has an effect only when a catalog fragment is found under "katalog"; otherwise the call does
    // nothing.
    fun setButtonNumPrint(){
        val katalogFragment = manager.findFragmentByTag("katalog") as KatalogFragment?
        if(katalogFragment != null){
            katalogFragment.setButtonMail()
        }
    }

    // The result is not returned: the method may open the opening-amount dialog instead. Three
    // conditions must all hold: operationSmena is true, the "smena" fragment is visible, and
    // smenaOpen is false. For example, operationSmena true, smena visible and smenaOpen false
    // opens the dialog, while smenaOpen true does nothing.
    fun getSumSmenaOpen() {
        if (operationSmena){
            val smenaFragment = manager.findFragmentByTag("smena") as SmenaFragment?
            if(smenaFragment != null){
                if(smenaFragment.isVisible && !smenaOpen){
                    // The marker is stored before the dialog opens, so it is already set when
                    // AmountFragment is created in openFragmentAmount.
                    amountFrag = "sumopen"
                    openFragmentAmount()
                }
            }
        }
    }

    // Returns at once; all the work runs in a coroutine on the IO dispatcher.
    fun updateCafeInfo() {
        GlobalScope.launch(Dispatchers.IO) {
            // Polls every 100 ms until the flag is true, then sets it false to claim the
            // connection for this update.
            while (!internetFree)
                delay(100L)
            internetFree = false
            // Progress messages switch to Main because views may only be touched on that thread.
            withContext(Dispatchers.Main) {
                MainActivityUpdateCafeInfoClosure1x1(this@MainActivity)(this)
            }

            cafe.getFromBase(ctx)
            // An empty stored token means demo mode; for example, with no token yet getDemo is
            // called instead of a cafe-specific request.
            var demo = cafe.token.isEmpty()

            try {
                val response =
                    if (demo)
                        norvilioApi.getDemo()
                    else
                        if (smenaOpen && !adminMode)
                            norvilioApi.updateCafe(cafe.idcafe)
                        else
                            norvilioApi.getCafe(cafe.idcafe)
                val resive: DataResive
                // A null or non-2xx response frees the flag and ends the coroutine with no message.
                if (response?.isSuccessful == true) {
                    resive = response.body()!!

                    actions = resive.actions!!

                    // With no open shift the updated base is cleared and the whole reply saved;
                    // during a shift the reply is merged in so shift data stays.
                    if (!smenaOpen) {
                        DataResive.clearUpdatedBase(ctx)
                        resive.saveToBase(ctx)
                    } else
                        resive.updateBase(ctx)
                    withContext(Dispatchers.Main) {
                        MainActivityUpdateCafeInfoClosure1x2(this@MainActivity)(this)
                    }
                } else {
                    internetFree = true
                    return@launch
                }
                // Reloaded so the cafe values written by saveToBase or updateBase are seen.
                cafe.getFromBase(ctx)
                // After demo data is stored, token "1" is saved so the next call no longer counts
                // as demo; the flag is released and the product stage is skipped.
                if (demo) {
                    cafe.token = "1"
                    cafe.saveToBase(ctx)
                    internetFree = true
                    withContext(Dispatchers.Main) {
                        MainActivityUpdateCafeInfoClosure1x9(this@MainActivity)(this)
                    }
                    return@launch
                }
                // A cafe whose stat is false stops here, releasing the flag as the demo branch does.
                if (!cafe.stat) { internetFree = true; return@launch }

                withContext(Dispatchers.Main) {
                    MainActivityUpdateCafeInfoClosure1x3(this@MainActivity)(this)
                }

                // The stored send timestamp selects which orders go into the product request.
                timesend!!.getFromBase(ctx)
                val order = SendOrders.getByDate(timesend!!.timestamp, ctx)
                // The device address is set only when the order has a code part.
                order.code?.myIp = myIpAddress
                try {
                    var response = norvilioApi.getProd(order)
                    // The gate is released as soon as the product request returns, before the
                    // local writes.
                    internetFree = true

                    if (response?.isSuccessful == true) {
                        val list = response.body()
                        // Open products of the current shift are cleared first, so the new list
                        // replaces earlier entries rather than adding to them.
                        SmenaProduct.clearOpenBySmena(numerator.smena, ctx)
                        list!!.forEach {
                            it.saveToBase(ctx, numerator.smena)
                        }
                        withContext(Dispatchers.Main) {
                            MainActivityUpdateCafeInfoClosure1x4(this@MainActivity)(this)
                        }
                        // The cafe is reloaded after the product writes, before sendToServer runs.
                        cafe.getFromBase(ctx)
                        sendToServer()
                        withContext(Dispatchers.Main) {
                            // The final step receives the cafe reply from the first stage.
                            MainActivityUpdateCafeInfoClosure1x5(this@MainActivity, resive)(this)
                        }
                    } else
                        withContext(Dispatchers.Main) {
                            MainActivityUpdateCafeInfoClosure1x6(this@MainActivity)(this)
                        }
                } catch (e: HttpException) {
                    withContext(Dispatchers.Main) {
                        MainActivityUpdateCafeInfoClosure1x7(this@MainActivity, e)(this)
                    }
                } catch (e: Throwable) {
                    withContext(Dispatchers.Main) {
                        MainActivityUpdateCafeInfoClosure1x8(this@MainActivity, e)(this)
                    }
                }
            } catch (e: HttpException) {
                withContext(Dispatchers.Main) {
                    MainActivityUpdateCafeInfoClosure1x10(this@MainActivity, e)(this)
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    MainActivityUpdateCafeInfoClosure1x11(this@MainActivity, e)(this)
                }
            }
        }
    }


    // Runs on the IO dispatcher and hops to Main only to show toasts. Unlike sendToServerNow, it
    // waits for the connection instead of giving up.
    fun checkBaseUpdate() {
        GlobalScope.launch(Dispatchers.IO) {
            // Wait until no other request is using the connection
            while (!internetFree) {
                // Polls every 100 ms; a caller that finds the flag false keeps waiting until
                // another request sets it back to true.
                delay(100)
            }
            internetFree = false
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    this@MainActivity, "Проверка обновления базы данных...", Toast.LENGTH_SHORT
                ).show()
            }

            // Takes the cafe token and attaches the current IP address to it before sending.
            val code = CodeSend.getTokenCafe(ctx).apply { myIp = myIpAddress }
            try {
                val response = norvilioApi.checkUpdate(code)
                // Releases the connection as soon as a response arrives, before the answer is
                // handled, so the settings download or info refresh that follows can use it.
                internetFree = true
                if (response?.isSuccessful == true) {
                    val answer: Answer = response.body()!!
                    val upd = answer.upd
                    // The check is exact and case-sensitive. For example, "True" leads to
                    // dowloadSettings, while "true", "False" or null lead to updateCafeInfo.
                    if (upd != "True") {
                        updateCafeInfo()
                    } else {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                this@MainActivity,
                                "Добавлены новые элементы базы данных",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        dowloadSettings()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@MainActivity,
                            "Не удалось проверить обновление",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: HttpException) {
                // Retrofit's HttpException carries the HTTP status message, which is shown to the
                // user. All other errors fall through to the general catch below.
                internetFree = true
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Ошибка сервера: ${e.message()}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Throwable) {
                internetFree = true
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Does nothing if a timer already exists or if cafe.stat is false.
    fun sendToServer() {
        if (myTimer == null) {
            if (cafe.stat) {
                // Both the delay and the period are 900000 ms, so the first upload happens 15
                // minutes after the start and then every 15 minutes. The true flag makes it a
                // daemon timer thread.
                myTimer = Timer("sending", true).apply {
                    schedule(
                        object : TimerTask() {
                            override fun run() {
                                sendToServerNow()
                            }
                        },
                        900000,
                        900000
                    )
                }
                // The timer may be started from a background thread, so the toast is posted to the
                // UI thread.
                runOnUiThread { greenToast("Таймер обмена данными запущен") }
            }

        }

    }

    // If the connection is busy, this upload is skipped and "Нет интернета" is shown; the next
    // timer tick tries again.
    fun sendToServerNow() {
        CoroutineScope(Dispatchers.IO).launch {
            if (internetFree) {
                internetFree = false
                // Reloads the last send time from storage, then collects the orders created after
                // that timestamp.
                timesend!!.getFromBase(ctx)
                val sendOrders = SendOrders.getByDate(timesend!!.timestamp, ctx)
                val code = sendOrders.code
                // Sets the IP only when the request carries a code.
                code?.myIp = myIpAddress
                sendOrders.code = code
                try {
                    val response = norvilioApi.sendKassa(sendOrders)
                    internetFree = true
                    if (response?.isSuccessful == true) {
                        val answer = response.body()
                        // Runs only after a successful response. It records the sent chut index
                        // and saves the server's answer, so the next getByDate call works from the
                        // updated state.
                        Chut.updateIndex(sendOrders.chut!!, ctx)
                        answer?.saveToBase(ctx)
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                this@MainActivity,
                                "Заказы отправлены на сервер",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } catch (e: HttpException) {
                    // Prints the stack trace for debugging, then shows the server's message to the
                    // user.
                    e.printStackTrace()
                    internetFree = true
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "Ошибка сервера: ${e.message()}", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    internetFree = true
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Нет интернета", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Повторная отправка заказов смены на сервер, если канал связи свободен
    fun resendOrdersToServer(smena: Int) {
        // CoroutineScope(Dispatchers.IO) creates a standalone scope rather than the activity's
        // lifecycleScope. The request therefore runs independently of the activity's lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            // Unlike startOpenSmena, which waits, this method gives up at once and calls
            // resendOrdersBusy when the channel is taken.
            if (internetFree) {
                internetFree = false
                val sendOrders = SendOrders.getBySmena(smena, ctx)
                val code = sendOrders.code
                // The safe call skips the IP when code is null, and the orders are then sent
                // without it.
                code?.myIp = myIpAddress
                sendOrders.code = code
                try {
                    val response = norvilioApi.resendOrders(sendOrders)
                    // Only success triggers a callback. A null or unsuccessful response finishes
                    // silently.
                    if (response != null && response.isSuccessful) {
                        withContext(Dispatchers.Main) {
                            MainActivityResendOrdersToServerClosure1x1(this@MainActivity)(this)
                        }
                    }
                } catch (e: HttpException) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        MainActivityResendOrdersToServerClosure1x2(this@MainActivity, e)(this)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        resendOrdersConnectionError(e)
                    }
                }
                // The catch of Throwable covers any failure, so this line frees the flag after a
                // success and after every caught error.
                internetFree = true
            } else {
                withContext(Dispatchers.Main) {
                    resendOrdersChannelBusy()
                }
            }
        }
    }

    // Открытие смены на сервере: ждёт освобождения канала связи, отправляет данные и сохраняет ответ
    fun startOpenSmena() {
        // The token must be at least two characters long. A token of length 0 or 1 goes to the
        // else branch.
        if (cafe.token.length > 1) {
            CoroutineScope(Dispatchers.IO).launch {
                // Polls every 100 ms, with no time limit, until another request frees the channel.
                while (!internetFree) {
                    delay(100)
                }
                internetFree = false
                withContext(Dispatchers.Main) {
                    MainActivityStartOpenSmenaClosure1x1(this@MainActivity)(this)
                }
                // Reloads timesend from storage. Its timestamp then selects which orders getByDate
                // puts into the payload.
                timesend!!.getFromBase(ctx)
                val jsonData: SendOrders = SendOrders.getByDate(timesend!!.timestamp, ctx)
                jsonData.code?.myIp = myIpAddress
                try {
                    val openSmena: Response<DataResiveSmena?>? = norvilioApi.openSmena(jsonData)
                    // The flag is freed as soon as the server replies and before the local save.
                    // This lets a waiting request proceed while the response is stored.
                    internetFree = true
                    if (openSmena != null && openSmena.isSuccessful) {
                        val dataResive: DataResiveSmena? = openSmena.body()
                        // A successful response with an empty body still counts as completed; only
                        // the save is skipped.
                        if (dataResive != null) {
                            dataResive.saveToBase(ctx)
                        }
                        SmenaProduct.updateSaleBySmena(numerator.smena, ctx)
                        withContext(Dispatchers.Main) {
                            MainActivityStartOpenSmenaClosure1x2(this@MainActivity)(this)
                        }
                        // Runs on the IO dispatcher, after openSmenaCompleted has already run on
                        // the main thread.
                        checkBaseUpdate()
                    } else {
                        withContext(Dispatchers.Main) {
                            MainActivityStartOpenSmenaClosure1x3(this@MainActivity)(this)
                        }
                    }
                } catch (e: HttpException) {
                    // Needed because the reset above is skipped when openSmena throws.
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        MainActivityStartOpenSmenaClosure1x4(this@MainActivity, e)(this)
                    }
                } catch (e: Throwable) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        MainActivityStartOpenSmenaClosure1x5(this@MainActivity, e)(this)
                    }
                }
            }
        } else {
            getSumSmenaOpen()
        }
    }

   // GlobalScope means this coroutine is not cancelled when the activity is destroyed. It runs
   // until the request finishes.
   fun getSellerDocFromServer(){
        GlobalScope.launch(Dispatchers.IO) {
            // Polls every 100 ms while another request holds the flag. A waiting request therefore
            // starts up to about 100 ms after the flag is freed.
            while (!internetFree) delay(100)
            internetFree = false
            withContext(Dispatchers.Main) { MainActivityGetSellerDocFromServerClosure1x1(this@MainActivity)(this) }
            val tokenCafe = CodeSend.getTokenCafe(ctx)
            tokenCafe.myIp = myIpAddress
            try {
                val getDoc = norvilioApi.getDocSeller(tokenCafe)
                // The flag is freed as soon as the call returns, before the body is saved, so a
                // queued request can start while saveToBase is still running.
                internetFree = true
                if (getDoc != null && getDoc.isSuccessful) {
                    // A successful response with a null body skips saving but still shows the
                    // loaded state.
                    val getDocRslt = getDoc.body() as DataResiveSellerDoc?
                    if (getDocRslt != null) {
                        getDocRslt.saveToBase(ctx)
                    }
                    withContext(Dispatchers.Main) { MainActivityGetSellerDocFromServerClosure1x2(this@MainActivity)(this) }
                } else {
                    withContext(Dispatchers.Main) { MainActivityGetSellerDocFromServerClosure1x3(this@MainActivity)(this) }
                }
            } catch (e: HttpException) {
                // HttpException must be caught before Throwable, because as a subclass it would
                // otherwise fall into the general branch. Both branches free the flag first.
                internetFree = true
                withContext(Dispatchers.Main) { MainActivityGetSellerDocFromServerClosure1x4(this@MainActivity, e)(this) }
            } catch (e: Throwable) {
                internetFree = true
                withContext(Dispatchers.Main) { MainActivityGetSellerDocFromServerClosure1x5(this@MainActivity, e)(this) }
            }
        }
    }

    fun sendToServerSellerDoc () {
        // When stat is false, no coroutine starts and the flag is never taken; only the toast is
        // shown.
        if (cafe.stat) {
            CoroutineScope(Dispatchers.IO).launch {
                while (!internetFree)delay(100)
                internetFree = false
                // переключение на главный поток
                withContext(Dispatchers.Main) { MainActivitySendToServerSellerDocClosure1x1(this@MainActivity)(this) }
                try {

                    // Only the "sellerdoc" fragment while visible supplies the data to send.
                    // Otherwise the request ends at the else branch without contacting the server.
                    val fragment = manager.findFragmentByTag("sellerdoc") as SellerDocFragment?
                    if (fragment != null && fragment.isVisible) {
                        val dataSend = SendSellerDoc.getForSend(ctx)
                        // If code is null, the !! throws NullPointerException, which lands in the
                        // Throwable branch and still frees the flag.
                        dataSend.code!!.myIp = myIpAddress
                        // The VAT sum and document type come from the fragment at send time and
                        // overwrite the values built by getForSend. When seller is null, both
                        // assignments are skipped.
                        dataSend.seller?.nds =fragment.summaNDS
                        dataSend.seller?.vid =fragment.tipDoc.toString()
                        val o = norvilioApi.sendSeller(dataSend)
                        internetFree = true
                        if ( o != null &&o.isSuccessful) {
                            withContext(Dispatchers.Main) {
                                // The same fragment instance is handed to the success handler, so
                                // it acts on the screen whose data was sent.
                                MainActivitySendToServerSellerDocClosure1x2(this@MainActivity, fragment)(this)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                MainActivitySendToServerSellerDocClosure1x3(this@MainActivity)(this)
                            }
                        }
                    } else {
                        // This releases the flag the loop took, even though nothing was sent.
                        internetFree = true
                    }
                } catch (e: HttpException) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) { MainActivitySendToServerSellerDocClosure1x4(this@MainActivity, e)(this) }
                } catch (e: Throwable) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) { MainActivitySendToServerSellerDocClosure1x5(this@MainActivity, e)(this) }
                }

            }
        } else redToast("Отправка данных заблокирована")

    }

    // отправка заказа

    fun sendToServerZakaz() {
        // When cafe.stat is false, no coroutine is started and only a red toast is shown.
        if (cafe.stat) {
            // данные можно передавать
            CoroutineScope(Dispatchers.IO).launch {
                // отправка через интернет
                while (!internetFree) delay(100)
                internetFree = false
                withContext(Dispatchers.Main) {
                    MainActivitySendToServerZakazClosure1x1(this@MainActivity)(this)
                }

                try {
                    val response: Response<*>?
                    val sendZakaz: SendZakaz
                    sendZakaz = SendZakaz.getForSend(ctx)
                    // The stored order's code must be non-null here. Otherwise the resulting
                    // exception lands in the Throwable branch below, which still releases the
                    // flag.
                    sendZakaz.code!!.myIp = myIpAddress
                    response = norvilioApi.sendZakaz(sendZakaz)
                    // Released as soon as the call returns, before the result is handled, so the
                    // next waiting send can start while this one prints and clears.
                    internetFree = true
                    // A null response and a non-2xx status are both treated as not sent, and the
                    // stored order is kept.
                    if (response == null || !response.isSuccessful) {
                        // заказ не отправлен
                        withContext(Dispatchers.Main) {
                            MainActivitySendToServerZakazClosure1x3(this@MainActivity)(this)
                        }
                    } else {
                        // Printing happens only after the server accepted the order, using the
                        // selected seller number, and the stored order is cleared only after
                        // printing.
                        printZakaz(numerator.numSellerSelect)
                        SendZakaz.clearDoc(ctx)
                        withContext(Dispatchers.Main) {
                            MainActivitySendToServerZakazClosure1x2(this@MainActivity)(this)
                        }
                    }
                } catch (e: HttpException) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        MainActivitySendToServerZakazClosure1x4(this@MainActivity, e)(this)
                    }
                } catch (e: Throwable) {
                    // ошибка загрузки на сервер
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        MainActivitySendToServerZakazClosure1x5(this@MainActivity, e)(this)
                    }
                }
            }

        } else {
            // данные не передаются
            redToast("Отправка данных заблокирована")
        }
    }

    // отправка документа перемещения

    fun sendToServerMooverDoc() {
        if (cafe.stat) {
            // данные можно передавать
            CoroutineScope(Dispatchers.IO).launch {
                // отправка через интернет
                while (!internetFree) delay(100)
                internetFree = false
                withContext(Dispatchers.Main) {
                    MainActivitySendToServerMooverDocClosure1x1(this@MainActivity)(this)
                }
                val sendMooverDoc: SendMooverDoc = SendMooverDoc.getForSend(ctx)
                // Unlike the order path, a null code only skips stamping the IP address and does
                // not throw.
                sendMooverDoc.code?.myIp = myIpAddress
                try {
                    val response: Response<*>? = norvilioApi.sendMoover(sendMooverDoc)
                    internetFree = true
                    if (response == null || !response.isSuccessful) {
                        // документ не отправлен
                        withContext(Dispatchers.Main) {
                            MainActivitySendToServerMooverDocClosure1x3(this@MainActivity)(this)
                        }
                    } else {
                        // On success the UI is told first and the stored document is cleared
                        // afterwards, the reverse of the order path, and nothing is printed.
                        withContext(Dispatchers.Main) {
                            MainActivitySendToServerMooverDocClosure1x2(this@MainActivity)(this)
                        }
                        SendMooverDoc.clearDoc(ctx)
                    }
                } catch (e: HttpException) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        MainActivitySendToServerMooverDocClosure1x4(this@MainActivity, e)(this)
                    }
                } catch (e: Throwable) {
                    // ошибка загрузки на сервер
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        MainActivitySendToServerMooverDocClosure1x5(this@MainActivity, e)(this)
                    }
                }
            }

        } else {
            // данные не передаются
            redToast("Отправка данных заблокирована")
        }
    }

    // Uploads the inventory payload built by SendInventar.getForSend. The local Inventarisation
    // data is cleared only after a successful HTTP response, so a failed attempt leaves it in
    // place for another send.
    fun sendToServerInventar() {
        // When cafe.stat is false, nothing is sent and only a red toast is shown, directly on the
        // caller's thread.
        if (cafe.stat) {
            CoroutineScope(Dispatchers.IO).launch {
                // wait until no other request is using the connection
                while (!internetFree) delay(100)
                // Claiming the flag makes any other request using the same polling loop wait until
                // this one releases it.
                internetFree = false
                withContext(Dispatchers.Main) {
                    Toast.makeText(ctx, "Отправка инвентаризации...", Toast.LENGTH_SHORT).show()
                }
                val forSend = SendInventar.getForSend(ctx)
                // If the payload has no code object, the IP address is not attached and the
                // payload is sent without it.
                forSend.code?.myIp = myIpAddress
                val response: Response<*>?
                try {
                    response = norvilioApi.sendInventars(forSend)
                    // The flag is released as soon as the call returns, before the result is
                    // checked, so a waiting request can start while this one is still showing
                    // toasts.
                    internetFree = true
                    if (response?.isSuccessful == true) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(ctx, "Инвентаризация отправлена", Toast.LENGTH_SHORT).show()
                            MainActivitySendToServerInventarClosure1x2(this@MainActivity)(this)
                        }
                        // Runs on the IO thread after the counted lines have been printed.
                        Inventarisation.clearBase(ctx)
                    } else {
                        withContext(Dispatchers.Main) {
                            redToast("Ошибка отправки инвентаризации")
                        }
                    }
                } catch (e: HttpException) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast("Ошибка сервера: ${e.code()}")
                    }
                } catch (e: Throwable) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast("Ошибка: ${e.message}")
                    }
                }
            }
        } else {
            redToast("Отправка данных заблокирована")
        }
    }

    // Wraps the given pay plans with SendPayPlans.getSendPayPlans and asks the server for matching
    // orders. The returned list is only counted for the toast and is not stored here.
    fun getOrdersByPayPlans(payPlans: ArrayList<PayPlan>) {
        if (cafe.stat) {
            CoroutineScope(Dispatchers.IO).launch {
                // wait until no other request is using the connection
                while (!internetFree) delay(100)
                // Same claim as in sendToServerInventar, so the two methods never run their API
                // calls at the same time through this flag.
                internetFree = false
                withContext(Dispatchers.Main) {
                    Toast.makeText(ctx, "Запрос заказов...", Toast.LENGTH_SHORT).show()
                }
                val sendPayPlans = SendPayPlans.getSendPayPlans(payPlans, ctx)
                val response: Response<ArrayList<Order>>?
                try {
                    response = norvilioApi.getOrders(sendPayPlans)
                    internetFree = true
                    if (response?.isSuccessful == true) {
                        withContext(Dispatchers.Main) {
                            // A null body counts as zero: a response with no list shows "0", and a
                            // list of 3 plans shows "3".
                            Toast.makeText(
                                ctx,
                                "Получено заказов: ${response.body()?.size ?: 0}",
                                Toast.LENGTH_SHORT
                            ).show()
                            MainActivityGetOrdersByPayPlansClosure1x2(this@MainActivity, response)(this)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            redToast("Ошибка получения заказов")
                        }
                    }
                } catch (e: HttpException) {
                    // As above, the flag is released before the error toast so queued requests are
                    // not blocked.
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast("Ошибка сервера: ${e.code()}")
                    }
                } catch (e: Throwable) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast("Ошибка: ${e.message}")
                    }
                }
            }
        } else {
            // A blocked state is reported the same way as in sendToServerInventar, without
            // starting a coroutine.
            redToast("Отправка данных заблокирована")
        }
    }

    // Sends the given pay plans in one request and deletes each from the local base only if the
    // server accepts them.
    fun entryPayPlans(payPlans: ArrayList<PayPlan>) {
        // When cafe.stat is false, no coroutine starts and only a red toast is shown.
        if (cafe.stat) {
            CoroutineScope(Dispatchers.IO).launch {
                // Wait until no other request is using the connection
                while (!internetFree) {
                    // Polls every 100 ms, which suspends the coroutine instead of blocking the IO
                    // thread.
                    delay(100);
                }
                // Taking the flag makes the other sender's wait loop keep polling until this
                // request finishes.
                internetFree = false
                withContext(Dispatchers.Main) {
                    MainActivityEntryPayPlansClosure1x1(this@MainActivity)(this)
                }
                // The payload is built on the IO thread, after the start callback has been posted
                // on the main thread.
                val sendPayPlans = SendPayPlans.getSendPayPlans(payPlans, ctx)
                try {
                    val response = norvilioApi.entryPayPlans(sendPayPlans)
                    // The flag is released as soon as the call returns, before the response is
                    // checked, so every later path leaves it free.
                    internetFree = true
                    // A null response counts as a rejection, because null == true is false.
                    if (response?.isSuccessful == true) {
                        for (p in payPlans) {
                            // Deletion runs per plan before the success callback, so the UI is
                            // told only after the local base is emptied of them.
                            p.deleteFromBase(ctx)
                        }
                        withContext(Dispatchers.Main) {
                            entryPayPlansSuccess(this@MainActivity)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            entryPayPlansError(this@MainActivity)
                        }
                    }
                } catch (e: HttpException) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        entryPayPlansHttpError(this@MainActivity, e)
                    }
                } catch (e: Throwable) {
                    // Every other failure also frees the flag, so one failed send does not leave
                    // later requests waiting forever.
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        entryPayPlansFailure(this@MainActivity, e)
                    }
                }
            }
        } else {
            redToast("Отправка данных заблокирована")
        }
    }


    // Sends all stored write-offs in one request and clears the local write-off base after a
    // successful reply.
    fun sendToServerWriteOff() {
        if (cafe.stat) {
            CoroutineScope(Dispatchers.IO).launch {
                // Wait until no other request is using the connection
                while (!internetFree) {
                    delay(100);
                }
                internetFree = false
                withContext(Dispatchers.Main) {
                    MainActivitySendToServerWriteOffClosure1x1(this@MainActivity)(this)
                }
                // The payload is read from local storage here, not passed in by the caller.
                val sendWriteOffs = SendWriteOff.getForSend(ctx)
                // When code is null, the request goes out without myIpAddress.
                sendWriteOffs.code?.myIp = myIpAddress
                try {
                    val response = norvilioApi.sendWriteOffs(sendWriteOffs)
                    internetFree = true
                    if (response?.isSuccessful == true) {
                        withContext(Dispatchers.Main) {
                            MainActivitySendToServerWriteOffClosure1x2(this@MainActivity)(this)
                        }
                        // Unlike pay plans, the base is cleared after the success callback has run
                        // on the main thread.
                        WriteOff.clearBase(ctx)
                    } else {
                        withContext(Dispatchers.Main) {
                            MainActivitySendToServerWriteOffClosure1x3(this@MainActivity)(this)
                        }
                    }
                } catch (e: HttpException) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        MainActivitySendToServerWriteOffClosure1x4(this@MainActivity, e)(this)
                    }
                } catch (e: Throwable) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        MainActivitySendToServerWriteOffClosure1x5(this@MainActivity, e)(this)
                    }
                }
            }
        } else {
            redToast("Отправка данных заблокирована")
        }
    }

    fun sendToServerBarcode(barcode: Barcode?){
        // With cafe.stat false nothing is launched, and the blocked-sending toast appears on the
        // caller's thread.
        if (cafe.stat){
            CoroutineScope(Dispatchers.IO).launch{
                // Polls every 100 ms with no timeout until another sender releases the flag, then
                // takes it so later senders wait in turn.
                while (!internetFree){delay(100)}
                internetFree = false
                // The request envelope comes from SendBarcode.getForSend(ctx), and the nullable
                // barcode argument is attached to it unchanged.
                val work = SendBarcode.getForSend(ctx)
                work.barcode = barcode
                try {
                    val response = norvilioApi.sendAddBarcode(work)
                    // The flag is released as soon as the call returns and before the response is
                    // inspected, so a queued sender can start while this toast is still pending.
                    internetFree = true
                    // A null response or a non-2xx status both fall to the red error toast.
                    if (response != null && response.isSuccessful) {
                        // Toasts must be shown on the main thread, so each result hops there from
                        // the IO coroutine.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(ctx, "Штрихкод отправлен", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            redToast("Ошибка отправки штрихкода")
                        }
                    }
                } catch (he: HttpException) {
                    internetFree = true
                    he.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast(he.toString())
                    }
                } catch (e: Throwable) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast(e.toString())
                    }
                }
            }
        }
        else redToast("Отправка данных заблокирована")
    }

    fun sendToServerBarcodeFind(comment: String?, sellerId: Int?){
        if (cafe.stat){
            // This follows the same wait, claim and release sequence as sendToServerBarcode, but
            // calls sendFindBarcode instead.
            CoroutineScope(Dispatchers.IO).launch{
                while (!internetFree){delay(100)}
                internetFree = false
                val work = SendFindBarcode.getForSend(ctx)
                // The barcode searched for is the activity's newBarcode, not a parameter.
                work.barcode = newBarcode
                // The comment is expected to be non-null, because !! raises NullPointerException
                // on null.
                work.comment = comment!!
                work.sellerId = sellerId
                try {
                    val response = norvilioApi.sendFindBarcode(work)
                    internetFree = true
                    if (response != null && response.isSuccessful) {
                        // newBarcode is cleared only after a successful response, so after a
                        // failure it stays set and the same barcode goes out on the next call.
                        newBarcode = ""
                        val answer: Answer? = response.body()
                        withContext(Dispatchers.Main) {
                            // The server's Answer is shown through its toString; a missing body
                            // prints as "null" because Kotlin's toString accepts nullable
                            // receivers.
                            Toast.makeText(ctx, answer.toString(), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            redToast("Ошибка отправки штрихкода")
                        }
                }
                } catch (he: HttpException) {
                    internetFree = true
                    he.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast(he.toString())
                    }
                } catch (e: Throwable) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast(e.toString())
                    }
                }
            }
        }
        else redToast("Отправка данных заблокирована")
    }


    // Queries the server about the pending newBarcodeProduct, but only while the catalog fragment
    // tagged "katalog" is visible.
    fun sendToServerQueryProduct() {
        if (cafe.stat) {
            // The reset means a stale index from an earlier call can never leak into this one.
            newBarcodeCatalog = 0
            val fragment = manager.findFragmentByTag("katalog") as KatalogFragment?
            if (fragment?.isVisible == true) {
                newBarcodeCatalog = fragment.categoryIndex
            }
            // Example: if the catalog is hidden or its index is 0, the check fails and no request
            // or hook runs at all.
            if (newBarcodeCatalog > 0) {
                CoroutineScope(Dispatchers.IO).launch {
                    // wait until no other request is using the connection
                    while (!internetFree) {
                        // Checks again every 100 ms, so a request waits for the one in flight
                        // instead of sharing the connection.
                        delay(100)
                    }
                    internetFree = false
                    withContext(Dispatchers.Main) {
                        MainActivitySendToServerQueryProductClosure1x1(this@MainActivity)(this)
                    }
                    // The pending barcode and category are copied into the request and cleared
                    // before sending, so a failed query does not keep them for the next scan.
                    val forSend = SendQueryProduct.getForSend(ctx)
                    forSend.barcode = newBarcodeProduct
                    forSend.category = newBarcodeCatalog
                    newBarcodeProduct = ""
                    newBarcodeCatalog = 0
                    try {
                        val response = norvilioApi.sendQueryProduct(forSend)
                        // Frees the connection as soon as the call returns, before the UI is
                        // updated, so a waiting request can start.
                        internetFree = true
                        if (response != null) {
                            if (response.isSuccessful) {
                                // If the body is null, the assertion throws, and the generic
                                // Throwable handler reports it.
                                val product = response.body()!!
                                // Only the message "OK" counts as found: the reply is saved to the
                                // local base, and its item and option are kept before
                                // onQueryProductOk; any other message is reported as rejected.
                                if (product.message == "OK") {
                                    product.saveToBase(ctx)
                                    this@MainActivity.product = product.item
                                    option = product.option
                                    withContext(Dispatchers.Main) {
                                        MainActivitySendToServerQueryProductClosure1x2(this@MainActivity)(this)
                                    }
                                } else {
                                    withContext(Dispatchers.Main) {
                                        MainActivitySendToServerQueryProductClosure1x3(this@MainActivity)(this)
                                    }
                                }
                            } else {
                                // A non-2xx HTTP status is handled the same way as a null
                                // response.
                                withContext(Dispatchers.Main) {
                                    MainActivitySendToServerQueryProductClosure1x4(this@MainActivity)(this)
                                }
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                MainActivitySendToServerQueryProductClosure1x4(this@MainActivity)(this)
                            }
                        }
                    } catch (error: HttpException) {
                        internetFree = true
                        error.printStackTrace()
                        withContext(Dispatchers.Main) {
                            MainActivitySendToServerQueryProductClosure1x5(this@MainActivity, error)(this)
                        }

                    } catch (error: Throwable) {
                        internetFree = true
                        error.printStackTrace()
                        withContext(Dispatchers.Main) {
                            MainActivitySendToServerQueryProductClosure1x6(this@MainActivity, error)(this)
                        }
                    }

                }
            }
        } else {
            redToast("Отправка данных заблокирована")
        }
    }


    // Asks the server to delete the given barcode, with the same waiting and flag handling as the
    // product query but with no catalog check.
    fun delFromServerBarcode(barcode: Barcode) {
        if (cafe.stat) {
            CoroutineScope(Dispatchers.IO).launch {
                // wait until no other request is using the connection
                while (!internetFree) {
                    delay(100)
                }
                internetFree = false
                withContext(Dispatchers.Main) {
                    MainActivityDelFromServerBarcodeClosure1x1(this@MainActivity)(this)
                }
                val forSend = SendBarcode.getForSend(ctx)
                forSend.barcode = barcode
                try {
                    val response = norvilioApi.sendDelBarcode(forSend)
                    internetFree = true
                    if (response != null) {
                        // Success depends only on a 2xx status; the response body is never read.
                        if (response.isSuccessful) {
                            withContext(Dispatchers.Main) {
                                MainActivityDelFromServerBarcodeClosure1x2(this@MainActivity)(this)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                MainActivityDelFromServerBarcodeClosure1x3(this@MainActivity)(this)
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            MainActivityDelFromServerBarcodeClosure1x3(this@MainActivity)(this)
                        }
                    }
                } catch (error: HttpException) {
                    internetFree = true
                    error.printStackTrace()
                    withContext(Dispatchers.Main) {
                        MainActivityDelFromServerBarcodeClosure1x4(this@MainActivity, error)(this)
                    }

                } catch (error: Throwable) {
                    internetFree = true
                    error.printStackTrace()
                    withContext(Dispatchers.Main) {
                        MainActivityDelFromServerBarcodeClosure1x5(this@MainActivity, error)(this)
                    }
                }

            }
        } else {
            // When sending is blocked, no coroutine is started and no delete hook runs.
            redToast("Отправка данных заблокирована")
        }
    }

    // Background senders push a position, a price or a cash register to the server,
    // waiting for the shared connection flag and reporting the outcome back on the main thread.
    fun sendPositionToServer(sendPosition: SendPosition) {
        CoroutineScope(Dispatchers.IO).launch {
            // There is no timeout, so the wait lasts until some other sender sets internetFree
            // back to true.
            while(!internetFree){
                delay(100)
            }
            internetFree = false
            // The start callback runs before the request is sent, so the UI can react while the
            // call is still in progress.
            withContext(Dispatchers.Main){MainActivitySendPositionToServerClosure1x1(this@MainActivity)(this)}
            try {
                val response = norvilioApi.sendPosition(sendPosition)
                // The flag is released as soon as a response arrives, before any callback, so a
                // waiting sender can go ahead. Every catch branch releases it too; otherwise all
                // later senders would poll forever.
                internetFree = true
                // A null response or any status outside 200–299 counts as failure. For example, a
                // 404 leads to onSendPositionFailure, not to the error callback.
                if(response?.isSuccessful == true){
                    withContext(Dispatchers.Main){MainActivitySendPositionToServerClosure1x2(this@MainActivity)(this)}
                } else {
                    withContext(Dispatchers.Main){MainActivitySendPositionToServerClosure1x3(this@MainActivity)(this)}
                }
            } catch (e: HttpException) {
                internetFree = true
                e.printStackTrace()
                withContext(Dispatchers.Main){MainActivitySendPositionToServerClosure1x4(this@MainActivity, e)(this)}
            } catch(e: Throwable){
                internetFree = true
                e.printStackTrace()
                withContext(Dispatchers.Main){MainActivitySendPositionToServerClosure1x5(this@MainActivity, e)(this)}
            }
        }
    }

    // It follows the same claim/send/release order as the position sender.
    fun sendPriceToServer(sendPrice: SendPrice) {
        CoroutineScope(Dispatchers.IO).launch {
            while(!internetFree){
                delay(100)
            }
            internetFree = false
            withContext(Dispatchers.Main){MainActivitySendPriceToServerClosure1x1(this@MainActivity)(this)}
            try {
                val response = norvilioApi.sendPrice(sendPrice)
                internetFree = true
                if(response?.isSuccessful == true){
                    //========Записываем новую цену в базу.
                    var option = Option()
                    // The local record is looked up by priceid as a string. This runs on the IO
                    // dispatcher, so the database work stays off the main thread.
                    option = option.getFromBase(sendPrice.priceid.toString(),ctx)
                    // cena must be non-null here. A null throws inside the try block and ends in
                    // onSendPriceError, even though the server has already accepted the price.
                    option.price = sendPrice.cena!!
                    option.updatePrice(ctx)
                    // Success is reported only after the local price has been updated.
                    withContext(Dispatchers.Main){MainActivitySendPriceToServerClosure1x2(this@MainActivity)(this)}
                } else {
                    withContext(Dispatchers.Main){MainActivitySendPriceToServerClosure1x3(this@MainActivity)(this)}
                }
            } catch (e: HttpException) {
                internetFree = true
                e.printStackTrace()
                withContext(Dispatchers.Main){MainActivitySendPriceToServerClosure1x4(this@MainActivity, e)(this)}
            } catch(e: Throwable){
                internetFree = true
                e.printStackTrace()
                withContext(Dispatchers.Main){MainActivitySendPriceToServerClosure1x5(this@MainActivity, e)(this)}
            }
        }
    }

    // kkm may be null and is passed through unchanged to setKkm. This sender has no start
    // callback.
    fun sendKkmToServer(kkm: Kkm?) {
        CoroutineScope(Dispatchers.IO).launch {
            while(!internetFree){
                delay(100)
            }
            internetFree = false
            // The payload is built from ctx after the flag has been claimed, and the register is
            // then attached to it.
            var sendKkm = SendKkm.getForSend(ctx)
            sendKkm.kkm = kkm
            try {
                val response = norvilioApi.sendKkm(sendKkm)
                internetFree = true
                // The same result rule applies here: only a non-null response with a 2xx status
                // calls onSendKkmSuccess.
                if(response?.isSuccessful == true){
                    withContext(Dispatchers.Main){sendKkmSuccess()}
                } else {
                    withContext(Dispatchers.Main){sendKkmSendError()}
                }
            } catch (e: HttpException) {
                internetFree = true
                e.printStackTrace()
                withContext(Dispatchers.Main){sendKkmHttpError(e)}
            } catch(e: Throwable){
                internetFree = true
                e.printStackTrace()
                withContext(Dispatchers.Main){sendKkmConnectError(e)}
            }
        }
    }

    // nums are receipt numbers returned by checkSendKassa; only documents from the stored send
    // time onward that carry these numbers are sent.
    fun sendToServerChecked(nums: ArrayList<Int>) {
        //Отправляем только пробитые чеки указывая номер чека на сервере

        CoroutineScope(Dispatchers.IO).launch { //в парралельном потоке
            // delay suspends rather than blocking, so waiting here does not hold an IO thread
            // while another request owns the flag.
            while (!internetFree) {     //ждем пока закончат предыдущие запросы
                delay(100)
            }
            internetFree = false        //поднимаем семафор текущего потока
            // Reloads the last send time from local storage before its timestamp is read, so the
            // selection below starts from the latest stored value.
            timesend!!.getFromBase(ctx) //получаем время последней отправки синхронно
            //находим все документы начиная с timestamp
            val orders = SendOrders.getByDateAndNums(timesend!!.timestamp, nums, ctx)
            // The safe call below leaves a null code untouched, and the same reference is written
            // back, so the device IP travels inside the order payload only when code exists.
            val code = orders.code
            code?.myIp = myIpAddress  // добавить ip устройства
            orders.code = code
            try {
                val send = norvilioApi.sendKassa(orders)
                // A response that arrives but is not successful produces no toast and does not
                // update the index; only the flag is released afterwards.
                if (send != null && send.isSuccessful) {     //если нет ошибок соединения
                    val order = send.body()
                    // The index is advanced only after the server accepted the data; orders.chut
                    // must be non-null here or the !! throws into the Throwable branch.
                    Chut.updateIndex(orders.chut!!, ctx)
                    order?.saveToBase(ctx)
                    withContext(Dispatchers.Main) { //сообщение о успешном приеме данных на сервер
                        redToast("Отправка данных на сервер выполнена")
                    }       //возвращаемся в главный поток в раздел пост отправки
                }
            } catch (e: HttpException) {
                e.printStackTrace()
                //сообщение об ошибке соединения
                withContext(Dispatchers.Main) {
                    // получить код категории ошибки соединения
                    val code = e.code()
                    // Chooses the message by HTTP status, for example 401 gives the authorization
                    // text and 500 falls through to the else branch.
                    when (code) {
                        404 -> {
                            redToast("Ошибка связи с сервером\nИстекло время ожидания\nКод $code")
                        }
                        401 -> {
                            redToast("Ошибка связи с сервером\nНет авторизации\nКод $code")
                        }
                        409 -> {
                            redToast("Ошибка связи с сервером\nКонфликт версий\nКод $code")
                        }
                        else -> {
                            redToast("Ошибка связи с сервером\nНеизвестная ошибка\nКод $code")
                        }
                    }
                }
            } catch (e: Throwable) {
                // Catches everything else, including the !! dereferences above, and shows the
                // exception's own message.
                e.printStackTrace()
                //системная ошибка
                withContext(Dispatchers.Main) {
                    redToast("""
                            Ошибка входа в систему
                            ${e.message}
                            """.trimIndent())
                }
            }
            // Sits after the try, and the last catch takes any Throwable, so the flag is released
            // on success, on a non-successful response and after every caught failure.
            internetFree = true
        }
    }

    // Gets the fragment on the calling thread before launching, so the coroutine checks its
    // visibility against this one reference.
    fun checkSendKassa() {  //отправка запроса на сервер о пробитых чеках на этой кассе
        //получаем фрагмент на котором вызвана функция
        val fragment = manager.findFragmentByTag("smena") as SmenaFragment?
        // проверяем включена ли отправка данных на сервер
        if (this.cafe.stat) {    //отправка включена

            //отправляем запрос на сервер из парралельного потока
            CoroutineScope(Dispatchers.IO).launch {
                while (!internetFree) { //ждем завершения всех запросов потоков
                    delay(100)
                }
                internetFree = false    //поднимаем семафор запросов сервера
                try {
                    //проверяем существует ли фрагмент
                    if (fragment != null && fragment.isVisible) {
                        val checkerr = SendQuery.getForSend(ctx)
                        // добавляем значение номер кассы просмотра заказов
                        checkerr.num = Kassa.getNumBySmena(numerator.smena, ctx)
                        val resive = norvilioApi.checkKassa(checkerr)    //отправляем тест
                        //освобождаем семафор запросов сервера
                        internetFree = true
                        if (resive != null && resive.isSuccessful) {     //если данные получены
                            //массив найденых чеков
                            val list = resive.body() as ArrayList<Int>   //преобразуем список смен
                            //возвращаемся в основной поток в раздел пост отправки запроса о проверке чеков
                            withContext(Dispatchers.Main) {
                                //если есть пробитые на этой кассе чеки
                                if (list.size > 0) {
                                    // With a non-empty list, for example [12, 15], exactly those
                                    // receipt numbers are passed on for upload.
                                    redToast("Найдены пробитые чеки.\nОтправка данных на сервер")
                                    // отправляем пробитую сменку если еще не отправлена
                                    sendToServerChecked(list)
                                } else {//пробитых чеков нет
                                    redToast("Непробитые смены найдены\n" +
                                            "Отправка данных на сервер")
                                    // An empty list means nothing was printed for this shift: it
                                    // is stopped and flagged as sent with orders before the empty
                                    // shift is uploaded.
                                    numerator.stopWork(ctx)      //заносим вовыполнено состояние текущей смене
                                    numerator.smenaSend = true
                                    numerator.docOrders = true
                                    sendToServerNow()    //отправляем пустую смену
                                }       //помечаем смену как проверенную если нет проблем соединения
                                // Set for both outcomes of a successful response, after which the
                                // fragment continues the close-sum step.
                                numerator.chekupSmena = true
                                if (fragment != null && fragment.isVisible) fragment.enterCloseSumma()
                            }
                        } else {
                            withContext(Dispatchers.Main) { //пост результат ошибочный
                                // A non-successful response only informs the operator and returns
                                // the fragment to its close-sum entry.
                                redToast("Ошибка запроса проверки смены")
                                if (fragment != null && fragment.isVisible) fragment.enterCloseSumma()
                            }
                        }
                    } else { //не обновляем
                        //освобождаем семафор запросов сервера
                        internetFree = true
                    }
                } catch (e: HttpException) {    //ошибка категории ответа сервера
                    //отработка результата запроса на сервер о состоянии соединения
                    internetFree = true
                    // Each catch releases the flag first, so a failed request never leaves later
                    // requests waiting.
                    e.printStackTrace()
                    //возвращаемся в главный поток в раздел пост отправки
                    withContext(Dispatchers.Main) {
                        redToast("Ошибка связи с сервером\nИстекло время ожидания\nКод ${e.code()}")
                        if (fragment != null && fragment.isVisible) fragment.enterCloseSumma()
                    }
                } catch (e: Throwable) {        //ошибка программы
                    internetFree = true
                    e.printStackTrace()
                    //возвращаемся в главный поток в раздел пост отправки
                    withContext(Dispatchers.Main) {
                        // Any other failure shows the exception message and restores the fragment
                        // the same way as an HTTP error.
                        redToast("ErrorCodeKFRLI117:При проверке соединения с кассой произошла системная ошибка\n${e.message}")
                        if (fragment != null && fragment.isVisible) fragment.enterCloseSumma()
                    }
                }
            }
        }
        //отправка выключена
        else {  //отправка данных на сервер заблокирована
            // Reached on the calling thread without any coroutine, so internetFree is not touched
            // when sending is disabled.
            redToast("Отправка данных заблокирована")   //информируем оператора о заблокированной отправке
            //восстанавливаем фрагмент
            if (fragment != null && fragment.isVisible) fragment.enterCloseSumma()
        }
    }
                                                    // т.е. это на каком фрагменте обработка события

    /*********************************************************************************************************/
    fun dowloadSettings() {
        // With an empty token the whole download is skipped and none of the dowloadSettings
        // callbacks fire.
        if(cafe.token.length > 0) {
            CoroutineScope(Dispatchers.IO).launch {
                // Polls every 100 ms until no other request holds the shared internet flag.
                while(!internetFree) {
                    delay(100)
                }
                withContext(Dispatchers.Main) {
                    MainActivityDowloadSettingsClosure1x1(this@MainActivity)(this)
                }
                // The flag is claimed only after dowloadSettings1 has run on the main thread.
                internetFree = false
                val tokenCafe = CodeSend.getTokenCafe(ctx)
                try {
                    val response = norvilioApi.getSett(tokenCafe)
                    // Released as soon as the response arrives, before parsing, so other requests
                    // can proceed while the data is merged.
                    internetFree = true
                    if (response != null && response.isSuccessful) {
                        // A successful response is required to carry a body.
                        val tmpCafe = response.body()!!
                        // Fields are copied one by one into the existing cafe object, so every
                        // holder of this reference sees the new values. Its name and token are not
                        // overwritten.
                        cafe.namecafe = tmpCafe.namecafe
                        cafe.ctype = tmpCafe.ctype
                        cafe.address = tmpCafe.address
                        cafe.nalog = tmpCafe.nalog
                        cafe.inn = tmpCafe.inn
                        cafe.oooip = tmpCafe.oooip
                        cafe.kkmprint = tmpCafe.kkmprint
                        cafe.bannerChek = tmpCafe.bannerChek
                        cafe.footerChek = tmpCafe.footerChek
                        cafe.useTable = tmpCafe.useTable
                        cafe.useWaiter = tmpCafe.useWaiter
                        cafe.useDelivery = tmpCafe.useDelivery
                        cafe.numCol = tmpCafe.numCol
                        cafe.sklad = tmpCafe.sklad
                        cafe.tclogin = tmpCafe.tclogin
                        cafe.tcpass = tmpCafe.tcpass
                        cafe.rooms = tmpCafe.rooms
                        cafe.sklads = tmpCafe.sklads
                        cafe.markups = tmpCafe.markups
                        cafe.equipments = tmpCafe.equipments
                        cafe.personals = tmpCafe.personals
                        cafe.skidkas = tmpCafe.skidkas
                        cafe.klients = tmpCafe.klients
                        // Counters are replaced and a new shift is recorded only when the server's
                        // shift is newer. For example, local 5 and server 6 adopts the server
                        // values, while server 5 or lower keeps the local counters.
                        if (tmpCafe.smena > numerator.smena) {
                            numerator.numBasket = tmpCafe.order
                            numerator.smena = tmpCafe.smena
                            numerator.numCheck = tmpCafe.numchek
                            numerator.numVnes = tmpCafe.numvnes
                            numerator.numRashod = tmpCafe.numrash
                            // A cashier already chosen locally is kept; the server's cashier is
                            // used only when none is set.
                            if(numerator.kassirId == 0)  {
                                numerator.kassirId = tmpCafe.kassir
                            }
                            val smena = Smena(
                                numerator.smena, DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"),
                                0, numerator.kassirId
                            )
                            // Only when cafe.name equals "1" are the shift totals and open date
                            // taken from the server. Otherwise the new shift starts with the
                            // current time and default totals.
                            if (cafe.name == "1") {
                                smena.openSumma = tmpCafe.osumm
                                smena.closeSumma = tmpCafe.csumm
                                smena.colKassa = tmpCafe.colkas
                                smena.sumKassa = tmpCafe.sumkas
                                smena.colBeznal = tmpCafe.colbez
                                smena.sumBeznal = tmpCafe.sumbez
                                smena.colSkidka = tmpCafe.colskid
                                smena.sumSkidka = tmpCafe.sumskid
                                smena.colKredit = tmpCafe.colkred
                                smena.sumKredit = tmpCafe.sumkred
                                smena.colVnes = tmpCafe.colvnes
                                smena.sumVnes = tmpCafe.sumvnes
                                smena.colRashod = tmpCafe.colrashod
                                smena.sumRashod = tmpCafe.sumrashod
                                smena.colViplat = tmpCafe.colviplat
                                smena.sumViplat = tmpCafe.sumviplat
                                smena.colKassaBack = tmpCafe.colback
                                smena.sumKassaBack = tmpCafe.sumback
                                smena.colOrders = tmpCafe.colord
                                smena.colInternetOrders = tmpCafe.colinet
                                smena.openDate = tmpCafe.odate
                                // A server close date of "1900-01-01 00:00:00" is stored as "0".
                                if (tmpCafe.cdate == "1900-01-01 00:00:00") {
                                    smena.closeDate = "0"
                                } else {
                                    smena.closeDate = tmpCafe.cdate
                                }
                            }
                            smena.saveToBase(ctx)
                            // This local personal shadows the activity field, which is left
                            // unchanged. Only the cashier's last name is copied into the
                            // numerator.
                            val personal = Personal().getFromBase(numerator.kassirId, ctx)
                            numerator.kassirLastName = personal.lastName
                            numerator.saveToBase(ctx)
                        }
                        // The numerator is saved even when the shift did not change; the cafe is
                        // saved after it.
                        numerator.saveToBase(ctx)
                        cafe.saveToBase(ctx)
                        withContext(Dispatchers.Main) {
                            MainActivityDowloadSettingsClosure1x2(this@MainActivity)(this)
                        }
                    }
                    else {
                        withContext(Dispatchers.Main) {
                            // A null or unsuccessful response ends here, with no fields merged.
                            MainActivityDowloadSettingsClosure1x3(this@MainActivity)(this)
                        }
                    }
                }
                catch(e: HttpException) {
                    internetFree = true
                    withContext(Dispatchers.Main) {
                        MainActivityDowloadSettingsClosure1x4(this@MainActivity, e)(this)
                    }
                }
                catch(t: Throwable) {
                    internetFree = true
                    withContext(Dispatchers.Main) {
                        MainActivityDowloadSettingsClosure1x5(this@MainActivity, t)(this)
                    }
                }
            }
        }
    }

    /******************************************************   Работа с весом    **************************************************/
    fun handWeightSend(input: String?) {
        // Null input throws. An empty string or a value of zero or less adds nothing.
        if(input!!.length > 0) {
            if(Integer.valueOf(input) > 0) {
                insertProductToBasket(input, "", "", "", "", "")
            }
        }
    }

    // установка веса
    fun setWeightSend(weight: String) {
        // In label mode the reading updates the weight fragment instead of the basket. "FFFFFF"
        // only shows a scale-error toast.
        if(steeker && printerLabel) {
            if(weight == "FFFFFF") {
                Toast.makeText(ctx, "Ошибка весов", Toast.LENGTH_SHORT).show()
            }
            else {
                // For example, "250" stores the weight, prints a label and refreshes the view,
                // while "0" only stores and refreshes.
                if(Integer.valueOf(weight) > 0) {
                    weightSendValue = weight
                    printWeight()
                    weightFragment!!.reloadView()
                }
                else {
                    weightSendValue = weight
                    weightFragment!!.reloadView()
                }
            }
        }
        else {
            // Outside label mode, the error code or a zero weight falls back to manual entry,
            // marked with amountFrag "weight". For example, "0" opens the amount fragment and
            // "350" is inserted into the basket.
            if(weight == "FFFFFF") {
                amountFrag = "weight"
                openFragmentAmount()
            }
            else {
                if(Integer.valueOf(weight) > 0) {
                    insertProductToBasket(weight, "", "", "", "", "")
                }
                else {
                    amountFrag = "weight"
                    openFragmentAmount()
                }
            }
        }
    }

    // Pushes the current product with empty marking data, so a weighted product goes through the
    // weight logic again.
    fun steekProduct() {
        sendProductToBasket("", "", "", "", "")
    }

    // продукт передается в корзину
    fun sendProductToBasket(gtin: String, serial: String, mark: String, reqId: String, reqTime: String) {
        // Staff whose post is "11" get the barcodes screen instead of a basket insert.
        if(personal.post == "11") {
            openFragmentBarcodes()
        }
        else {
            if (option?.opt!!.contains("весовой")) { // если весовой
                if (weightPresent) {
                    // Each weighted product starts a new ThreadConnectedWeight. The weight
                    // indicator colour is updated on the UI thread.
                    myThreadConnectedWeit = ThreadConnectedWeight() // создание потока для весов
                    myThreadConnectedWeit!!.start()
                    this.runOnUiThread {
                        setColorWeight()
                    }
                } else {
                    // With no scale and no label mode the user types the amount. With steeker set
                    // and no scale nothing happens.
                    if (!steeker) { // весов нет
                        amountFrag = "weight"
                        openFragmentAmount()
                    }
                }
            }
            else {
                // Non-weighed products are added with quantity "1" plus their marking data.
                insertProductToBasket("1", gtin, serial, mark, reqId, reqTime)    // вставка продукта в корзину
            }
        }
    }

     // продукт вставляется в корзину BasketFragment
    fun insertProductToBasket(weight: String, gtin: String, serial: String, mark: String, reqId: String, reqTime: String) {
        var basket:BasketFragment?
        if(steeker && printerLabel) {
            if(option?.opt!!.contains("весовой")) {
                sendProductToBasket("", "", "", "", "")
            }
            else {
                printSteek()
            }
        } else {
            // Looked up by tag each time. If the basket is not open it is opened, and the current
            // product is not inserted by this call.
            basket = manager.findFragmentByTag("basket") as BasketFragment?
            basketFragment = basket
            when(basketFragment) {
                null -> {    // корзина не открыта
                    openFragmentBasket()
                }
                else -> {
                    basketFragment!!.insertProduct(weight, gtin, serial, mark, reqId, reqTime)
                }
            }
        }
    }

    //+++++++++++++++++++++++++++++++++++++ B L U E T O O T H +++++++++++++++++++++++++++++++++++++
    // процедуры по взаимодействию с BLE
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        // Assumes the bound binder is a SerialService.
        serialService = (binder as SerialService.SerialBinder).service
    }

    // Clears only the service reference and connectedBLE. weightPresent and bLEWeight keep their
    // values.
    override fun onServiceDisconnected(name: ComponentName) {
        serialService = null
        connectedBLE = false
    }

    // Marks the scale as present over BLE. UI work is posted with runOnUiThread, so this callback
    // can run on any thread.
    override fun onSerialConnect() {
        bLEWeight = true
        weightPresent = true
        connectedBLE = true
        this.runOnUiThread {
            greenToast("Весы подключены BLE")
            setColorWeight()
        }
    }

    // A failed connection is handled entirely by disconnectBLE.
    override fun onSerialConnectError(e: Exception) {
        disconnectBLE()
    }

    override fun onSerialRead(data: ByteArray) {
        // Chunks are appended as received, without parsing or joining.
        bufferWeightBLE.add(data)
    }

    //+++++++++++++++++++++++++++++++++++Взаимодействие между фрагментами***************************************
    override fun onFragmentInteraction(link: String, num: String) {
        // Only "kassa select" is handled, and other links are ignored. num is parsed as an integer
        // document id and passed on only if an OtchetOperationFragment is attached under the
        // "otchetOperation" tag.
        var otchetOperationFragment:OtchetOperationFragment?   // операции в отчете
        when (link) {
            "kassa select" -> {
                otchetOperationFragment = manager.findFragmentByTag("otchetOperation") as OtchetOperationFragment?
                if (otchetOperationFragment != null) {
                    otchetOperationFragment!!.setDocId(Integer.valueOf(num))
                }
            }
        }
    }

    // Reacts to named links from the fragments by opening or refreshing the matching screen.
    override fun onFragmentInteraction(link: String) {
        // Each link is tested by its own if with no else, so every branch is evaluated in order.
        // Only exact string matches act, and an unknown link does nothing.
        if (link == "registered") {
            registered = "true"
            openFragmentBasket()
            openFragmentKatalog()
            // The settings flag passed to setActivSett is true only when personal.post equals
            // "11".
            if (personal.post.equals("11")) setActivSett(true) else setActivSett(false)
            if (setPovar) connectToCook()
        }
        if (link == "save") {
            cafe.getFromBase(ctx)
            updateCafeInfo()
            openFragmentKatalog()
        }
        if (link == "back") {
            // With openOrdersTip equal to "pay", back returns to the shift list; any other value
            // clears steeker and restores the catalog and basket.
            if (openOrdersTip == "pay") openFragmentSmenaList()
            else {
                steeker = false
                openFragmentKatalog()
                openFragmentBasket()
                // Pending transactions run first, so the lookup by tag finds the basket just opened
                // and reloads its numerator; if none, openFragmentBasket is called a second time.
                manager.executePendingTransactions()
                basketFragment = manager.findFragmentByTag("basket") as BasketFragment?
                if (basketFragment != null) basketFragment!!.reloadNumerator()
                else openFragmentBasket()
            }
        }
        if (link == "katalog") {
            openFragmentKatalog()
        }
        if (link == "smena open") {
            smenaOpen = true
            // Fragments are found by tag; the nullable cast yields null when no fragment carries
            // that tag, so each refresh is skipped quietly.
            var bask = manager.findFragmentByTag("basket") as BasketFragment?
            if (bask != null) bask.reloadSmena()

            var smln = manager.findFragmentByTag("smenaList") as SmenaListFragment?
            if (smln != null) smln.updateSmenaList()
            openFragmentOtchet()
        }
        if (link == "smena close") {
            smenaOpen = false
            // The comparison with true treats any other value of cafe.stat as sending switched
            // off.
            if (cafe.stat == true) {
                if (internetFree) sendToServerNow()
                else {
                    redToast("Канал отправки занят")
                    // The retry re-enters this method with the same link after 2000 ms, so it
                    // repeats until internetFree is true or cafe.stat stops being true. It is posted
                    // from the Timer's thread to the main thread, and each pass also repeats the
                    // shift-list refresh and openFragmentOtchet.
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            runOnUiThread { onFragmentInteraction("smena close") }
                        }
                    }, 2000)
                }
            } else {
                redToast("Отправка данных отключена")
            }
            var smln = manager.findFragmentByTag("smenaList") as SmenaListFragment?
            if (smln != null) smln.updateSmenaList()
            openFragmentOtchet()
        }
        if (link == "smena delete") {
            var smln = manager.findFragmentByTag("smenaList") as SmenaListFragment?
            var smen = manager.findFragmentByTag("smena") as SmenaFragment?
            if (smln != null) smln.updateSmenaList()
            if (smen != null) smen.reloadView()
        }
        if (link == "klient") {
            // Scanning is stopped before screens such as client, payment, table and operation are
            // opened.
            stopScanning()
            openFragmentKlient()
        }
        if (link == "basket") {
            openFragmentBasket()
        }
        if (link == "orders") {
            basketFragment = manager.findFragmentByTag("basket") as BasketFragment?
            if (basketFragment != null) {
                // Any open order in the basket is saved before the orders screen is shown.
                basketFragment!!.saveOpenOrder()
            }
            var orders = manager.findFragmentByTag("orders") as OrdersFragment?
            if (orders != null) openFragmentOrders() else openFragmentOrders()
        }
        if (link == "payment") {
            stopScanning()
            openFragmentPayment()
        }
        if (link == "smena") {
            // After the shift list is opened, only the first fragment found in the order smena,
            // tovar, otchet, tabel, sklad is reloaded.
            openFragmentSmenaList()
            var smena = manager.findFragmentByTag("smena") as SmenaFragment?
            var tovar = manager.findFragmentByTag("tovar") as TovarFragment?
            var otchet = manager.findFragmentByTag("otchet") as OtchetFragment?
            var tabel = manager.findFragmentByTag("tabel") as TabelFragment?
            var sklad = manager.findFragmentByTag("sklad") as SkladFragment?
            if (smena != null) smena.reloadView()
            else if (tovar != null) tovar.reloadView()
            else if (otchet != null) otchet.reloadView()
            else if (tabel != null) tabel.reloadView()
            else if (sklad != null) sklad.reloadView()
        }
        if (link == "new oper") {
            var kassaList = manager.findFragmentByTag("kassaList") as KassaListFragment?
            if (kassaList != null) kassaList.updateKassaList()
        }
        if (link == "goHome") {
            var katalog = manager.findFragmentByTag("katalog") as KatalogFragment?
            if (katalog != null) katalog.goHome()
        }
        if (link == "reNew") {
            var katalog = manager.findFragmentByTag("katalog") as KatalogFragment?
            if (katalog != null) katalog.reNewKatalog()
        }
        if (link == "open orders") {
            openFragmentKassaList()
            openFragmentOtchetOperation()
        }
        if (link == "open chut") {
            stopScanning()
            openFragmentChut()
        }
        if (link == "open smena") {
            openFragmentSmenaList()
            openFragmentSmena()
        }
        if (link == "open tovar") {
            openFragmentTovar()
            openFragmentSmenaList()
        }
        if (link == "open table") {
            stopScanning()
            var table = manager.findFragmentByTag("table") as TableFragment?
            if (table != null) table.reloadView()
            else openFragmentTable()
        }
        if (link == "open otchet") {
            stopScanning()
            openFragmentOtchet()
            openFragmentSmenaList()
        }
        if (link == "open new operation") {
            stopScanning()
            openFragmentKassaList()
            openFragmentOperation()
        }
        if (link == "open operation") {
            stopScanning()
            openFragmentOperation()
        }
        if (link == "open delivery") {
            stopScanning()
            var delivery = manager.findFragmentByTag("delivery") as DeliveryFragment?
            if (delivery != null) delivery.reloadView()
            else openFragmentDelivery()
        }
        if (link == "open keyboard") openFragmentKeyboard()
        if (link == "set keyboard key") {
            var keyboard = manager.findFragmentByTag("keyboard") as KeyboardFragment?
            switchKeyboard = 0
            // A keyboard that exists and is visible is switched in place; otherwise a new keyboard
            // fragment is opened.
            if (keyboard != null && keyboard.isVisible) keyboard.switchKeyboard(switchKeyboard)
            else openFragmentKeyboard()
        }
        if (link == "set keyboard date") {
            var keyboard = manager.findFragmentByTag("keyboard") as KeyboardFragment?
            switchKeyboard = 1
            if (keyboard != null && keyboard.isVisible) keyboard.switchKeyboard(switchKeyboard)
            else openFragmentKeyboard()
        }
        if (link == "set keyboard nds") {
            var keyboard = manager.findFragmentByTag("keyboard") as KeyboardFragment?
            switchKeyboard = 0
            if (keyboard != null && keyboard.isVisible) {
                keyboard.switchKeyboard(switchKeyboard)
            } else openFragmentKeyboard()
        }
        if (link == "set keyboard edited") {
            var keyboard = manager.findFragmentByTag("keyboard") as KeyboardFragment?
            if (keyboard != null && keyboard.isVisible)keyboard.setEditedText(editedText1, editedText2) else openFragmentKeyboard()
        }
        if (link == "keyboard edited") {
            var sellerDoc = manager.findFragmentByTag("sellerdoc") as SellerDocFragment?
            var mooverDoc = manager.findFragmentByTag("mooverdoc") as MooverDocFragment?
            var inventar = manager.findFragmentByTag("inventar") as InventarFragment?
            var writeOff = manager.findFragmentByTag("writeoff") as WriteOffFragment?
            if (sellerDoc != null && sellerDoc.isVisible) sellerDoc.inputKeyboardResult(inputText)
            else if (mooverDoc != null && mooverDoc.isVisible) mooverDoc.inputKeyboardResult(inputText)
            else if (inventar != null && inventar.isVisible) inventar.inputKeyboardResult(inputText)
            else if (writeOff != null && writeOff.isVisible) writeOff.inputKeyboardResult(inputText)
        }
        if (link == "open amount basket") {
            // Marks that the next amount result belongs to the basket quantity.
            amountFrag = "basket"
            openFragmentAmount()
        }
        if (link == "open amount smena") {
            // Starts the two-step shift-close amount entry, first amount labelled "sumnal".
            amountFrag = "sumnal"
            openFragmentAmount()
        }
        if (link == "amount edited") {
            if (amountFrag == "basket") {
                // The non-null assertion requires that the amount dialog was opened earlier; a
                // null amountFragment throws here.
                amountFragment!!.dismiss()
                basketFragment = manager.findFragmentByTag("basket") as BasketFragment?
                if (basketFragment != null) basketFragment!!.changeAmount(inputText)
            } else if (amountFrag == "weight") {
                amountFragment!!.dismiss()
                handWeightSend(inputText)
            } else if (amountFrag == "sumopen") {
                amountFragment!!.dismiss()
                var smex = manager.findFragmentByTag("smena") as SmenaFragment?
                if (smex != null) smex.openSmena(inputText)
            } else if (amountFrag == "sumnal") {
                amountFragment!!.dismiss()
                if (set2can) {
                    // Example with set2can true: an input of "1500" gives "1500,null", which is
                    // passed straight to closeSmena.
                    sumCloseSmena = inputText + ","+"null"
                    var smex = manager.findFragmentByTag("smena") as SmenaFragment?
                    if (smex != null) smex.closeSmena(sumCloseSmena)
                } else {
                    // Example with set2can false: "1500" is stored as "1500,", then the dialog
                    // reopens for the "beznal" amount. Entering "300" there calls
                    // closeSmena("1500,300").
                    sumCloseSmena = inputText + ","
                    amountFrag = "beznal"
                    openFragmentAmount()
                }
            } else if (amountFrag == "beznal") {
                amountFragment!!.dismiss()
                var smex = manager.findFragmentByTag("smena") as SmenaFragment?
                if (smex != null) smex.closeSmena(sumCloseSmena + inputText)
            }
        }
        if (link == "main settings") {
            settingsFragment = manager.findFragmentByTag("settings") as SettingsFragment?
            if (settingsFragment != null) settingsFragment!!.showMain()
            else openFragmentSettings()
        }
        if (link == "kkm test") {
            settingsFragment = manager.findFragmentByTag("settings") as SettingsFragment?
            if (settingsFragment != null) settingsFragment!!.testKkm()
            else openFragmentSettings()
        }
        if (link == "back keyboard") {
            var sellerDoc = manager.findFragmentByTag("sellerdoc") as SellerDocFragment?
            var mooverDoc = manager.findFragmentByTag("mooverdoc") as MooverDocFragment?
            var inventar = manager.findFragmentByTag("inventar") as InventarFragment?
            var writeOff = manager.findFragmentByTag("writeoff") as WriteOffFragment?
            if (sellerDoc != null) {
                openFragmentSellerList()
                sellerDoc.showButtonBackDok(true)
            } else if (mooverDoc != null) {
                openFragmentMooverList()
                mooverDoc.showButtonBackDok(true)
            } else if (inventar != null) {
                openFragmentKatalogList()
                inventar.showButtonBackDok(true)
            } else if (writeOff != null) {
                openFragmentKatalogList()
                writeOff.showButtonBackDok(true)
            }
        }
        if (link == "registration settings") {
            settingsFragment = manager.findFragmentByTag("settings") as SettingsFragment?
            if (settingsFragment != null) settingsFragment!!.showReg()
            else openFragmentSettings()
        }
        if (link == "download settings") {
            dowloadSettings()
        }
        if (link == "update katalog") {
            updateCafeInfo()
        }
        if (link == "reload basket") {
            basketFragment = manager.findFragmentByTag("basket") as BasketFragment?
            if (basketFragment != null) {
                basketFragment!!.reloadNumerator()
                basketFragment!!.reloadView()
            }
        }
        if (link == "send to server") {
            if (cafe.stat == true) {
                // Server sending happens only when cafe.stat is true; otherwise a short toast is
                // shown instead.
                sendToServerNow()
            }
            else Toast.makeText(this, "Отправка данных отключена", Toast.LENGTH_SHORT).show()
        }
        if (link == "load from server") {
            if (cafe.stat == true) {
                // When sending is on, the open-shift sequence starts from the server; when off,
                // getSumSmenaOpen runs locally before the toast.
                startOpenSmena()
            }
            else {
                getSumSmenaOpen()
                Toast.makeText(this, "Отправка данных отключена", Toast.LENGTH_SHORT).show()
            }
        }
        if (link == "open sellerdoc") {
            var sellerDoc = manager.findFragmentByTag("sellerdoc") as SellerDocFragment?
            if (sellerDoc != null) sellerDoc.reloadView()
            else openFragmentSellerDoc()
        }
        if (link == "send sellerdoc") {
            sendToServerSellerDoc()
        }
        if (link == "open mooverdoc") {
            var mooverDoc = manager.findFragmentByTag("mooverdoc") as MooverDocFragment?
            if (mooverDoc != null) mooverDoc.reloadView()
            else openFragmentMooverDoc()
        }
        if (link == "send mooverdoc") {
            sendToServerMooverDoc()
        }
        if (link == "open category") {
            // Every visible fragment among inventar, writeoff, sklad and tovar is reloaded, not
            // just the first one found.
            var inventar = manager.findFragmentByTag("inventar") as InventarFragment?
            if (inventar != null && inventar.isVisible) inventar.reloadView()
            var writeOff = manager.findFragmentByTag("writeoff") as WriteOffFragment?
            if (writeOff != null && writeOff.isVisible) writeOff.reloadView()
            var sklad = manager.findFragmentByTag("sklad") as SkladFragment?
            if (sklad != null && sklad.isVisible) sklad.reloadView()
            var tovar = manager.findFragmentByTag("tovar") as TovarFragment?
            if (tovar != null && tovar.isVisible) tovar.reloadView()
        }
        if (link == "send inventar") {
            sendToServerInventar()
        }
        if (link == "send writeoff") {
            sendToServerWriteOff()
        }
        if (link == "open date order") {
            openFragmentDateTime()
        }
        if (link == "date edited") {
            // Requires dateTimeFragment to be non-null; the chosen date arrives in inputText and
            // is set on the basket's order if a basket exists.
            dateTimeFragment!!.dismiss()
            basketFragment = manager.findFragmentByTag("basket") as BasketFragment?
            if (basketFragment != null) basketFragment!!.setOrderDate(inputText)
        }
        if (link == "date back") {
            dateTimeFragment!!.dismiss()
        }
    }

    // Declares UnsupportedEncodingException for Java callers; the body itself only launches a
    // coroutine and returns at once.
    @Throws(UnsupportedEncodingException::class)
    fun barcodeProcess(barcode:String) {
        // The work runs on Dispatchers.IO in GlobalScope, so it is not cancelled with the
        // activity. barcodeProcessTask receives the activity itself as its second argument.
        GlobalScope.launch(Dispatchers.IO){
            MainActivityBarcodeProcessClosure(barcode, this@MainActivity)(this)
        }
    }

    // Runs productSelectTask on the IO dispatcher, so the caller, often a scan or UI callback,
    // returns at once and the activity is passed in for later UI work.
    fun productSelect(barcode: String, price: Int, gtin: String, serial: String, isItem: Boolean, mark: String){
        GlobalScope.launch(Dispatchers.IO){
            MainActivityProductSelectClosure(barcode, this@MainActivity, price, gtin, serial, isItem, mark)(this)
        }
    }

    // Decodes a base-80 string, most significant digit first
    fun base80toInt(code: String) : Int{
        // Accumulator; an empty code skips the loop and returns 0.
        var itog = 0;
        for (i in 0 until code.length){
            val v = code.substring(i, i + 1);
            // The digit value of each character is its index in this alphabet, and a character not
            // in it gives -1.
            val n = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"%&'*+-./_,:;=<>?".indexOf(v);
            // Every digit except the last is multiplied by 80 after being added. For "BA" this
            // gives (0+1)*80 = 80, then 80+0 = 80. Codes of five or more characters can pass Int's
            // range and wrap.
            if (i + 1 == code.length){
                itog = itog + n
            } else {
                itog = (itog + n)*80
            }
        }
        return itog
    }
    // Asks for confirmation, then opens a shift record for the person in the current shift number.
    private fun openNewTabel(idPers: Int){
        val p = Personal()
        val pers = p.getFromBase(idPers, this)
        val name = pers.lastName + " " + pers.firstName
        AlertDialog.Builder(this@MainActivity)
            .setTitle("Начало работы")
            .setMessage("Начать смену сотрудника $name?")
            .setPositiveButton("Да"){ _, _ ->
                val tabel = Tabel()
                tabel.idpers = idPers
                tabel.smena = numerator.smena
                tabel.odate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                // A cdate of "0" marks the record as still open; closeTabel later replaces it with
                // a timestamp.
                tabel.cdate = "0"
                tabel.saveToBase(ctx)
                // The waiter list is rebuilt only when the person is a waiter, since only then can
                // the set of working waiters change.
                if (pers.isWaiter()) makeWaiterList()
            }
            .setNegativeButton("Нет") { _, _ -> }
            .create()
            .show()
    }

    // Loads the person's record for the current shift before showing the dialog; confirming stamps
    // its close time and saves it.
    fun closeTabel(idPers: Int){
        val p = Personal()
        val pers = p.getFromBase(idPers, this@MainActivity)
        val name = pers.lastName + " " + pers.firstName

        // The shift number is read from the stored Numerator at call time, so the record found is
        // the one for the shift open now.
        val smena = Numerator().getFromBase(ctx).smena
        val tabel = Tabel().getFromBase(idPers, smena, ctx)
        AlertDialog.Builder(this)
            .setTitle("Завершение работы")
            .setMessage("Завершить смену сотрудника $name?")
            .setPositiveButton("Да"){ _, _ ->
                tabel.cdate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                tabel.saveToBase(ctx)
                if (pers.isWaiter()) makeWaiterList()
            }
            .setNegativeButton("Нет") { _, _ -> }
            .create()
            .show()
    }

    // Handles a person whose shift record is already closed: confirming opens a new record rather
    // than reopening the old one.
    fun closedTabel(idPers: Int){
        val p = Personal()
        val pers = p.getFromBase(idPers, this@MainActivity)
        val name = pers.lastName + " " + pers.firstName

        Numerator().getFromBase(ctx).smena
        AlertDialog.Builder(this@MainActivity)
            .setTitle("Смена сотрудника завершена")
            .setMessage("Смена сотрудника $name уже завершена. Открыть заново?")
            .setPositiveButton("Да"){ _, _ ->
                val tabel = Tabel()
                // Filled in the same way as openNewTabel, so both paths give the same kind of open
                // record.
                tabel.idpers = idPers
                tabel.smena = numerator.smena
                tabel.odate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                tabel.cdate = "0"
                tabel.saveToBase(ctx)
                if (pers.isWaiter()) makeWaiterList()
            }
            .setNegativeButton("Нет") { _, _ -> }
            .create()
            .show()
    }

    // Cannot be dismissed by tapping outside, so the operator must choose Yes or No for the
    // scanned code.
    fun showAlertBarcode(code: String){
        val builder = AlertDialog.Builder(this@MainActivity)
        builder.setTitle("Новый штрихкод")
            .setMessage("Товар ${product?.name}. Опция: ${option?.opt}. Отправить штрихкод на сервер.")
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
                val barcode = Barcode()
                // The barcode is tied to the option's optid, is saved locally first, and is then
                // passed to sendToServerBarcode.
                barcode.opt = option?.optid!!
                barcode.code = code
                barcode.saveToBase(ctx)
                sendToServerBarcode(barcode)
            }
            .setNegativeButton("Нет") { _, _ -> }
        builder.create()
            .show()
    }

    // Adds the job on a new thread so the caller never waits on the lock, then updates the pending
    // count on the UI thread and tries to start printing.
    fun addPrinter(printer: Printer){
        val act = this
        Thread {
            act.rlockPrinter.lock()
            act.printers.add(printer)
            act.rlockPrinter.unlock()
            act.runOnUiThread {
                act.setButtonNumPrint()
            }
            // Called from the worker thread after the job is queued, so a print loop that starts
            // here sees the new job.
            act.makePrint()
        }.start()
    }

    // Starts printJob with an argument of 0 only when no print loop is running.
    fun makePrint(){
        if (!isPrinting){
            isPrinting = true
            printJob(0)
        }
    }

    // Every call makes a new CoroutineScope on the IO dispatcher, so printJobTask never blocks the
    // UI thread.
    fun printJob(times: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            printJobLoop(this@MainActivity, times)
        }
    }

    fun showAlertWait(message: String){
        // Both runnables go to the UI thread in order, so the earlier dialog is dismissed before
        // the new one is built.
        closeAlertWait()
        val act = this
        runOnUiThread {
            val builder = AlertDialog.Builder(act)
            builder.setCancelable(false)

            val inflater = layoutInflater
            val dialogLayout = inflater.inflate(R.layout.loading, null) as LinearLayout
            builder.setView(dialogLayout)

            val tv = dialogLayout.findViewById<TextView>(R.id.tvMessage)
            tv.setText(message);

            imgSpinner = dialogLayout.findViewById<ImageView>(R.id.dlg_spinner)

            // Turns the spinner a full circle about its centre every 1200 ms at a constant speed,
            // repeating without end.
            spinRotation = RotateAnimation(0.0f,360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            spinRotation?.duration = 1200;
            spinRotation?.interpolator = LinearInterpolator()
            spinRotation?.repeatMode = Animation.RESTART;
            spinRotation?.repeatCount = Animation.INFINITE;

            // Creates and shows a dialog only when none is open, so at most one wait dialog exists
            // at a time.
            if (alertWait == null){
                alertWait = builder.create()
                alertWait!!.show()
                imgSpinner!!.startAnimation(spinRotation)
            }
        }
    }

    // Safe to call when no dialog is open, because the null check makes it a no-op, and
    // showAlertWait relies on that.
    fun closeAlertWait(){
        runOnUiThread {
            if (alertWait != null) {
                imgSpinner!!.clearAnimation()
                alertWait!!.dismiss()
                alertWait = null
            }
        }
    }

    // A fixed message with a single Yes button that only closes the dialog.
    fun showAlertErrorKKM(){
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Ошибка ККМ")
                .setMessage("Невозможно завершить операцию.\n Устраните неисправность ККМ.")
                .setPositiveButton("Да") { _, _ -> }
            builder.create()
                .show()
        }
    }

    fun showAlertErrorKKMText(text: String){
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Ошибка ККМ")
                .setMessage(text)
                .setPositiveButton("Да") { _, _ -> }
            builder.create()
                .show()
        }
    }

    // Confirming keeps the receipt but sets fd to "0" and saves it, which marks the sale as closed
    // without fiscal registration; the null-safe calls do nothing when kassa is null.
    fun showAlertCanselKKM(kassa: Kassa?){
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Ошибка ККМ")
                .setMessage("Закрыть чек без фискализации?")
                .setNegativeButton("Нет") { _, _ -> }
                .setPositiveButton("Да") { _, _ ->
                    kassa?.fd = "0"
                    kassa?.saveToBase(ctx)
                }
            builder.create()
                .show()
        }
    }

    // A null sellerId gives the plain new-barcode title; any id switches the title to binding the
    // code to a supplier.
    fun showAlertNewBarcode(sellerId: Int?) {
        var alertText = "Новый штрихкод"
        if (sellerId != null) alertText = "Привязать к поставщику"
        // Builds the dialog on the UI thread, so callers on scanner or worker threads can use
        // this.
        runOnUiThread {
            val input = EditText(this)
            input.inputType = InputType.TYPE_CLASS_TEXT
            input.maxLines = 2
            val builder = AlertDialog.Builder(ctx)
            builder.setView(input)
                .setTitle(alertText)
                .setMessage("Введите комментарий и отправьте штрихкод.")
                .setNegativeButton(
                    "Отмена"
                ) { _, _ -> newBarcode = "" }
                .setPositiveButton(
                    "Отправить"
                ) { _, _ ->
                    var comment = input.text.toString()
                    // With a seller, the comment is prefixed by that seller's name and a space,
                    // e.g. name "A" and input "b" send "A b".
                    if (sellerId != null) {
                        comment = Seller().getFromBase(sellerId, ctx).name + " " + comment
                    }
                    sendToServerBarcodeFind(comment, sellerId)
                }
            val alert = builder.create()
            alert.show()
        }
    }

    fun showAlertNewBarcodeAdmin() {
        runOnUiThread {
            val builder = AlertDialog.Builder(ctx)
            builder.setTitle("Новый штрихкод")
                .setMessage("Для добавления нового штрихкода\n выберите товар в каталоге.")
                .setNegativeButton(
                    "Отмена"
                ) { _, _ -> newBarcode = "" }
                .setNeutralButton(
                    "Новый товар"
                ) { _, _ ->
                    stopScanning()
                    // The copy must come before the clear, or newBarcodeProduct would receive "".
                    newBarcodeProduct = newBarcode
                    newBarcode = ""
                    sendToServerQueryProduct()
                }
                .setPositiveButton(
                    "Да"
                ) { _, _ ->
                    stopScanning()
                    openFragmentKatalog()
                }
            val alert = builder.create()
            alert.show()
        }
    }

    // Plain notice whose only button just dismisses it.
    fun showAlertMessage(message: String, title: String = "Внимание") {
        runOnUiThread {
            val builder = AlertDialog.Builder(ctx)
            builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                    "Да"
                ) { _, _ -> }
            val alert = builder.create()
            alert.show()
        }
    }

    // Builds a CashCheck with the cashier's name and INN, then prints an X report on a new thread
    // through whichever driver is active.
    fun makeX() {
        if (kkmPresent) {
            Thread {
                val check = CashCheck()
                check.cashierName = numerator.kassirLastName
                // The cashier's own INN is used unless it is empty or the literal "None";
                // otherwise cafe.inn is used.
                if (personal.inn.isNotEmpty() && personal.inn != "None") {
                    check.cashierVATIN = personal.inn
                } else {
                    check.cashierVATIN = cafe.inn
                }
                // fptr is tested first, so the Atol path wins if both drivers are set.
                if (fptr != null) {
                    val result = atolPrinter!!.makeX(fptr!!, check)
                    // The Atol wrapper reports success as the string "OK"; any other string is
                    // shown to the user as the error text.
                    if (result != "OK") {
                        showAlertErrorKKMText(result)
                    }
                } else if (shtrih != null) {
                    // Only the Shtrih branch is wrapped in try/catch; any exception's text is
                    // shown and its stack trace printed.
                    try {
                        if (!shtrih!!.deviceEnabled) {
                            shtrihPrinter!!.connect(shtrih!!)
                        }
                        shtrihPrinter!!.makeX(shtrih!!, check)
                    } catch (e: Exception) {
                        showAlertErrorKKMText(e.toString())
                        e.printStackTrace()
                    }
                }
            }.start()
        }
    }

    // Same flow as makeX, but prints a Z report.
    fun makeZ() {
        if (kkmPresent) {
            Thread {
                val check = CashCheck()
                check.cashierName = numerator.kassirLastName
                if (personal.inn.isNotEmpty() && personal.inn != "None") {
                    check.cashierVATIN = personal.inn
                } else {
                    check.cashierVATIN = cafe.inn
                }
                if (fptr != null) {
                    val result = atolPrinter!!.makeZ(fptr!!, check)
                    if (result != "OK") {
                        showAlertErrorKKMText(result)
                    }
                    // Runs after the Z report whatever its result, including when an error was
                    // shown.
                    atolPrinter!!.setTime(fptr!!)
                } else if (shtrih != null) {
                    try {
                        if (!shtrih!!.deviceEnabled) {
                            shtrihPrinter!!.connect(shtrih!!)
                        }
                        shtrihPrinter!!.makeZ(shtrih!!, check)
                    } catch (e: Exception) {
                        showAlertErrorKKMText(e.toString())
                        e.printStackTrace()
                    }
                }
            }.start()
        }
    }

    // Works only through fptr; with only a Shtrih device connected, the started thread does
    // nothing.
    fun testOFD() {
        if (kkmPresent) {
            Thread {
                if (fptr != null) {
                    // The driver is opened before setParam and closed after report, so each call
                    // stands alone.
                    fptr!!.open()
                    // report type parameter: 6
                    fptr!!.setParam(65546, 6)
                    fptr!!.report()
                    fptr!!.close()

                }
            }.start()
        }
    }

    // Same open, setParam, report, close sequence as testOFD, differing only in the value passed.
    fun infoKKT() {
        if (kkmPresent) {
            Thread {
                if (fptr != null) {
                    fptr!!.open()
                    // report type parameter: 5
                    fptr!!.setParam(65546, 5)
                    fptr!!.report()
                    fptr!!.close()
                }
            }.start()
        }
    }

    // Uses the same dispatch as makeX, with Atol first and Shtrih connected on demand, and
    // surfaces both a non-"OK" result and an exception as an alert.
    fun checkOFD() {
        if (kkmPresent) {
            Thread {
                if (fptr != null) {
                    val result = atolPrinter!!.checkOfd(fptr!!)
                    if (result != "OK") {
                        showAlertErrorKKMText(result)
                    }
                } else if (shtrih != null) {
                    try {
                        if (!shtrih!!.deviceEnabled) {
                            shtrihPrinter!!.connect(shtrih!!)
                        }
                        shtrihPrinter!!.checkOfd(shtrih!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showAlertErrorKKMText(e.toString())
                    }
                }
            }.start()
        }
    }

    //**********фоновые таски функции*************************
    fun nonFiscalDoc() {
        if (kkmPresent) {
            val thread = Thread {
                if (fptr != null) {
                    fptr!!.open()
                    fptr!!.beginNonfiscalDocument()
                    fptr!!.setParam(65536, "ИНН: 111111111111 КПП: 222222222")
                    fptr!!.setParam(65538, 1)
                    fptr!!.printText()
                    fptr!!.setParam(65536, "КАССА: 1               СМЕНА: 11")
                    fptr!!.setParam(65538, 1)
                    fptr!!.printText()
                    fptr!!.setParam(65536, "ЧЕК: 314  ДАТА: 20.11.2017 15:39")
                    fptr!!.setParam(65538, 1)
                    fptr!!.printText()
                    // Установка штрихкода
                    fptr!!.setParam(65576, "https://check.egais.ru?id=cf1b1096-3cbc-11e7-b3c1-9b018b2ba3f7")
                    fptr!!.setParam(65577, 11)
                    fptr!!.setParam(65538, 1)
                    fptr!!.setParam(65574, 5)
                    // Печать штрихкода
                    fptr!!.printBarcode()
                    fptr!!.printText()
                    // Установка текста для QR-кода
                    fptr!!.setParam(65536, "https://check.egais.ru?id=cf1b1096-3cbc-11e7-b3c1-9b018b2ba3f7")
                    fptr!!.setParam(65538, 1)
                    fptr!!.setParam(65537, 2)
                    // Печать текста для QR-кода
                    fptr!!.printText()
                    fptr!!.printText()
                    fptr!!.setParam(65536, "10 58 1c 85 bb 80 99 84 40 b1 4f 35 8a 35 3f 7c 78 b0 0a ff cd 37 c1 8e ca 04 1c 7e e7 5d b4 85 ff d2 d6 b2 8d 7f df 48 d2 5d 81 10 de 6a 05 c9 81 74")
                    fptr!!.setParam(65538, 1)
                    fptr!!.setParam(65537, 1)
                    // Печать текста
                    fptr!!.printText()
                    fptr!!.endNonfiscalDocument()
                    fptr!!.close()
                } else {
                    if (shtrih != null) {

                        try {
                            if (!shtrih!!.deviceEnabled) shtrihPrinter!!.connect(shtrih!!)
                            shtrihPrinter!!.startNonFiscal(shtrih!!)
                            shtrihPrinter!!.addText(
                                    shtrih!!,
                                    "ТЕСТОВАЯ ПЕЧАТЬ"
                            )
                            shtrihPrinter!!.addText(
                                    shtrih!!,
                                    "ТЕСТОВАЯ ПЕЧАТЬ"
                            )
                            shtrihPrinter!!.addText(
                                    shtrih!!,
                                    "ТЕСТОВАЯ ПЕЧАТЬ"
                            )
                            shtrihPrinter!!.addText(
                                    shtrih!!,
                                    "ТЕСТОВАЯ ПЕЧАТЬ"
                            )
                            shtrihPrinter!!.addText(
                                    shtrih!!,
                                    "ТЕСТОВАЯ ПЕЧАТЬ"
                            )

                            shtrihPrinter!!.endNonFiscal(shtrih!!)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            thread.start()
        }
    }


    // **************** методы  ****************************

    fun showUpdate() {
        val builder = AlertDialog.Builder(this)

        builder.setTitle("Обновление программы")
            .setMessage("Обнаружена новая версия программы. Обновить?")
            .setCancelable(false)
            .setPositiveButton("Да"
            ) { dialog, id ->
                saveUrl(
                    Environment.getExternalStorageDirectory()
                        .toString() + "/Download/update_kassa.apk",
                    Constants.UPDATEADDRESS + "media/app/kassa.apk"
                )
            }
            .setNegativeButton("Нет"
            ) { dialog, id -> getSumSmenaOpen() }

        val alert = builder.create()
        alert.show()
    }

    /**
     * функция для сохранения файла по ссылке
     * @param filename - имя файла с расширением
     * @param urlString - ссылка на файл
     */
    @Throws(IOException::class)
    fun saveUrl(filename: String, urlString: String) {
        showAlertWait("идет загрузка обновления")
        CoroutineScope(Dispatchers.IO).launch {
            // загрузка файла и запуск установки
            downloadUpdate(urlString, filename)
        }
    }
    private fun startUpdate() {
        val file = File(pathToApk)
        val install: Intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val apkUri = FileProvider.getUriForFile(
                    this, "ru.norvilio.norvilio.kassakafe.fileprovider", file
            )
            install = Intent(Intent.ACTION_INSTALL_PACKAGE)
            install.data = apkUri
            install.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        } else {
            val apkUri = Uri.fromFile(file)
            install = Intent(Intent.ACTION_VIEW)
            install.setDataAndType(
                    apkUri, "application/vnd.android.package-archive"
            )
            install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(install)
    }

    /**
     * Печать Заказа
     */
    fun printSellersZ() {
        if (printerPresent) {
            val printer = Printer().getFromBase(cafe.printer, ctx)

            printer.clearCommandList()
            printer.initPrinterPos() //инициализация принтера
            printer.setFont(0)

            val orders = SellerPrice.getFromBaseListZakazSellers(ctx)
            if (orders.size > 0) {
                var text = "Заказ поставки\n"
                printer.addText(text, 17, "center")
                text = "дата " + DateUtils.getCurrentDate("dd.MM.yyyy")
                printer.addText(text, 0, "center")
                for (item in orders) {
                    val seller = Seller().getFromBase(item, ctx)
                    text = seller.name + " "
                    text += seller.phone + "\n"
                    printer.addText(text, 0, "left")

                }

                printer.addPrintCut()

                addPrinter(printer)
            } else runOnUiThread { yellowToast("список заявок пуст") }
        }
    }
    /**
     * Печать Заказа
     */
    fun printZakaz(numSeller: Int) {
        if (printerPresent) {
            val printer = Printer().getFromBase(cafe.printer, ctx)

            printer.clearCommandList()
            printer.initPrinterPos() //инициализация принтера
            printer.setFont(0)

            val seller = Seller().getFromBase(numSeller, ctx)
            val orders = SellerPrice.getFromBaseListZakaz(ctx, numSeller)


            var text: String
            val line: String
            val minus: String
            val width: Int
            if (printer.width > 42) {
                line = "------------------------------------------------\n"
                minus = " Наименование                            Кол-во \n"
                width = 48
            } else {
                line = "--------------------------------\n"
                minus = " Наименование            Кол-во \n"
                width = 32
            }

            printer.addText(line, 0, "center")
            text = "Заказ поставки\n"
            printer.addText(text, 17, "center")
            text = seller.name + " "
            text += seller.phone + "\n"
            printer.addText(text, 0, "center")
            text = "дата " + DateUtils.getCurrentDate("dd.MM.yyyy") + "\n"
            printer.addText(text, 0, "center")
            text = "Кассир " + numerator.kassirLastName + "\n"
            printer.addText(text, 0, "left")
            printer.addText(line, 0, "center")
            printer.addText(minus, 0, "center")


            printer.addText(line, 0, "center")
            for ((pos, order) in orders.withIndex()) {
                if (order.zakaz>0) {
                    text = "${pos+1}. " + order.name
                    var st = order.zakaz.toString()
                    // ширина колонки количества считается по исходной длине числа
                    val colWidth = st.length + 1
                    st = Printer.probelCheck(st, colWidth) + st
                    text = text + Printer.probelNumCheck(text, width, colWidth)

                    text += st + "\n"
                    printer.addText(text, 0, "left")
                }
            }
            printer.addText(line, 0, "center")

            printer.addPrintCut()

            addPrinter(printer)

        }
    }

    /**
     * Подготовка данных для печати Просрочки
     */
    fun printEndDate() {
        val enddates = EndDate.getEnddates(ctx)
        if (printerPresent) {
            val printer = Printer().getFromBase(cafe.printer, ctx)
            printer.setFont(0)

            var text: String
            val line: String
            val minus: String
            val width: Int
            if (printer.width > 42) {
                line = "------------------------------------------------\n"
                minus = " Наименование                            Кол-во \n"
                width = 48
            } else {
                line = "--------------------------------\n"
                minus = " Наименование            Кол-во \n"
                width = 32
            }

            printer.addText(line, 0, "center")
            text = "Просрочка\n"
            printer.addText(text, 17, "center")
            printer.addText(line, 0, "center")
            printer.addText(minus, 0, "center")
            printer.addText(line, 0, "center")
            for ((pos, enddate) in enddates.withIndex()) {
                val item = Item().getFromBase(enddate.idprod, ctx)
                text = "${pos+1}. " + item.name
                var st = enddate.col.toString()
                st = Printer.probelCheck(st, 7) + st
                if (text.length > width-7) {
                    text = text.substring(0, width-7)
                    text = text + st
                } else text = text + Printer.probelCheck(text, width-7) + st

                text += "\n"

                printer.addText(text, 0, "left")

            }
            printer.addText(line, 0, "center")

            printer.addPrintCut()

            addPrinter(printer)

        }
    }

    //---------------Запрос обновления демо базы-------------------------------------------
    fun showUpdateDemo() {
        // Not cancelable, so the dialog closes only through one of its two buttons.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Демо")
                .setMessage("Загрузить демонстрационную базу?")
                .setCancelable(false)
                .setPositiveButton("Да") { _, _ ->

                    updateCafeInfo()

                    // Authorisation opens only after updateCafeInfo returns.
                    openFragmentAuthorisation()
                }
                .setNegativeButton("Нет") { _, _ ->

                    numerator.personal = 4
                    // Stores personal id 4 and saves it, then the next line loads that same record
                    // as the session's personal.
                    numerator.saveToBase(ctx)

                    personal = Personal().getFromBase(4,ctx)
                    // This branch skips authorisation, so the flags are set by hand: admin, shift
                    // closed, registered.
                    adminMode = true
                    smenaOpen = false
                    registered = "true"

                    setActivSett(true)

                    // The settings menu is opened first, then the settings screen.
                    openFragmentSettingsMenu()
                    openFragmentSettings()
                }
        val alert = builder.create()
        alert.show()
    }
    //--------------------------Печать лейбытки по весу--------------------------------------------
    fun printWeight(){
        // The weight is used as a number for the sum and as text in the barcode and the label.
        var intVal:Int = Integer.valueOf(weightSendValue)
        // For example, optid 12 and weight 350 give "ves12v350".
        var barcode =  "ves"+option?.optid+"v"+weightSendValue
        var summa = option?.price!!*intVal
        // The sum is price times weight divided by port; price 20000, weight 250, port 1000 gives
        // 5000, which the next line prints as "50.00".
        summa = summa/option?.port!!
        var strSumma = String.format("%d.%02d",summa/100, summa%100)


        val printer = Printer()
        // Loads the label printer by id and clears it so no commands from an earlier label are
        // printed again.
        val printerLabel:Printer = printer.getFromBaseLabel(labelPrinter?.id!!, ctx)
        printerLabel.clearCommandList()


        val bmData: Bitmap
        val bmName: Bitmap
        val bmWeght: Bitmap
        val bmSum: Bitmap

        val labelWidth = 43 //  ширина в мм
        val labelHeight = 25  // высота в мм
        val labelGap = 2 //  высота зазора в мм

        // Pixel width and font size for the product name bitmap; the other texts use their own
        // smaller sizes.
        val width = 350
        var font = 28

        // Label size must be set before any element is added.
        printerLabel.initPrinterLabel(labelWidth, labelHeight, labelGap)




        //--------------------Дата-----------------------------------------------------------------
        bmData = Printer.drawText("Дата: "+DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"), 400, 18)
        //------------------------Наименование-----------------------------------------------------
        bmName = Printer.drawText(product?.name, width, font)
        //------------------------Масса------------------------------------------------------------
        bmWeght = Printer.drawText("Вес:"+weightSendValue+"г.", 200, 20)
        //------------------------Сумма------------------------------------------------------------
        bmSum = Printer.drawText("Сумма:"+strSumma+"р.", 200, 20)

        val codeType = "128"
        val codeSize = 70

        // Layout from top: name at y 12, weight at x 8 and sum at x 160 on y 80, barcode at y 105
        // with height 70, date at y 180.
        printerLabel.addBitmapLabel(0+8,55-43,bmName)
        printerLabel.addBitmapLabel(0+8, 80,bmWeght)
        printerLabel.addBitmapLabel(0+160, 80,bmSum)
        printerLabel.addBarCode(0+8,105,codeType,codeSize,0,0,2,2,barcode)

        printerLabel.addBitmapLabel(0+8,180,bmData)



        // Called after all elements so the print command comes last, then the filled printer is
        // handed to addPrinter.
        printerLabel.addPrintLabel()

        addPrinter(printerLabel)



    }

    // Same layout as printWeight for an item sold by the piece: the barcode always ends in "v1",
    // e.g. optid 12 gives "ves12v1". The sum is the option price itself, and the quantity line
    // shows port and unit.
    fun printSteek(){
        var barcode =  "ves"+option?.optid+"v"+1
        // Price is split into whole and hundredths parts: 15050 prints as "150.50".
        var strSumma = String.format("%d.%02d",option?.price!!/100, option?.price!!%100)


        val printer = Printer()
        val printerLabel:Printer = printer.getFromBaseLabel(labelPrinter?.id!!, ctx)
        printerLabel.clearCommandList()


        val bmData: Bitmap
        val bmName: Bitmap
        val bmWeght: Bitmap
        val bmSum: Bitmap

        val labelWidth = 43 //  ширина в мм
        val labelHeight = 25  // высота в мм
        val labelGap = 2 //  высота зазора в мм

        val width = 350
        var font = 28

        printerLabel.initPrinterLabel(labelWidth, labelHeight, labelGap)




        //--------------------Дата-----------------------------------------------------------------
        bmData = Printer.drawText("Дата: "+DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"), 400, 18)
        //------------------------Наименование-----------------------------------------------------
        bmName = Printer.drawText(product?.name, width, font)
        //------------------------Количество-------------------------------------------------------
        bmWeght = Printer.drawText("Кол: "+option?.port+" "+product?.unit, 200, 20)
        //------------------------Сумма------------------------------------------------------------
        bmSum = Printer.drawText("Сумма:"+strSumma+"р.", 200, 20)

        val codeType = "128"
        val codeSize = 70

        printerLabel.addBitmapLabel(0+8,55-43,bmName)
        printerLabel.addBitmapLabel(0+8, 80,bmWeght)
        printerLabel.addBitmapLabel(0+160, 80,bmSum)
        printerLabel.addBarCode(0+8,105,codeType,codeSize,0,0,2,2,barcode)

        printerLabel.addBitmapLabel(0+8,180,bmData)



        printerLabel.addPrintLabel()

        addPrinter(printerLabel)



    }

    /**
     * Корректировка распределения суммы по меткам, для исключения ошибки при проверке
     */
    private fun recalcCashChek(cashCheck: CashCheck):CashCheck {

        var summa = cashCheck.fullPay


        var cashProducts = cashCheck.cashProducts

        var cash = cashCheck.cash
        var electronic = cashCheck.electronicPayment
        var credit = cashCheck.credit
        var cashProvision = cashCheck.cashProvision

        // Everything paid by any method, compared below with the positions total.
        val totalPayments = cash + electronic + credit + cashProvision

        var diff = summa - totalPayments //Разница расчитанной суммы по позициям и фактических платежей

        Log.e("recalc check", diff.toString())

        // Если общая сумма не распределена между товарами или превышает итоговую
        if(kotlin.math.abs(diff) > 0) {

            cashCheck.fullPay = 0.toDouble()

            for (item: CashProduct in cashProducts){

                // Items whose goodCodeMark has length 29 keep their price; all others absorb the
                // difference.
                if(item.goodCodeMark.length != 29) {
                    val itemPrice = item.price

                    item.price -= diff
                    item.priceWithDiscount =
                            ((item.price / item.quantity * 1000.0).roundToLong()) / 1000.0
                    item.price = ((item.priceWithDiscount * item.quantity * 1000.0).roundToLong()) / 1000.0
                    diff = itemPrice - item.price
                    Log.e("recalc check", diff.toString())
                }
                // Every item, changed or not, adds to the rebuilt total.
                cashCheck.fullPay += item.price
            }
            cashCheck.cashProducts = cashProducts

            // Difference is measured again against the unchanged payments.
            diff = cashCheck.fullPay - totalPayments
            Log.e("recalc check", diff.toString())
        }

        //Расчет суммы платежа
        if(diff > 0){
            Log.e("recalc payment", diff.toString())
            // A positive remainder goes to the first nonzero payment, checked in the order cash,
            // electronic, credit, and fullPay rises by the same amount.
            if(cashCheck.cash > 0) {
                cashCheck.cash += diff
            }
            else if(cashCheck.electronicPayment > 0) {
                cashCheck.electronicPayment += diff
            }
            else if(cashCheck.credit > 0) {
                cashCheck.credit += diff
            }
            cashCheck.fullPay += diff

        } else
        if(diff < 0) {
            // Payments exceed positions, so a correction line priced at -diff is appended; diff
            // -0.02 gives a 0.02 line and raises fullPay to the payments.
            Log.e("add correction", diff.toString())
            val iteCorrection = CashProduct()
            iteCorrection.name = "коррекция скидки"
            iteCorrection.measurementUnit = "-"
            iteCorrection.quantity = 1.toDouble()
            iteCorrection.priceWithDiscount = -diff
            iteCorrection.price = ((iteCorrection.priceWithDiscount * iteCorrection.quantity * 1000.0).roundToLong()) / 1000.0
            cashCheck.fullPay += iteCorrection.price
            // Tax and calculation signs are copied from the first position, so the list must not
            // be empty here.
            var prod = cashProducts[0]
            iteCorrection.tax = prod.tax
            iteCorrection.signCalculationObject = prod.signCalculationObject
            iteCorrection.signMethodCalculation = prod.signMethodCalculation
            iteCorrection.goodCodeGTIN = ""
            cashProducts.add(iteCorrection)
            cashCheck.cashProducts = cashProducts
        }

        // Returns the same object it was given, changed in place.
        return cashCheck
    }

    // Builds the receipt from the order and its payments, sends it to the ATOL or Shtrih printer
    // with retries, and saves the outcome to the kassa record.
    private fun fiscalCheck(order: Order, kassa: Kassa) {
        // Sums are integer hundredths of the currency; if all four payment kinds total zero,
        // nothing is sent and the kassa is saved with fd "0".
        if (kassa.sumNal + kassa.sumBeznal + kassa.sumKredit + kassa.sumBonus > 0) {
            // Holds the start time as a fallback fiscal time; the element is replaced only when a
            // device reports its own document time.
            val dates = arrayOf(Calendar.getInstance(TimeZone.getDefault()).time)
            val klient: Klient = Klient().getFromBaseByKid(order.klient, ctx)
            val baskets = order.products
            var cashCheck = CashCheck()
            cashCheck.cashierName = numerator.kassirLastName
            // The order's own tax variant string overrides the cafe default when non-empty.
            if (order.nalog.isNotEmpty()) {
                cashCheck.taxVariant = order.nalog.toInt()
            } else {
                cashCheck.taxVariant = cafe.nalog
            }
            cashCheck.fullPay = 0.0
            // A personal INN that is empty or the literal text "None" falls back to the cafe INN.
            if (personal!!.inn.isNotEmpty() && personal!!.inn != "None") {
                cashCheck.cashierVATIN = personal!!.inn
            } else {
                cashCheck.cashierVATIN = cafe.inn
            }
            cashCheck.paymentType = 1
            // An electronic receipt needs a contact: clients with id above 3 get their phone, and
            // every other client gets the fixed address below.
            if (cafe.kkmprint == "False" || !printReceipt) {
                cashCheck.electronic = true
                if (klient.id > 3) {
                    cashCheck.customerPhone = klient.phone
                } else {
                    cashCheck.customerEmail = "cash@receipts.example"
                }
            } else {
                cashCheck.electronic = false
            }
            val cashProducts = ArrayList<CashProduct>()
            // Ends up as the nds of the last basket line with a positive amount, and is reused as
            // the tax of the delivery, service and time lines.
            var variant = 0
            val size = baskets.size
            for (basket in 0 until size) {
                val product = baskets[basket]
                // Lines with zero or negative amount are left off the receipt and do not affect
                // fullPay or variant.
                if (product.amount > 0) {
                    val newItem = CashProduct()
                    variant = product.nds
                    newItem.name = product.name + " " + product.option
                    newItem.measurementUnit = product.unit
                    // Weighted goods store amount in thousandths and the price per portion; e.g.
                    // discont 15000 and portion 100 give 15000*10000/100 = 1500000, rounded and
                    // divided by 1000 into 1500.0, and amount 250 gives quantity 0.25.
                    if (product.option.contains("весовой")) {
                        newItem.quantity = product.amount.toDouble() / 1000f
                        newItem.priceWithDiscount = (product.discont * 10000 / product.portion).toDouble().roundToLong().toDouble() / 1000f
                        if (newItem.measurementUnit == "г") {
                            newItem.measurementUnit = "кг"
                        } else if (newItem.measurementUnit == "мл") {
                            newItem.measurementUnit = "л"
                        }
                    } else {
                        newItem.quantity = product.amount.toDouble() / 1.0f
                        newItem.priceWithDiscount = product.discont.toDouble() / 100.0f
                    }
                    // Line total rounded to three decimals; e.g. 1500.0 * 0.25 gives 375.0, which
                    // is added to fullPay so it can later be compared with the payments.
                    newItem.price = ((newItem.priceWithDiscount * newItem.quantity * 1000f).roundToLong().toDouble() / 1000f)
                    cashCheck.fullPay += newItem.price
                    newItem.tax = product.nds
                    newItem.signCalculationObject = product.prasch
                    // Only credit gives 6, credit mixed with any other payment gives 5, and
                    // otherwise 4; the same rule is repeated for each extra line below.
                    newItem.signMethodCalculation = when {
                        kassa.sumKredit > 0 && kassa.sumNal == 0 && kassa.sumBeznal == 0 && kassa.sumBonus == 0 -> 6
                        kassa.sumKredit > 0 && (kassa.sumNal > 0 || kassa.sumBeznal > 0 || kassa.sumBonus > 0) -> 5
                        else -> 4
                    }
                    // A GTIN longer than one character marks the line as coded, copying serial,
                    // mark and request fields; otherwise the code fields are blanked.
                    if (product.gtin.length > 1) {
                        newItem.goodCodeType = "05"
                        newItem.goodCodeGTIN = product.gtin
                        newItem.goodCodeSerial = product.serial
                        newItem.goodCodeMark = product.mark
                        newItem.reqId = product.reqId
                        newItem.reqTime = product.reqTime
                    } else {
                        newItem.goodCodeGTIN = ""
                        newItem.goodCodeMark = ""
                    }
                    cashProducts.add(newItem)
                }
            }
            // With no positive basket lines the kassa is saved with fd "0" and no device is
            // called, even if delivery, service or time charges exist.
            if (cashProducts.size == 0) {
                kassa.fd = "0"
                kassa.saveToBase(ctx)
            } else {
                // Delivery, service and time are each added as one extra line only when their sum
                // is positive, and they are counted in fullPay like goods.
                if (order.sumDelivery > 0) {
                    val newItem = CashProduct()
                    newItem.name = "доставка"
                    newItem.measurementUnit = "-"
                    newItem.quantity = 1.0
                    newItem.priceWithDiscount = order.sumDelivery.toDouble() / 100.0f
                    newItem.price = ((newItem.priceWithDiscount * newItem.quantity * 1000f).roundToLong().toDouble() / 1000f)
                    cashCheck.fullPay += newItem.price
                    newItem.tax = variant
                    newItem.signCalculationObject = 4
                    newItem.signMethodCalculation = when {
                        kassa.sumKredit > 0 && kassa.sumNal == 0 && kassa.sumBeznal == 0 && kassa.sumBonus == 0 -> 6
                        kassa.sumKredit > 0 && (kassa.sumNal > 0 || kassa.sumBeznal > 0 || kassa.sumBonus > 0) -> 5
                        else -> 4
                    }
                    newItem.goodCodeGTIN = ""
                    cashProducts.add(newItem)
                }
                if (order.sumService > 0) {
                    val newItem = CashProduct()
                    newItem.name = "обслуживание"
                    newItem.measurementUnit = "-"
                    newItem.quantity = 1.0
                    newItem.priceWithDiscount = order.sumService.toDouble() / 100.0f
                    newItem.price = ((newItem.priceWithDiscount * newItem.quantity * 1000f).roundToLong().toDouble() / 1000f)
                    cashCheck.fullPay += newItem.price
                    newItem.tax = variant
                    newItem.signCalculationObject = 4
                    newItem.signMethodCalculation = when {
                        kassa.sumKredit > 0 && kassa.sumNal == 0 && kassa.sumBeznal == 0 && kassa.sumBonus == 0 -> 6
                        kassa.sumKredit > 0 && (kassa.sumNal > 0 || kassa.sumBeznal > 0 || kassa.sumBonus > 0) -> 5
                        else -> 4
                    }
                    newItem.goodCodeGTIN = ""
                    cashProducts.add(newItem)
                }
                if (order.sumTimer > 0) {
                    val newItem = CashProduct()
                    newItem.name = "время пребывания"
                    newItem.measurementUnit = "мин"
                    // Time is billed per minute at sumTimer hundredths each; e.g. 30 minutes at
                    // 500 gives a unit price of 5.0 and a line total of 150.0.
                    newItem.quantity = calculateTime(order).toDouble() / 1.0f
                    newItem.priceWithDiscount = order.sumTimer.toDouble() / 100.0f
                    newItem.price = ((newItem.priceWithDiscount * newItem.quantity * 1000f).roundToLong().toDouble() / 1000f)
                    cashCheck.fullPay += newItem.price
                    newItem.tax = variant
                    newItem.signCalculationObject = 4
                    newItem.signMethodCalculation = when {
                    kassa.sumKredit > 0 && kassa.sumNal == 0 && kassa.sumBeznal == 0 && kassa.sumBonus == 0 -> 6
                    kassa.sumKredit > 0 && (kassa.sumNal > 0 || kassa.sumBeznal > 0 || kassa.sumBonus > 0) -> 5
                    else -> 4
                }
                    newItem.goodCodeGTIN = ""
                    cashProducts.add(newItem)
                }
                if (kassa.sumBeznal > 0) {
                    cashCheck.electronicPayment = kassa.sumBeznal.toDouble() / 100.0f
                }
                if (kassa.sumNal > 0) {
                    // Integer division drops the hundredths from cash; e.g. 12345 becomes 12300
                    // and then 123.0, which can leave a delta against fullPay.
                    cashCheck.cash = (kassa.sumNal / 100 * 100).toDouble() / 100.0f
                }
                if (kassa.sumKredit > 0) {
                    cashCheck.credit = kassa.sumKredit.toDouble() / 100.0f
                }
                if (kassa.sumBonus > 0) {
                    cashCheck.cashProvision = kassa.sumBonus.toDouble() / 100.0f
                }
                cashCheck.cashProducts = cashProducts
                // Any difference between the line totals and the summed payments, however small,
                // sends the check to recalcCashChek, whose result replaces it.
                val delta = cashCheck.fullPay - cashCheck.cash - cashCheck.electronicPayment - cashCheck.credit - cashCheck.cashProvision
                if (abs(delta) > 0) {
                    Log.e("fiscal delta", delta.toString())
                    cashCheck = recalcCashChek(cashCheck)
                }
                // Change is set after the recalculation, so recalcCashChek never sees it.
                cashCheck.sdacha = kassa.sumSdacha.toDouble() / 100.0f
                var docNumber: Long = 0
                var fp = ""
                var count = 0
                var printed = 0
                val attempts = 5
                // Up to five attempts; printed becomes 1 only after a device accepts the check, and a
                // one-second sleep follows every attempt, including the last.
                while (printed == 0 && count < attempts) {
                    ++count
                    if (fptr != null) {
                        // A connect result other than "OK" is only shown as a toast, and the loop
                        // goes on to the next attempt without closing the driver.
                        val resConnect = atolPrinter!!.connect(fptr!!)
                        if (resConnect == "OK") {
                            // Devices whose kkm.fdd is "1.2" use the FFD 1.2 check builder; every
                            // other value uses the older one.
                            val err = when {
                                kkm!!.fdd == "1.2" -> atolPrinter!!.processCheckFFD1_2(fptr!!, cashCheck)
                                else -> atolPrinter!!.processCheck(fptr!!, cashCheck)
                            }
                            if (err == "OK") {
                                val result = atolPrinter!!.checkDocumentClosed(fptr!!)
                                // The closed-document check returns text: containing "true" means
                                // the receipt was closed, and containing "print" as well means it
                                // closed but printing failed.
                                if (result.contains("true")) {
                                    fptr!!.setParam(65622, 5)
                                    // A negative result from the data query still ends the
                                    // attempts, as the receipt is closed; fp, docNumber and the time
                                    // keep their starting values.
                                    if (fptr!!.fnQueryData() < 0) {
                                        runOnUiThread { redToast("Связь с ККМ потеряна") }
                                        printed = 1
                                    } else {
                                        fp = fptr!!.getParamString(IFptr.LIBFPTR_PARAM_FISCAL_SIGN)
                                        docNumber = fptr!!.getParamInt(65598).toLong()
                                        dates[0] = fptr!!.getParamDateTime(65590)
                                        printed = 1
                                    }
                                    // The driver is closed on every path after a successful
                                    // connect, so each attempt reconnects.
                                    fptr!!.close()
                                    if (result.contains("print")) {
                                        runOnUiThread { redToast("Ошибка печати ККМ. Проверьте бумагу.") }
                                    }
                                } else {
                                    fptr!!.close()
                                    runOnUiThread { redToast(result) }
                                    // On the fifth failed attempt the user is offered cancellation
                                    // of the fiscal operation for this kassa.
                                    if (count > attempts - 1) {
                                        showAlertCanselKKM(kassa)
                                    }
                                }
                            } else {
                                fptr!!.close()
                                runOnUiThread { redToast(err) }
                                // The error text is matched by substring in this order, so a
                                // message containing both "52" and "16" takes only the first
                                // branch; each adjustment changes one payment by 0.01 before the
                                // next attempt.
                                if (err.contains("52")) {
                                    if (cashCheck.electronicPayment > 0.0f) {
                                        cashCheck.electronicPayment -= 0.01
                                    } else if (cashCheck.credit > 0.0f) {
                                        cashCheck.credit -= 0.01
                                    }
                                } else if (err.contains("227")) {
                                    if (cashCheck.cash > 0.0f) {
                                        cashCheck.cash += 0.01
                                    } else if (cashCheck.electronicPayment > 0.0f) {
                                        cashCheck.electronicPayment += 0.01
                                    } else if (cashCheck.credit > 0.0f) {
                                        cashCheck.credit += 0.01
                                    }
                                } else if (err.contains("16")){
                                    // This error stops retrying: the kassa is saved with fd "0"
                                    // and count is set to attempts, so the loop ends and the cancel
                                    // alert below is shown.
                                    kassa.fd = "0"
                                    kassa.saveToBase(ctx)
                                    count = attempts
                                }
                                if (count > attempts - 1) {
                                    showAlertCanselKKM(kassa)
                                }
                            }
                        } else {
                            runOnUiThread { redToast(resConnect) }
                        }
                    } else if (shtrih != null) {
                        try {
                            // The Shtrih driver is connected only when it is not already enabled,
                            // so one connection serves later attempts.
                            if (!shtrih!!.deviceEnabled) {
                                shtrihPrinter!!.connect(shtrih!!)
                            }
                            when {
                                kkm!!.fdd == "1.2" -> shtrihPrinter!!.processCheckFFD12(shtrih!!, cashCheck)
                                else -> shtrihPrinter!!.processCheck(shtrih!!, cashCheck)
                            }
                            printed = 1
                            // When isElves is true the receipt is not read back, so printed becomes 1
                            // while docNumber stays 0, fp stays empty and the start time stays in
                            // dates.
                            if (!shtrihPrinter!!.isElves(shtrih!!)) {
                                val str = shtrihPrinter!!.readLastReceipt(shtrih!!)
                                docNumber = str[0].toLong()
                                fp = str[1]
                                // The device time has minute precision in the "dd.MM.yyyy HH:mm"
                                // form; a parse failure throws into the handler below, but the
                                // receipt already counts as printed.
                                dates[0] = SimpleDateFormat("dd.MM.yyyy HH:mm").parse(str[2])
                            }
                        } catch (e: Exception) {
                            val error = e.toString()
                            // count reaches attempts only on the fifth attempt, which shows the
                            // cancel alert; earlier failures show the raw error text.
                            if (count == attempts) {
                                showAlertCanselKKM(kassa)
                            } else {
                                showAlertErrorKKMText(error)
                            }
                            e.printStackTrace()
                            // Shtrih errors are matched by message text: an excess total lowers
                            // the first positive non-cash payment by 0.01, and a wrong-state
                            // message raises the first positive payment, starting with cash.
                            when {
                                error.contains("сумма больше суммы чека") -> {
                                    if (cashCheck.electronicPayment > 0.0f) {
                                        cashCheck.electronicPayment -= 0.01
                                    } else if (cashCheck.credit > 0.0f) {
                                        cashCheck.credit -= 0.01
                                    } else if (cashCheck.cashProvision > 0.0f) {
                                        cashCheck.cashProvision -= 0.01
                                    }
                                }
                                error.contains("Неверное состояние") -> {
                                    if (cashCheck.cash > 0.0f) {
                                        cashCheck.cash += 0.01
                                    } else if (cashCheck.electronicPayment > 0.0f) {
                                        cashCheck.electronicPayment += 0.01
                                    } else if (cashCheck.credit > 0.0f) {
                                        cashCheck.credit += 0.01
                                    } else if (cashCheck.cashProvision > 0.0f) {
                                        cashCheck.cashProvision += 0.01
                                    }
                                }
                                error.contains("в данном режиме") -> {
                                    // In this state a Z report is run and the loop exits at once,
                                    // so printed stays 0 and the error toast below is shown.
                                    this.makeZ()
                                    break
                                }
                            }
                        }
                    }
                    try {
                        Thread.sleep(1000L)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
                // Only on success is the order marked pay 2 and changed, and the kassa given the
                // device's document number, fiscal sign, device time and the current local time.
                if (printed != 0) {
                    order.pay = 2
                    order.changed = true
                    order.saveToBase(ctx)
                    kassa.fd = docNumber.toString()
                    kassa.fp = fp
                    kassa.frtime = DateUtils.formatDate(dates[0], "yyyy-MM-dd HH:mm:ss")
                    kassa.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                    kassa.saveToBase(ctx)
                } else {
                    // Reached when every attempt failed, when neither driver is set, or after the
                    // Z-report exit; the kassa is not saved here.
                    runOnUiThread { redToast("ошибка ККМ!") }
                }
            }
        } else {
            kassa.fd = "0"
            kassa.saveToBase(ctx)
        }
    }

    // A record whose cash, card and credit sums add up to zero or less is marked with fd "0" and
    // saved without contacting any device.
    fun cashBack(order: Order, kassa: Kassa) {

        if (kassa.sumNal + kassa.sumBeznal + kassa.sumKredit > 0) {

            // Starts as the current time and is replaced by the time the device reports once the
            // receipt is confirmed.
            val dateTime = arrayOf(Calendar.getInstance(TimeZone.getDefault()).time)
            val klient = Klient().getFromBaseByKid(order.klient,ctx)

            val basketList = order.products
            val check = CashCheck()

            var floFD = 0L
            var floFP = ""
            var cashOk = false

            check.cashierName = numerator.kassirLastName
            // The cashier INN falls back to the cafe INN when the staff member's INN is empty or
            // the literal "None".
            if (personal.inn.isNotEmpty() && personal.inn != "None") check.cashierVATIN = personal.inn else check.cashierVATIN = cafe.inn

            check.paymentType = 2
            check.taxVariant = cafe.nalog
            // A paper receipt is chosen only when cafe.kkmprint is not "False" and printReceipt is
            // set. Otherwise the receipt is electronic: clients with id above 3 get their phone
            // number, and everyone else gets a fixed email.
            if (cafe.kkmprint!="False"&&printReceipt) {
                check.electronic = false
            }else {
                check.electronic = true
                if (klient.id>3) {
                    check.customerPhone = klient.phone
                }else {
                    check.customerEmail = "cash@store.example"
                }
            }

            val products = ArrayList<CashProduct>()
            for (jsonObject in basketList) {
                val basket: Basket = jsonObject
                if (basket.amount > 0) {
                    val product = CashProduct()
                    product.name = "${basket.name} ${basket.option}"
                    product.measurementUnit = basket.unit
                    // Weighted items store their amount in grams, so 250 becomes a quantity of
                    // 0.25. Their price is per portion: a price of 5000 with portion 100 gives
                    // 5000*10000/100/1000 = 500.0 per unit of quantity.
                    if (basket.option.contains("весовой")) {
                        product.quantity = basket.amount.toDouble()/1000
                        product.priceWithDiscount = (Math.round((basket.price*10000/basket.portion).toFloat())).toDouble()/1000
                    }else {
                        product.quantity = (basket.amount.toDouble()/1)
                        product.priceWithDiscount = basket.price.toDouble()/100
                    }
                    // The line total is rounded to three decimals and added to fullPay; for
                    // example, 0.25 × 500.0 gives 125.0.
                    product.price = Math.round(product.priceWithDiscount * product.quantity * 1000).toDouble()/1000
                    check.fullPay += product.price
                    product.tax = basket.nds
                    product.signCalculationObject = basket.prasch
                    product.signMethodCalculation = basket.srasch
                    // A GTIN longer than one character marks the item as marked goods with code
                    // type "05" and passes its serial and mark along.
                    if (basket.gtin.length > 1) {
                        product.goodCodeType = "05"
                        product.goodCodeGTIN = basket.gtin
                        product.goodCodeSerial = basket.serial
                        product.goodCodeMark = basket.mark
                    }else {
                        product.goodCodeGTIN = ""
                        product.goodCodeMark = ""
                    }
                    products.add(product)
                }
            }

            // If every basket line has a zero or negative amount, the record is closed with fd "0"
            // exactly as in the zero-sum case.
            if (products.size==0) {
                kassa.fd="0"
                kassa.saveToBase(ctx)
                return
            }
            check.cashProducts = products

            if (kassa.sumBeznal>0) {
                check.electronicPayment = kassa.sumBeznal.toDouble()/100
            }
            if (kassa.sumNal>0) {
                // Cash is cut down to whole roubles: a sumNal of 12345 becomes 12300, which is
                // 123.0. When there is no card part, the record and the order also take the
                // truncated sum, so they agree with the receipt.
                check.cash = ((kassa.sumNal/100)* 100).toDouble()/100
                if (kassa.sumBeznal==0){
                    kassa.sumNal= ((kassa.sumNal/100)* 100)
                    order.summa = kassa.sumNal
                }
            }
            // Spread the gap between the receipt total and the paid sum over the items as a discount
            if (check.fullPay > (check.cash + check.electronicPayment + check.credit)) {
                val kol = products.size
                val suma = check.fullPay - (check.cash + check.electronicPayment + check.credit)
                var sumrazd = 0.0
                // fullPay is rebuilt below from the adjusted prices rather than reduced by suma
                // directly.
                check.fullPay = 0.0
                if (suma>0) {
                    // Example: fullPay 100.0 and paid 97.0 over 3 items give suma 3.0 and raznica
                    // 1.0. Each item except the last has its unit price cut by raznica/quantity,
                    // rounded to kopecks. The last item absorbs whatever remains (suma minus
                    // sumrazd), so the rounding does not accumulate.
                    val raznica = suma/kol
                    if (raznica>0) {
                        var i_s = 1
                        for (products in products) {
                            if (i_s == kol) {
                                val newprice = ((suma - sumrazd) / products.quantity * 100).roundToLong().toDouble() / 100
                                val tmpprice = ((products.priceWithDiscount - newprice) * 100).roundToLong().toDouble() / 100
                                products.priceWithDiscount = tmpprice
                            } else {
                                val newprice = (raznica / products.quantity * 100).roundToLong().toDouble() / 100
                                products.priceWithDiscount = ((products.priceWithDiscount - newprice) * 100).roundToLong().toDouble() / 100
                                sumrazd += floor(products.quantity * newprice * 100) / 100
                            }
                            // Line totals are floored to kopecks, so the rebuilt fullPay can end
                            // slightly below the paid sum.
                            products.price = Math.floor(products.priceWithDiscount * products.quantity * 100).toDouble() / 100
                            check.fullPay += products.price
                            i_s++
                        }
                    }
                    check.cashProducts = products
                }
            }
            // Up to three attempts to register the receipt on the fiscal device
            var i = 0
            // The loop makes at most three passes and sleeps one second after each, including the
            // last. If neither device is set, the passes do nothing and the loop ends with the
            // error toast.
            do {
                i++
                if (fptr != null) {
                    // connect must return "OK" before the receipt is sent; any other text is shown
                    // as the error for this pass.
                    val init = atolPrinter!!.connect(fptr!!)
                    if (init == "OK") {
                        // A kkm.fdd value of "1.2" selects the FFD 1.2 receipt routine for either
                        // device type.
                        val chk: String = if (kkm.fdd == "1.2") {
                            atolPrinter!!.processCheckFFD1_2(fptr!!, check)
                        } else {
                            atolPrinter!!.processCheck(fptr!!, check)
                        }
                        if (chk == "OK") {
                            val prn = atolPrinter!!.checkDocumentClosed(fptr!!)
                            // Once the device reports the document as closed, i is forced to 3 so
                            // no further attempt is made. This holds even when the follow-up query
                            // fails, in which case cashOk stays false.
                            if (prn.contains("true")) {
                                i = 3
                                fptr!!.setParam(65622, 5)
                                if (fptr!!.fnQueryData() < 0) {
                                    runOnUiThread { redToast("Связь с ККМ потеряна") }
                                } else {
                                    floFP = fptr!!.getParamString(IFptr.LIBFPTR_PARAM_FISCAL_SIGN)
                                    floFD = fptr!!.getParamInt(65598).toLong()
                                    dateTime[0] = fptr!!.getParamDateTime(65590)
                                    cashOk = true
                                }
                                // The device connection is closed after the query whether or not
                                // the query succeeded.
                                fptr!!.close()
                                // A "print" marker means the paper printout failed, but the
                                // receipt still counts as registered.
                                if (prn.contains("print")) {
                                    runOnUiThread { redToast("Ошибка печати ККМ. Проверьте бумагу.") }
                                }
                            } else {
                                runOnUiThread { redToast(prn) }
                            }
                        } else {
                            runOnUiThread { redToast(chk) }
                        }
                    } else {
                        runOnUiThread { redToast(init) }
                    }
                }else if (shtrih!=null) {
                    try {
                        // The driver is connected only when it is not already enabled, so a
                        // connection stays open across passes.
                        if (!shtrih!!.deviceEnabled) shtrihPrinter!!.connect(shtrih!!)
                        if (kkm.fdd=="1.2") shtrihPrinter!!.processCheckFFD12(shtrih!!, check)
                        else shtrihPrinter!!.processCheck(shtrih!!, check)
                        cashOk = true
                        // When isElves is true, cashOk is set without reading the last receipt,
                        // leaving floFD 0, an empty sign and the local time. Otherwise rd holds
                        // the number, the sign and a date in dd.MM.yyyy HH:mm.
                        if (!shtrihPrinter!!.isElves(shtrih!!)) {
                            val rd = shtrihPrinter!!.readLastReceipt(shtrih!!)
                            floFD = java.lang.Long.valueOf(rd[0])
                            floFP = rd[1]!!
                            dateTime[0] = SimpleDateFormat("dd.MM.yyyy HH:mm").parse(rd[2]!!)
                        }
                    }catch (e:Exception) {
                        runOnUiThread { redToast(e.toString()) }
                        e.printStackTrace()
                    }
                }

                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }while (i<3&&!cashOk)

            // On success, the record stores the device's number, sign and time plus the save time,
            // and the order is marked pay 2 and changed.
            if (cashOk) {
                kassa.fd = floFD.toString()
                kassa.fp = floFP
                kassa.frtime = DateUtils.formatDate(dateTime[0],"yyyy-MM-dd HH:mm:ss")
                kassa.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                kassa.saveToBase(ctx)
                order.pay = 2
                order.changed = true
                order.saveToBase(ctx)
            }else {
                runOnUiThread { redToast("ошибка ККМ!") }
            }

        }else {
            kassa.fd="0"
            kassa.saveToBase(ctx)
        }

    }

    // Returns the minutes between order.date and order.dend, using the current time when dend is
    // "0". Both dates must parse as yyyy-MM-dd HH:mm:ss; for example, a 90-minute gap is 5,400,000
    // ms, which gives 90.
    fun calculateTime(order: Order): Int {
        var d1: Date? = null
        var d2: Date? = null
        val date = order.date
        val dend = order.dend
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        try {
            d1 = format.parse(date)
            d2 = if (dend=="0") {
                Date()
            } else format.parse(dend)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val diff = d2!!.time - d1!!.time
        return diff.toInt()/60000
    }

    // The queue is re-read after each batch, and the loop runs until getFromBaseForFiscal returns
    // nothing. Records stay queued if their handler leaves them matching that query, so the loop
    // keeps going. After each batch, the print button is refreshed on the main thread.
    fun fiscal() {
        CoroutineScope(Dispatchers.IO).launch {
            var kassas = Kassa.getFromBaseForFiscal(ctx)
            var kass = kassas.size
            kkmFree = false
            while (kass > 0) {
                kassas.forEach {
                    val order = Order().getFromBase(it.numDok,ctx)
                    if (it.tip==1) {
                        fiscalCheck(order, it)
                    }else {
                        cashBack(order, it)
                    }
                }
                kassas = Kassa.getFromBaseForFiscal(ctx)
                kass = kassas.size
                withContext(Dispatchers.Main) {
                    setButtonNumPrint()
                }
            }
            kkmFree = true
        }
    }

    // Runs only when checkFiscal passes. It refreshes the button and then either starts a drain,
    // warns that the register is busy, or searches for a device when none has been found yet.
    fun startFiscal() {
        if (checkFiscal()) {
            setButtonNumPrint()
            if (kkmFind) {
                if (kkmFree) {
                    fiscal()
                }else {
                    redToast("ККМ недоступна!")
                }
            }else {
                findKkm()
            }
        }
    }

    // Returns true only when a fiscal device is present and the base returns at least one Kassa
    // for fiscal work. The list is reloaded on every call, even when kkmPresent is false, so it is
    // refreshed as a side effect either way.
    fun checkFiscal(): Boolean {
        fiscalKassas = Kassa.getFromBaseForFiscal(ctx)
        return kkmPresent && fiscalKassas.size > 0
    }

    // Only queues commands on a Printer object in print order: header, order and cashier lines,
    // items, totals, payments, then an optional fiscal block with a QR code, the footer and a cut.
    // The filled printer then goes to addPrinter.
    fun createCheck(order: Order, kassa: Kassa) {
        if (printerPresent) {
            // The printer settings are looked up by the printer stored in cafe.printer.
            var printer = Printer().getFromBase(cafe.printer, ctx)
            var fontMediana = 1
            var delim: String
            var prname: String
            var ostname: Int
            var formatCount: Int
            // Line width used for aligning text; wide printers are laid out as 64 characters
            var width: Int
            // Clears first so that commands from an earlier receipt on the same object are not
            // sent again.
            printer.clearCommandList()
            printer.initPrinterPos()
            printer.setFont(fontMediana)
            // Picks one of three layouts. A width above 42 uses 64 columns, exactly 42 keeps 42,
            // and anything smaller keeps the reported width with the 32-character delimiter and
            // short header. ostname and formatCount (17/16 or 1/1) go in as the second addText
            // argument.
            if (printer.width > 42) {
                width = 64
                delim = "----------------------------------------------------------------\n"
                prname = " Товар                                Цена х Количество = Сумма \n"
                ostname = 17
                formatCount = 16
            } else if (printer.width == 42) {
                width = printer.width
                delim = "------------------------------------------\n"
                prname = " Товар          Цена х Количество = Сумма \n"
                ostname = 17
                formatCount = 16
            } else {
                width = printer.width
                delim = "--------------------------------\n"
                prname = "Товар     Цена х Кол-во = Сумма \n"
                ostname = 1
                formatCount = 1
            }
            var otch: String = "ПРИХОД"
            var check_order: String = "заказ: "
            var vxvn: String = "ВНЕСЕНО:"
            // Type 4 switches the wording from a sale to a refund, including the paid-in label
            // that later carries the payment amounts.
            if (kassa.tip == 4) {
                otch = "ВОЗВРАТ ПРИХОДА"
                check_order = "возврат: "
                vxvn = "ВЫДАНО:"
            }
            // Hundredths become a two-decimal string, for example 12345 becomes "123.45". This
            // value is replaced by the receipt total before the QR code uses it.
            var sum: String = String.format("%d.%02d", kassa.sumNal / 100, kassa.sumNal % 100)


            if (cafe.bannerChek.length > 0) {
                printer.addText(cafe.bannerChek + "\n", 0, "center")
            }
            printer.addText(cafe.namecafe + "\n", ostname, "center")
            printer.addText(cafe.address + "\n", 0, "center")

            // The order number is the part after the first hyphen, so an id without a hyphen makes
            // index 1 throw IndexOutOfBoundsException.
            printer.addText(
                check_order + order.order.split("-")[1] + "\n", ostname, "right"
            )
            val klient: Klient = Klient().getFromBaseByKid(order.klient, ctx)
            printer.addText(
                "Покупатель: " + klient.name + " " + klient.phone + "\n", 0, "left"
            )
            val ddata = order.date
            // Keeps dend from index 11 onward, so dend must be at least 11 characters long.
            val oftime: String = (order.dend.substring(11))
            val vremya: String = ddata + "-" + oftime
            var Kocira: String = "Кассир " + numerator.kassirLastName
            // Two-column line: the probelCheck result sits between the left part and the right
            // part, which pushes the time toward the right edge.
            printer.addText(
                Kocira + Printer.probelCheck(Kocira + vremya, width) + vremya + "\n", 0, "left"
            )
            val stol: String = if (cafe.useTable) {
                "Стол #" + order.table
            } else {
                " "
            }
            val gosti: String = if (order.gosti > 1) {
                "Гостей #" + order.gosti
            } else {
                " "
            }
            // This string is only measured. The printed line below joins the same parts with a
            // share of the padding between them.
            val snumch: String = "Смена #" + kassa.smena + "Чек #" + kassa.num + stol + gosti
            val probel: String = Printer.probelCheck(snumch, width)
            // Takes the last third of the padding, rounded down by integer division. For example,
            // padding of length 10 gives 3 characters, and these are inserted three times, so 9
            // are used.
            val perc: String = probel.substring(probel.length - (probel.length/3))
            printer.addText("Смена #" + kassa.smena + perc + "Чек #" + kassa.num + perc + stol + perc + gosti + "\n", 0, "center")
            printer.addText(delim, 0, "center")

            printer.addText(prname, 0, "center")
            var count: Int = 1
            var opis = ""
            val tp: List<Basket> = order.products
            // Items are numbered from 1, one printed line per basket entry.
            for (p in tp) {
                var c: String
                var sumparsh = (p.price * p.amount)
                var sumproduct: String
                // A weight item is matched case-sensitively by its option text, and its price
                // counts per portion. For example, price 50000, portion 1000 and amount 250 give
                // 50000*250/1000 = 12500, which prints "=125.00". Integer division drops any
                // remainder.
                if (p.option.contains("весовой",false)) {
                    sumparsh = (p.price * p.amount)/p.portion
                    sumproduct = "="+String.format("%d.%02d", sumparsh / 100, sumparsh % 100)
                    opis = (p.portion.toString() + p.unit) + "-" + String.format("%d.%02d", p.price / 100, p.price % 100) + "x" + p.amount + p.unit
                    c = (count.toString()+".") +p.name + " ("+p.option+") "
                    // Text longer than the width is padded against twice the width so that it
                    // fills two lines, text shorter than the width is padded to one line, and text
                    // of exactly the width gets no padding.
                    c = c + if ((c + opis + sumproduct).length > width) {
                                Printer.probelCheck(
                                    c + opis + sumproduct,
                                    width * 2
                                )

                            } else if ((c + opis + sumproduct).length < width) {
                                Printer.probelCheck(
                                    c + opis + sumproduct,
                                    width
                                )
                            } else {
                                ""
                            }
                } else {
                    // A piece item's sum is price times amount. For example, price 15000 and
                    // amount 2 give 30000, which prints "=300.00". The amount is printed without a
                    // unit here.
                    sumproduct = "="+String.format("%d.%02d", sumparsh / 100, sumparsh % 100)
                    opis = (p.portion.toString() + p.unit) + "-" + String.format("%d.%02d", p.price / 100, p.price % 100) + "x" + p.amount
                    c = (count.toString()+".")+p.name + " ("+p.option+") "
                    c = c + if ((c + opis + sumproduct).length > width) {
                        Printer.probelCheck(c+opis+sumproduct, width*2)
                    } else if((c+opis+sumproduct).length < width) {
                        Printer.probelCheck(c+opis+sumproduct, width)
                    } else {
                        ""
                    }
                }
                printer.addText(
                    c + opis + sumproduct + "\n", 0, "left"
                )
                count = count + 1
            }

            // The discount line appears only when the discount is positive.
            if (kassa.sumSkidka > 0) {
                var tip = "СКИДКА:"
                var sumval = String.format("%d.%02d", kassa.sumSkidka / 100, kassa.sumSkidka % 100)
                tip = tip + Printer.probelCheck(tip + sumval, 23) + sumval

                printer.addText(tip + "\n", formatCount, "right")
            }

            // The total is cashless plus cash. It is also stored in sum, which the QR payload
            // uses.
            var itogo = String.format("%d.%02d", (kassa.sumBeznal + kassa.sumNal) / 100, (kassa.sumBeznal + kassa.sumNal) % 100)
            val itg = "ИТОГ:"
            sum = itogo
            itogo = itg + Printer.probelCheck(itg + itogo, 21) + itogo

            printer.addText(itogo + "\n", ostname, "right")
            printer.addText(delim, 0, "center")
            // The cash shown includes the change and prints only whole units with ".00". For
            // example, sumNal 95000 and sumSdacha 5000 print "1000.00".
            if (kassa.sumNal > 0) {
                var nal = String.format("%d.%02d", (kassa.sumNal+kassa.sumSdacha) / 100, 0)
                vxvn = vxvn + "  НАЛИЧНЫМИ: " + nal
            }
            if (kassa.sumBeznal > 0) {
                var bez = String.format("%d.%02d", kassa.sumBeznal / 100, kassa.sumBeznal % 100)
                vxvn = vxvn + " ЭЛЕКТРОННО: " + bez
            }

            printer.addText(vxvn + "\n", 0, "left")
            // The change line is printed only when change is positive, again as whole units
            // followed by ".00".
            if (kassa.sumSdacha > 0) {
                var sdacha = String.format("%d.%02d", kassa.sumSdacha / 100, 0)
                printer.addText("СДАЧА:   $sdacha" + "\n", 0, "left")
            }

            printer.addText(delim, 0, "center")


            // The fiscal block is printed only when the device has an FN number and this kassa has
            // a fiscal time.
            if ((kkm.fnnum.length != 0) && (kassa.frtime.length != 0)) {
                val kkmznum = "ЗН ККТ: " + kkm.znum
                val kkmrnum = "РН ККТ: " + kkm.regnum
                val kkmfnnum = "ФН №" + kkm.fnnum
                val kkmfdnum = "ФД №" + kassa.fd
                val kkmfpnum = "ФП №" + kassa.fp
                val inn = "ИНН: " + cafe.inn
                val notfounds = "Сайт ФНС: " + kkm.fnswww
                // Tax system by code: 0 is ОСН, 1 or 2 is УСН, and any other value falls to ЕНВД.
                var nalogoo = when (cafe.nalog) {
                    0 -> "СНО: ОСН"
                    1 -> "СНО: УСН"
                    2 -> "СНО: УСН"
                    else -> {
                        "СНО: ЕНВД"
                    }
                }
                printer.addText(cafe.oooip + "\n", 0, "left")
                printer.addText(
                    "КАССОВЫЙ ЧЕК"+probelCheck("КАССОВЫЙ ЧЕК"+otch, width)+otch+"\n",
                    0,
                    "left"
                )

                printer.addText(
                    kkmznum + probelCheck(kkmznum + inn, width) + inn + "\n", 0, "left"
                )
                printer.addText(
                    kkmrnum + probelCheck(kkmrnum + kkmfdnum, width) + kkmfdnum + "\n",
                    0,
                    "left"
                )
                printer.addText(
                    kkmfnnum + probelCheck(kkmfnnum + kkmfpnum, width) + kkmfpnum + "\n",
                    0,
                    "left"
                )
                printer.addText(
                    notfounds + probelCheck(
                        notfounds + nalogoo,
                        width
                    ) + nalogoo + "\n", 0, "left"
                )
                // frtime is cut at fixed positions 0-4, 5-7, 8-10, 11-13, 14-16 and 17-19, so it
                // must be at least 19 characters with one separator between the fields, or
                // substring throws.
                var year = kassa.frtime.substring(0, 4)
                var month = kassa.frtime.substring(5, 7)
                var day = kassa.frtime.substring(8, 10)
                var hour = kassa.frtime.substring(11, 13)
                var min = kassa.frtime.substring(14, 16)
                var sec = kassa.frtime.substring(17, 19)
                // The QR payload joins the compact time, the total from sum, the FN number, the
                // document number, the fiscal sign and n=1 as key=value pairs.
                var qr =
                    "t=" + year + month + day + "T" + hour + min + sec + "&s=" + sum + "&fn=" + kkm.fnnum + "&i=" + kassa.fd + "&fp=" + kassa.fp + "&n=1"
                printer.print_qr_code(qr)
                printer.addText(delim, 0, "center")
            }

            if (cafe.footerChek.length > 0) {
                printer.addText(cafe.footerChek + "\n", 0, "center")
            }

            // The cut comes last so that the footer is printed before the paper is cut.
            printer.addPrintCut()


            addPrinter(printer)



        }
    }

    // Shows a long toast at the top of the screen. On SDK 29 and below, it is replaced by its own
    // TextView with white text on red. On later versions the default toast look is kept.
    fun redToast(text:String) {
        var toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP,0,0)
        if (Build.VERSION.SDK_INT<=29) {
            var toastTextview = TextView((ctx))
            toastTextview.text = text
            toastTextview.setTextColor(Color.WHITE)
            toastTextview.setBackgroundColor(Color.RED)
            toastTextview.setPadding(16, 16, 16, 16)
            toast.view = toastTextview
        }
        toast.show()
    }

    // Same steps as redToast, but with a green background and the default text color.
    fun greenToast(text:String) {
        var toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP,0,0)
        if (Build.VERSION.SDK_INT<=29) {
            var toastTextview = TextView((ctx))
            toastTextview.text = text
            toastTextview.setBackgroundColor(Color.GREEN)
            toastTextview.setPadding(16, 16, 16, 16)
            toast.view = toastTextview
        }
        toast.show()
    }

    // Same steps as greenToast, with a yellow background.
    fun yellowToast(text:String) {
        var toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP,0,0)
        if (Build.VERSION.SDK_INT<=29) {
            var toastTextview = TextView((ctx))
            toastTextview.text = text
            toastTextview.setBackgroundColor(Color.YELLOW)
            toastTextview.setPadding(16, 16, 16, 16)
            toast.view = toastTextview
        }
        toast.show()
    }

    // The whole body is posted with runOnUiThread, so it can be called from the verification
    // callback on any thread. The button's handler is empty, so pressing it only closes the
    // dialog.
    fun showAlertErrorCrpt(text: String?) = runOnUiThread {
        val builder = AlertDialog.Builder(this)
        with(builder)
        {
            setTitle("Продажа товара запрещена")
            setMessage(text)
            setPositiveButton("Закрыть") { dialog, which ->
            }
            val alertDialog = builder.create()
            alertDialog.show()

        }
    }

    // Allowed codes pass gtin, serial, mark, request id and request time to sendProductToBasket on
    // the UI thread. Refused codes show the server message in the alert instead.
    override fun onVerificationResult(answerMarkingCode: ApiCrpt.AnswerMarkingCode) {
        // Ответ от сервера КМ получен
        if (answerMarkingCode.canSold) {
            runOnUiThread {
                sendProductToBasket(
                    answerMarkingCode.gtin,
                    answerMarkingCode.serial,
                    answerMarkingCode.mark,
                    answerMarkingCode.reqId,
                    answerMarkingCode.reqTime

                )
            }
        } else {
            showAlertErrorCrpt(answerMarkingCode.message)
        }
    }

    override fun onSerialIoError(e: Exception) {
    }

    //=================================================BLUETOOTH SCANNER THREAD START==============================================================================

    @SuppressLint("MissingPermission")
    inner class ThreadConnectBTScanner(device: BluetoothDevice) : Thread() {
        /**
         * Opens a classic RFCOMM connection to the scanner; on success it starts a
         * ThreadConnectedScanner on the same socket, so closing the socket through cancel also
         * ends that reader.
         */
        private var bluetoothSocket: BluetoothSocket? = null

        init {
            try { bluetoothSocket = device.createRfcommSocketToServiceRecord(myUUID) }
            catch (e: IOException) { e.printStackTrace() }
        }

        @SuppressLint("MissingPermission")
        override fun run() {
            var success = false

            // connect blocks this thread until the link is up or fails, which is why it runs off
            // the main thread.
            try { bluetoothSocket!!.connect()
                success = true }
            catch (e: IOException) {e.printStackTrace()

                try { bluetoothSocket!!.close()  }
                catch (e2: IOException) { e2.printStackTrace() }

                // The UI helpers are posted to the main thread because views may only be touched
                // there.
                this@MainActivity.runOnUiThread {
                    yellowToast("Нет связи со сканером")
                }
            }

            if(success) {
                // The connected socket is passed on, and the reading thread takes its streams from
                // it.
                myThreadConnectedScan = ThreadConnectedScanner(bluetoothSocket)
                myThreadConnectedScan !!.start()

                this@MainActivity.runOnUiThread {
                    setColorScan(true)
                }
            }
            else {
                this@MainActivity.runOnUiThread {
                    setColorScan(false)
                }
            }
        }

        /**
         * Closing the socket makes a blocked read on it throw IOException, which ends the
         * ThreadConnectedScanner loop; the scan indicator is then switched off.
         */
        fun cancel() {
            try { bluetoothSocket!!.close() }
            catch (e: IOException) { e.printStackTrace() }

            this@MainActivity.runOnUiThread {
                setColorScan(false)
            }
        }
    }

    //=================================================BLUETOOTH SCANNER THREAD END==========================================================================================
    //=================================================BLUETOOTH WEIGHT CONNECTION THREAD START===================================================================================

    @SuppressLint("MissingPermission")
    inner class ThreadConnectBTWeight (device: BluetoothDevice) : Thread() {
        /**
         * Null when socket creation or connect failed; run and cancel both check it before use.
         */
        private var bluetoothSocket: BluetoothSocket? = null

        init {
            // Only one weight connection is kept: the previous thread is cancelled before this one
            // sets up its socket.
            if (myThreadConnectBTWeight != null) {
                myThreadConnectBTWeight!!.cancel();
            }
            connectBLE()
            try {
                bluetoothSocket =
                    device.createRfcommSocketToServiceRecord(myUUID)
                // The streams are cleared so ThreadConnectedWeight never uses streams from an
                // earlier connection while this one is still connecting.
                connectedInputStreamWeight = null
                connectedOutputStreamWeight = null
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        @SuppressLint("MissingPermission")
        override fun run() {
            try {
                bluetoothSocket?.connect()

                // The streams are published only after connect returns, so a null stream means no
                // classic link is up.
                connectedInputStreamWeight = bluetoothSocket?.inputStream
                connectedOutputStreamWeight = bluetoothSocket?.outputStream

                weightPresent = true

                this@MainActivity.runOnUiThread {
                    greenToast("Весы подключены")
                    setColorWeight()
                }
            }
            catch (e: IOException) {
                // A failed connect closes and drops the socket; no toast is shown and the streams
                // stay null.
                e.printStackTrace()
                try { if (bluetoothSocket != null){
                    bluetoothSocket!!.close()} ;
                    bluetoothSocket = null}
                catch (e2: IOException) { e2.printStackTrace() }
            }
        }

        fun cancel() {
            try {
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                // With bLEWeight set, the link is closed through disconnectBLE instead of the
                // classic socket.
                if ((bLEWeight)) { //разрываем связь через блютуз Le
                    disconnectBLE()
                }
                else {
                    if (bluetoothSocket != null)
                    {
                        if (bluetoothSocket != null) bluetoothSocket !!.close()
                        bluetoothSocket = null
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    //=================================================BLUETOOTH WEIGHT CONNECTION THREAD END======================================================================================

    //=================================================READING FROM SCANNER=========================================================================================================

    @RequiresApi(Build.VERSION_CODES.M)
    inner class ThreadConnectedScanner(socket: BluetoothSocket?) : Thread() {
        /**
         * Reads the scanner one byte at a time and assembles barcodes in sb, ending each one on a
         * carriage return.
         */
        private val connectedInputStream: InputStream?
        private val connectedOutputStream: OutputStream?
        private var barcode = ""

        init {
            // Temporaries let the two val fields be assigned exactly once; if fetching a stream
            // throws, the fields stay null.
            var t0: InputStream? = null
            var t1: OutputStream? = null

            try {
                t0 = socket!!.inputStream
                t1 = socket.outputStream
            }
            catch (e: IOException) { e.printStackTrace() }
            connectedInputStream = t0
            connectedOutputStream = t1
        }

        override fun run() {
            while (true) {
                try {
                    val buffer = ByteArray(1)
                    // A one-byte buffer means each read yields at most one character.
                    val n0 = connectedInputStream!!.read(buffer)
                    val s = String(buffer, 0, n0)

                    // Line feeds are dropped, so CR LF and bare CR terminators give the same
                    // barcode. Example: bytes "4607", "\r", "\n" give barcode "4607" and leave sb
                    // empty for the next code.
                    if (s != "\n") sb!!.append(s)
                    val n = sb!!.indexOf("\r")
                    // The text before the carriage return becomes the barcode, and sb is emptied
                    // before the barcode is handed to barcodeProcess on this background thread.
                    if (n > 0) {
                        barcode = sb!!.substring(0, n)
                        sb!!.delete(0, sb!!.length)

                        newBarcode = ""
                        barcodeProcess(barcode)

                    } else if (n == 0) sb!!.delete(0, 1) // a CR with no code before it is dropped
                } catch (e: IOException) {
                    // Any IO failure, including the socket being closed by cancel, ends the thread
                    // for good; a new connection needs a new thread.
                    break
                }
            } //fin while
        }
    }

    //=================================================READING WEIGHT=========================================================================================================

    inner class ThreadConnectedWeight() : Thread() {

        /**
         * One polling cycle: send FirstCammand, wait for the single byte FirstAnswer, send
         * SecondCammand, then read a 15-byte frame and turn it into grams in wsend.
         */
        var FirstCammand = byteArrayOf(5)
        var FirstAnswer = byteArrayOf(6)
        var SecondCammand = byteArrayOf(17)

        override fun run() {

            wsend = ""

            // по истечении 3 секунд без ответа весов сообщаем об ошибке веса
            timerWeght = Timer()
            // If neither a matching first answer nor a parsed weight cancels this task within 3000
            // ms, "FFFFFF" is shown as the weight.
            timerWeght!!.schedule(object : TimerTask() {
                override fun run() {
                    this@MainActivity.runOnUiThread {
                        setWeightSend("FFFFFF")
                    }
                }
            }, 3000)

            try {

                //----------------------------------------Sending first comand-------------------------------------------------

                if (bLEWeight) {
                    serialSocket!!.write(FirstCammand)
                    // The BLE buffer is cleared right after the write, so only packets that arrive
                    // during the following 200 ms pause are read as the answer.
                    bufferWeightBLE.clear()
                }
                else connectedOutputStreamWeight!!.write(FirstCammand)

                //пауза перед чтением ответа

                try {
                    sleep(200)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                //----------------------------------------Waiting first answer and send second comand-------------------------------

                var Answer = ByteArray(1)
                if (bLEWeight) {
                    // On BLE the answer is the first packet received; it equals FirstAnswer only
                    // when that packet is exactly one byte with that value.
                    Answer = if (bufferWeightBLE.size != 0) bufferWeightBLE[0]
                    else ByteArray(1) //то чтобы не вылетало по приведению к типу
                }
                else {
                    var flag = false
                    // On the classic link this loop blocks and discards bytes until the expected
                    // answer byte arrives; it has no timeout of its own, only the timer's report.
                    while (!flag) {
                        connectedInputStreamWeight!!.read(Answer)
                        if (!FirstAnswer.contentEquals(Answer)) {
                            continue
                        } else flag = true
                    }
                }

                if (FirstAnswer.contentEquals(Answer)) {
                    // A matching first answer stops the fallback timer, so a later parse failure
                    // no longer reports "FFFFFF" through it.
                    timerWeght!!.cancel()
                }
                if (bLEWeight) {
                    serialSocket!!.write(SecondCammand)
                    bufferWeightBLE.clear()
                }
                else connectedOutputStreamWeight!!.write(SecondCammand)

                //пауза перед чтением ответа
                try {
                    sleep(200)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                //--------------------------------------Waiting weight data------------------------------------------------------

                var Answer1 = ByteArray(15)
                if (bLEWeight) {
                    if (bufferWeightBLE.size != 0) {
                        // A BLE reply is used only when the first packet is exactly 15 bytes;
                        // otherwise the frame stays all zero bytes and fails the "S" check below.
                        if (bufferWeightBLE[0].size == 15) Answer1 = bufferWeightBLE[0]
                    }
                }
                else {
                    // A single read may return fewer than 15 bytes, and the unfilled tail stays
                    // zero.
                    connectedInputStreamWeight!!.read(Answer1)
                }
                val str = String(Answer1, 0, 15)
                Log.e("Weight", str)
                //--------------------------------------Data parsing-------------------------------------------------------------

                if (str.length == 15) {
                    // Frame layout used here: index 2 is the flag "S", index 3 must be a space,
                    // columns 4 to 9 hold the number and columns 10 to 11 the unit, both trimmed.
                    val char1 = str.substring(2, 3)
                    val char2 = str.substring(3, 4)
                    val s0 = str.substring(10, 12).trim { it <= ' ' }
                    val s1 = str.substring(4, 10).trim { it <= ' ' }

                    //------------------------------------Weight calculation-----------------------------------------------------

                    if (char1 == "S" && char2 == " ") {
                        // "FFFFFF" remains the result when the unit is neither "kg" nor "g".
                        wsend = "FFFFFF"
                        if (s0 == "kg") {
                            // Kilograms become grams by deleting the point when three decimals are
                            // given; with more decimals the value is divided by 10 and rounded.
                            // Example: " 1.235" kg gives 1235; " 1.2345" gives 12345 / 10 =
                            // 1234.5, rounded to 1235.
                            wsend = s1.replace(".", "")
                            val sf = wsend.toFloat()
                            val pred0: Int = s1.split("\\.".toRegex()).toTypedArray()[1].length
                            wsend = if (pred0 > 3) (Math.round(sf / 10)).toString()
                            else (Math.round(sf)).toString()
                        } else { if (s0 == "g") {
                                // Grams with a decimal part are rounded to whole grams: " 523.4"
                                // becomes 5234 / 10 = 523.4, giving 523, while "   500" stays 500.
                                if (s1.contains(".")) {
                                    wsend = s1.replace(".", "")
                                    val sf = wsend.toFloat()
                                    wsend = (sf / 10).roundToInt().toString()
                                } else {wsend = s1.toInt().toString()}
                            }
                        }

                        // Copied into a val so the posted UI block shows the value computed here
                        // even if wsend changes later.
                        val finalWsend = wsend

                        this@MainActivity.runOnUiThread {
                            yellowToast(finalWsend + "г.")
                            setWeightSend(finalWsend)
                        }

                        // Once a weight is received, the fallback timer is cancelled and released
                        // so it cannot overwrite the shown value.
                        if (timerWeght != null) {
                            timerWeght!!.cancel()
                            timerWeght = null
                        }
                    }
                }

                try {
                    sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            } catch (e: IOException) {
                // A write or read failure stops the timer and reports "FFFFFF" at once instead of
                // after the timeout.
                if (timerWeght != null) {
                    timerWeght!!.cancel()
                    timerWeght = null
                }
                this@MainActivity.runOnUiThread {
                    setWeightSend("FFFFFF")
                }
            }
        }
    }

    companion object{
        /**
         * Converts a decimal amount into a digit string in hundredths by removing the point and
         * padding to two decimal places. Only the number and position of points and the lengths
         * are checked; other characters pass through unchanged.
         */
        fun stringToMoney(incom: String): String {
            val str: StringBuilder = java.lang.StringBuilder(incom)
            val lenStr = str.length
            var nPoint = -1
            var flag = true
            // Records the first point; a second point clears flag, which rejects the input.
            for (i in 0 until lenStr) {
                if ((str[i] == '.')) {
                    if (nPoint < 0) nPoint = i else flag = false
                }
            }
            var flag1: Boolean
            // Without a point at most 8 characters are allowed; with one, at most 6 before it and
            // 2 after it.
            flag1 = if (nPoint < 0) {
                lenStr <= 8
            } else {
                (nPoint <= 6) and (lenStr - nPoint - 1 <= 2)
            }
            if (!(flag1 and flag)) {
                return ""
            } else {
                // Examples: "12" gives "1200", "12." gives "1200", "12.5" gives "1250" and "12.34"
                // gives "1234"; "1.2.3", "123456789" and "1234567.5" give the empty string, and an
                // empty input gives "00".
                if (nPoint < 0) return "${incom}00"
                else {
                    when (lenStr - nPoint - 1) {
                        0 -> {
                            return "${incom.replace(".", "")}00"
                        }
                        1 -> {
                            return "${incom.replace(".", "")}0"
                        }
                        else -> {
                            return incom.replace(".", "")
                        }
                    }
                }
            }
        }
    }
}
