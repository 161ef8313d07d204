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

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.ServiceConnection
import android.media.MediaPlayer
import android.view.MenuItem
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.budiyev.android.codescanner.CodeScanner
import com.google.android.material.navigation.NavigationView
import com.shtrih.fiscalprinter.ShtrihFiscalPrinter

import ibox.pro.sdk.external.PaymentController
import ibox.pro.sdk.external.entities.APIAuthResult
import ibox.pro.sdk.external.entities.Account
import ibox.pro.sdk.external.entities.TransactionItem
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import ru.obvonex.drivers10.fptr.IFptr
import ru.norvilio.norvilio.kassakafe.models.Action
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Atol
import ru.norvilio.norvilio.kassakafe.models.Cafe
import ru.norvilio.norvilio.kassakafe.models.Equipment
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Kkm
import ru.norvilio.norvilio.kassakafe.models.Numerator
import ru.norvilio.norvilio.kassakafe.models.Option
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Shtrih
import ru.norvilio.norvilio.kassakafe.models.Timesend
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener
import ru.norvilio.norvilio.kassakafe.utils.SerialService
import ru.norvilio.norvilio.kassakafe.utils.SerialSocket
import ru.norvilio.norvilio.kassakafe.utils.SocketClient
import ru.norvilio.norvilio.kassakafe.utils.SocketServer
import ru.norvilio.norvilio.kassakafe.utils.Socketmanager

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
    private var weightSendValue = ""
    private var kkmFind: Boolean = false
    private var kkmFree: Boolean = false
    private var kkm = Kkm()
    private var firstPay = true
    private var internetFree = true
    private var chanalFree = true
    private var cookFree = true
    private var monCookFree = true
    private var monOrderFree = true
    private var monBuyerFree = true
    lateinit var inputText: String


    private var isPrinting = false
    var printer: Printer? = null
    var labelPrinter: Printer? = null
    // The printer drivers are kept side by side: a Shtrih model with its ShtrihFiscalPrinter
    // driver, an IFptr with the Atol model, and generic receipt and label Printer objects. All of
    // them start null and must be checked before use.
    private var shtrihPrinter: Shtrih? = null
    private var fptr: IFptr? = null
    private var atolPrinter: Atol? = null
    private var shtrih: ShtrihFiscalPrinter? = null
    var printerPresent = false
    var kkmPresent = false
    private var printerLabel = false
    private var imgSpinner: ImageView? = null
    private var spinRotation: RotateAnimation? = null
    private var weightPresent = false
    private var scanPresent = false
    private var bLEWeight = false
    private var connectedBLE = false
    private var isRequiresSignature: Boolean = false
    private var sumCloseSmena: String = ""
    private var smenaOpen: Boolean = false
    private var alertWait: AlertDialog? = null
    private var product: Item? = null
    private var option: Option? = null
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


    private var menuSelected: Int = 0

    private var deviceScanner: BluetoothDevice? = null

    private var deviceWeight: BluetoothDevice? = null

    private var operationSmena = false
    private var barcodeInvaOrWriteoff = false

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
    private var set2can: Boolean = false

    private var setMonitorBuyer: Boolean = false
    private var setMonitorCook: Boolean = false
    private var setMonitorOrder: Boolean = false
    private var monitorCook: Equipment? = null
    private var setPovar: Boolean = false

    private var adminMode = false
    private var switchKeyboard: Int = 0
    private var amountFrag: String = ""
    private var editedText1: String = ""
    private var editedText2: String = ""

    private var deliverers: Boolean = false

    // The code scanner starts null and must be checked before it is used.
    private var mCodeScanner: CodeScanner? = null
    private var waterList = ArrayList<Personal>()
    private var myIpAddress = ""
    // These are plain java.util collections, which are not thread-safe, so any access from more
    // than one thread must be guarded, for example by holding one of the ReentrantLocks declared
    // below.
    private var orderToWaiter = HashMap<String, String>()
    private var toCook = HashMap<String, String>()
    private var toMonCook = HashMap<String, String>()
    private var toMonOrder = HashMap<String, String>()
    private var toMonBuyer = ArrayList<String>()
    private var ipMonitorBuyer = "0"
    private var ipMonitorCook = "0"
    private var ipMonitorOrder = "0"
    private var ipPovar = "0"
    // Each destination has its own ReentrantLock, so a thread holding one never blocks threads
    // that need only another. Reentrancy lets the thread that already holds a lock acquire it
    // again without deadlocking, but every lock() must be matched by an unlock().
    private var rlockPrinter = ReentrantLock()
    private var rlockWaiter = ReentrantLock()
    private var rlockCook = ReentrantLock()
    private var rlockMonCook = ReentrantLock()
    private var rlockMonOrder = ReentrantLock()
    private var rlockMonBuyer = ReentrantLock()
    private var printers = ArrayList<Printer>()
    private var monitors = ArrayList<Printer>()

    lateinit var openOrdersTip: String
    lateinit var openOrdersParam: String
    var wsend = ""
    var myThreadConnectBTScan: ThreadConnectBTScanner? = null
    var myThreadConnectBTWeight: ThreadConnectBTWeight? = null

    private var notSleep = true
    private var newBarcode: String = ""
    private var newBarcodeProduct: String = ""

    private var newBarcodeCatalog: Int = 0

    // The payment controller, transaction item and account start null, while the client and bank
    // strings start empty rather than null.
    private var paymentController: PaymentController? = null
    private var clientName: String = ""
    private var clientLegalName: String = ""
    private var clientPhone: String = ""
    private var bankName: String = ""
    private var transactionItem: TransactionItem? = null
    private var clientWeb: String = ""
    private var removingMark: Boolean = false
    private var waitTerminalAnswer: Boolean = false
    private var account: Account? = null
    // Other classes can read the authorisation result, but only this activity can assign it,
    // because the setter is private.
    var apiAuthResult: APIAuthResult? = null
        private set
    // Fixes the currency handed to the payment SDK to roubles for every payment this activity
    // starts.
    val CURRENCY = PaymentController.Currency.RUB
    private var isSBP: Boolean = false
    private var pathToApk: String = ""
    private var fiscalKassas = ArrayList<Kassa>()
    private var actions = ArrayList<Action>()
    private var printReceipt: Boolean = true
    // Created by the field initializer during construction, which runs before onCreate, so this
    // instance exists before the activity has a usable context.
    private var apiCrpt: ApiCrpt = ApiCrpt()
}
