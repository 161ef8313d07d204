/*
 * Declares the app's main activity as one long list of shared fields, with no methods in its body.
 * The activity signs up as the interaction listener for every fragment it names, and also as a
 * service connection, a serial listener and an ApiCrpt verification listener, so each of these can
 * call back into one object. That object holds the flags, device handles, printer drivers and
 * outgoing queues that all of them share.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.bluetooth.BluetoothDevice
import android.content.ServiceConnection
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import com.shtrih.fiscalprinter.ShtrihFiscalPrinter
import ibox.pro.sdk.external.PaymentController
import ibox.pro.sdk.external.entities.Account
import ibox.pro.sdk.external.entities.TransactionItem
import java.util.concurrent.locks.ReentrantLock
import ru.obvonex.drivers10.fptr.IFptr
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Atol
import ru.norvilio.norvilio.kassakafe.models.Equipment
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Kkm
import ru.norvilio.norvilio.kassakafe.models.Option
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Shtrih
import ru.norvilio.norvilio.kassakafe.utils.SerialListener
import ru.norvilio.norvilio.kassakafe.utils.Socketmanager

/**
 * Because the activity implements each fragment's OnFragmentInteractionListener, a fragment
 * attached to it can cast its host to that interface. Adding a fragment type to this screen means
 * adding its interface to this list.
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
    ServiceConnection, SerialListener, ApiCrpt.OnVerificationResultListener {

    // Starts at 0. Being an Int rather than an enum, it accepts any value assigned to it.
    var menuSelected = 0
    var smenaOpen = false
    var deliverers = false
    // Stays null until assigned, so every use of the Atol driver handle needs a null check or a
    // safe call.
    var fptr: IFptr? = null
    var isPrinting = false
    var firstPay = false
    var isSBP = false
    var isRequiresSignature = false
    var setMonitorOrder = false
    var setMonitorCook = false
    var setMonitorBuyer = false
    var scanPresent = false
    var weightPresent = false
    var set2can = false
    var printerLabel = false
    var setPovar = false

    // A lateinit property has no value until assigned. Reading either socket manager before then
    // throws UninitializedPropertyAccessException, so assignment must come before first use.
    lateinit var mSockManagerMonitor: Socketmanager
    lateinit var mSockManager: Socketmanager

    // Объекты учетки и счета
    var account: Account? = null
    // Both ibox objects are nullable and start null, so code reading them must cope with null.
    var transactionItem: TransactionItem? = null

    // Adapter Device
    var deviceScanner: BluetoothDevice? = null
    var deviceWeight: BluetoothDevice? = null
    // The Bluetooth and Ethernet equipment lists start empty and are never null. They are mutable
    // ArrayLists, so callers change them in place.
    var equipmentsBlutooth: ArrayList<Equipment> = ArrayList()
    var equipmentsEthernet: ArrayList<Equipment> = ArrayList()
    var scanerAddress: String = ""
    var weightAddress: String = ""
    var weightSendValue: String = ""
    var cookScanerAddress: String = ""

    // Объекты для работы с шириным принтером
    var shtrihPrinter: Shtrih? = null
    var shtrih: ShtrihFiscalPrinter? = null

    var paymentController: PaymentController? = null
    // Built eagerly with its no-argument constructor, so it is never null. This differs from
    // atolPrinter, shtrihPrinter and shtrih, which start null.
    var kkm = Kkm()
    var atolPrinter: Atol? = null

    // These availability flags all start false.
    var internetFree = false
    var chanalFree = false
    var cookFree = false
    var monCookFree = false
    var monOrderFree = false
    var monBuyerFree = false

    var amountFrag: String = ""
    var editedText1: String = ""
    var editedText2: String = ""
    var waterList: ArrayList<Personal> = ArrayList()
    var myIpAddress: String = ""

    // In the HashMap queues, putting an existing key replaces its previous value, so each key
    // holds at most one pending entry. toMonBuyer is an ArrayList instead, so it keeps duplicates
    // and insertion order.
    var orderToWaiter: HashMap<String, String> = HashMap()
    var toCook: HashMap<String, String> = HashMap()
    var toMonCook: HashMap<String, String> = HashMap()
    var toMonOrder: HashMap<String, String> = HashMap()
    var toMonBuyer: ArrayList<String> = ArrayList()
    var ipMonitorBuyer: String = ""
    var ipMonitorCook: String = ""
    var ipMonitorOrder: String = ""
    var ipPovar: String = ""
    // There is one ReentrantLock per queue or device group named above. A thread holding one can
    // lock it again, but it must call unlock() once for each lock() before another thread can take
    // it.
    var rlockPrinter: ReentrantLock = ReentrantLock()
    var rlockWaiter: ReentrantLock = ReentrantLock()
    var rlockCook: ReentrantLock = ReentrantLock()
    var rlockMonCook: ReentrantLock = ReentrantLock()
    var rlockMonOrder: ReentrantLock = ReentrantLock()
    var rlockMonBuyer: ReentrantLock = ReentrantLock()
    // These are lateinit with no initial value. Reading either before it is set throws
    // UninitializedPropertyAccessException.
    lateinit var openOrdersTip: String
    lateinit var openOrdersParam: String
    var product: Item? = null
    var option: Option? = null
    var printers: ArrayList<Printer> = ArrayList()
    var monitors: ArrayList<Printer> = ArrayList()
    var wsend: String = ""
    var monitorCook: Equipment? = null
    // An Int starting at 0, not a Boolean, so it can hold more than two states.
    var switchKeyboard = 0
    var bankName: String = ""
    var clientName: String = ""
    var clientLegalName: String = ""
    var clientPhone: String = ""
    var clientWeb: String = ""

}
