/*
 * MainActivity's startup builds the cash-register session from locally stored records before any
 * screen is shown. It loads the Cafe settings, writing defaults on first launch. It then wires the
 * toolbar and drawer, refreshes the Numerator, and loads personnel, fiscal kassas, actions and
 * equipment. Ethernet equipment is sorted into flags and IP fields, the device's own Wi-Fi address
 * is computed, CRPT is initialised in the background, and a socket server is started whose
 * messages go to parseMessage. The order matters: ctx must be set before any getFromBase call, and
 * numerator before the Smena lookup. The shift state and the registration flag then decide which
 * fragment opens first.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.content.ServiceConnection
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.os.Bundle
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Action
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Cafe
import ru.norvilio.norvilio.kassakafe.models.Equipment
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Numerator
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Smena
import ru.norvilio.norvilio.kassakafe.models.Timesend
import ru.norvilio.norvilio.kassakafe.utils.Controller
import ru.norvilio.norvilio.kassakafe.utils.DateUtils
import ru.norvilio.norvilio.kassakafe.utils.SerialListener
import ru.norvilio.norvilio.kassakafe.utils.SocketServer
import ru.norvilio.norvilio.kassakafe.utils.Socketmanager

/**
 * The activity serves as the interaction listener for every hosted fragment, and also as a
 * ServiceConnection, SerialListener and CRPT verification listener.
 */
class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    KatalogFragment.OnFragmentInteractionListener, BasketFragment.OnFragmentInteractionListener,
    AuthorisationFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener,
    SmenaFragment.OnFragmentInteractionListener, KlientFragment.OnFragmentInteractionListener,
    MessageFragment.OnFragmentInteractionListener, PaymentFragment.OnFragmentInteractionListener,
    OperationFragment.OnFragmentInteractionListener, OrdersFragment.OnFragmentInteractionListener,
    TovarFragment.OnFragmentInteractionListener, SmenaListFragment.OnFragmentInteractionListener,
    KassaListFragment.OnFragmentInteractionListener, OtchetFragment.OnFragmentInteractionListener,
    SettingsMenuFragment.OnFragmentInteractionListener, OtchetOperationFragment.OnFragmentInteractionListener,
    SkladFragment.OnFragmentInteractionListener, TableFragment.OnFragmentInteractionListener,
    DeliveryFragment.OnFragmentInteractionListener, TabelFragment.OnFragmentInteractionListener,
    SellerListFragment.OnFragmentInteractionListener, SellerDocFragment.OnFragmentInteractionListener,
    MooverListFragment.OnFragmentInteractionListener, MooverDocFragment.OnFragmentInteractionListener,
    KatalogListFragment.OnFragmentInteractionListener, InventarFragment.OnFragmentInteractionListener,
    WriteOffFragment.OnFragmentInteractionListener, AmountFragment.OnFragmentInteractionListener,
    KeyboardFragment.OnFragmentInteractionListener, OptionFragment.OnFragmentInteractionListener,
    DateTimeFragment.OnFragmentInteractionListener, EndDateFragment.OnFragmentInteractionListener,
    MarkFragment.OnFragmentInteractionListener, WeightFragment.OnFragmentInteractionListener,
    ServiceConnection, SerialListener, ApiCrpt.OnVerificationResultListener {

    // This field is created at most once in onCreate and hands each incoming message and its
    // client to parseMessage.
    private var mServer: SocketServer? = null

    //   найденный принтер
    private var printerPresent: Boolean = false
    // This flag is set when an Ethernet equipment entry has tip 10; labelPrinter then holds the
    // Printer loaded for that entry's id, and the last such entry wins.
    private var printerLabel: Boolean = false

    private var labelPrinter: Printer? = null
//   настройки
    private lateinit var registered: String
    //   выбранные фрагменты.
    private lateinit var katalogFragment: KatalogFragment
    private lateinit var basketFragment: BasketFragment
//   открыта ли смена
    private var smenaOpen: Boolean = false
    //    поля для связи с другими устройствами
//    требуется ли соединение Bluetooth
    private var needBluetooth: Boolean = false
    // This flag is set with ipMonitorCook and monitorCook when an Ethernet entry has tip 7.
    private var setMonitorCook: Boolean = false
    private var setMonitorBuyer: Boolean = false
    private var setMonitorOrder: Boolean = false
    // This flag is true only when cafe.cookIp has at least 8 characters; connectToCook then runs
    // for registered sessions.
    private var setPovar: Boolean = false
    //    монитор повара из подключенного оборудования
    private var monitorCook: Equipment? = null
    //    наличе ккм в подключенном оборудовании
    private var kkmPresent: Boolean = false
    //    время отправки данных на сервер
    private lateinit var timesend: Timesend
    //    все оборудование - все что подключаем Bluetooth
    private lateinit var equipmentsBlutooth: ArrayList<Equipment>
    //    все оборудование - все что подключаем через сетьEthernet
    private lateinit var equipmentsEthernet: ArrayList<Equipment>
    //   первый платеж до открытия смены
    private var firstPay: Boolean = true
    //    есть ли разносчики - не обязательны
    private var deliverers: Boolean = true
    //   режим сохранения этикетки для фун
    private var removingMark: Boolean = false
    //   свой ip адрес
    private lateinit var myIpAddress: String
    //   IP адрес бара
    private var ipPovar: String = ""
    //   IP адрес контрольного монитора
    private var ipMonitorCook: String? = ""
    // These addresses stay as the empty string unless an Ethernet entry with tip 6 or 8 supplies
    // one.
    private var ipMonitorBuyer: String? = ""
    private var ipMonitorOrder: String? = ""
    //   список фискальник касс
    private lateinit var fiscalKassas: ArrayList<Kassa>
    private lateinit var actions: ArrayList<Action>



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
            timesend.timestamp = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
            timesend.saveToBase(ctx)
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

        // The stored shift counts as open only while closeDate is the string "0"; pending data is
        // then pushed with sendToServer.
        if (smena.closeDate == "0") {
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
            startFirstFrarments()
        }
    }



}
