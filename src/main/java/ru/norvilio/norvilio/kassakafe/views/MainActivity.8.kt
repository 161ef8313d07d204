/*
 * MainActivity is the register's main screen for a cafe. It hosts the fragments, reads barcodes
 * with the camera, holds a serial Bluetooth link to a scale, and exchanges order messages over TCP
 * with the cook, the kitchen and order monitors, and the waiters. onStart starts the local
 * SocketServer once, asks the user to turn Bluetooth on when needed, and connects to the cook. The
 * add methods turn an order into Gson JSON, put it into a map for its receiver while holding that
 * receiver's ReentrantLock, and send right away only when that channel's free flag is set. The
 * lock fields are lateinit, so they must be assigned before any add method runs.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.ServiceConnection
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import java.io.UnsupportedEncodingException
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Equipment
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.SmenaProduct
import ru.norvilio.norvilio.kassakafe.models.Tabel
import ru.norvilio.norvilio.kassakafe.utils.Constants
import ru.norvilio.norvilio.kassakafe.utils.SerialListener
import ru.norvilio.norvilio.kassakafe.utils.SerialService
import ru.norvilio.norvilio.kassakafe.utils.SerialSocket
import ru.norvilio.norvilio.kassakafe.utils.SocketClient
import ru.norvilio.norvilio.kassakafe.utils.SocketServer

/**
 * The many listener interfaces let every hosted fragment call back into this activity.
 * ServiceConnection and SerialListener serve the scale link, and OnVerificationResultListener
 * receives ApiCrpt results.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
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

    private var bluetoothAdapter : BluetoothAdapter? = null
    // disconnectBLE resets this to false.
    private var connectedBLE : Boolean = false
    private var serialService : SerialService? = null
    private var serialSocket: SerialSocket? = null
    // connectBLE dereferences this with !!, so it must be set before a connection attempt.
    private var deviceWeight: BluetoothDevice? = null

    // Barcode scanner
    private var mCodeScanner: CodeScanner? = null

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
        // The beep and the yellow toast are posted to the UI thread, while BarcodeProcess runs on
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
                BarcodeProcess(barcode)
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

    // Server
    internal var mServer: SocketServer? = null

    // Client
    internal var mTcpClientCook : SocketClient? = null      //клиент повар
    private var mTcpClientMonCook : SocketClient? = null    //клиент табло повара
    private var mTcpClientMonOrder : SocketClient? = null   //клиент табло заказов клиентов
    private var mTcpClientMonBuyer : SocketClient? = null   //клиент табло покупателей
    // When true, onStart calls connectToCook.
    var setPovar = false
    // addToCookMonitor reads idSklad from this with !!, so it must be set before kitchen-monitor
    // messages are queued.
    var monitorCook : Equipment? = null

    var needBluetooth = false   //признак необходимости bluetooth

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
    fun startFirstFrarments() {
        openFragmentKatalog()
        openFragmentBasket()
    }

    //получение списка официантов, работающих в смену
    var waterList = ArrayList<Personal>()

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
                mTcpClientCook = SocketClient(ipPovar, Constants.COOK_PORT) { message ->
                    MessageReceivedCook(message)
                }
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
                mTcpClientMonCook = SocketClient(ipMonitorCook,Constants.MON_PORT) { message ->
                    MessageReceivedMonCook(message)
                }
                mTcpClientMonCook!!.run()
            }
        }
    }

    //connect to monitor orders
    private fun connectToMonOrder(){
        if (mTcpClientMonOrder == null) {
            GlobalScope.launch(Dispatchers.IO) {
                mTcpClientMonOrder = SocketClient(ipMonitorOrder,Constants.MON_PORT) { message ->
                    MessageReceivedMonOrder(message)
                }
                mTcpClientMonOrder!!.run()
            }
        }
    }

    //connect to monitor buyer
    private fun connectToMonBuyer(){
        if (mTcpClientMonBuyer == null) {
            GlobalScope.launch(Dispatchers.IO) {
                mTcpClientMonBuyer =
                    SocketClient(ipMonitorBuyer, Constants.MON_PORT) { message ->
                        MessageReceivedMonBuyer(message)
                    }
                mTcpClientMonBuyer!!.run()
            }
        }
    }

    // These flags decide whether addToCookMonitor and addToCook send at once or only queue.
    private var monCookFree = false   //свободен
    private var cookFree = false   //свободен

    //очередь команд для повара
    private var toCook = HashMap<String,String>()
    private lateinit var rlockCook : ReentrantLock //lock toCook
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

    //очередь команд для официанта
    private var orderToWaiter = HashMap<String,String>() //очередь команд для официанта
    private lateinit var rlockWaiter : ReentrantLock //lock OrderToWaiter
    private var chanalFree = false   //свободен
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

    //очередь команд для монитора в цехе
    private var toMonCook = HashMap<String,String>()
    private lateinit var rlockMonCook : ReentrantLock //lock toMonCook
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
                if (getCafe().name == "1") {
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
                toMonCook.put(message.state + Constants.MON_COOK + message.order,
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
}
