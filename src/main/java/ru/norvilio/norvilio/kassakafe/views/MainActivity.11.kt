/*
 * Hosts the app's main screen and moves data out to three TCP monitors: a cook monitor, an order
 * monitor and a buyer monitor. Each sender starts an IO coroutine that reads its shared queue
 * under that queue's lock and pushes messages through the matching SocketClient. A null client
 * means "not connected": it causes a reconnect attempt and the monitor's colour indicator is set
 * off on the UI thread. Incoming socket messages are handed to handleParsedMessage off the main
 * thread. The fragment helpers reuse existing fragments by tag and swap them into frame1 and
 * frame2.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.utils.SerialListener
import ru.norvilio.norvilio.kassakafe.utils.SocketClient
import ru.norvilio.norvilio.kassakafe.utils.SocketKlient

/**
 * Implements the interaction listener of every fragment it shows, plus ServiceConnection,
 * SerialListener and the verification callback, so fragments and services can call back into this
 * one activity.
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
        ServiceConnection, SerialListener, ApiCrpt.OnVerificationResultListener {

    // Cached instances, refreshed from the FragmentManager by tag each time the matching open
    // method runs.
    private var authorFragment: AuthorisationFragment? = null
    private var basketFragment: BasketFragment? = null

    // One client per monitor; null means disconnected, and the next pass of that monitor's send
    // loop will try to reconnect.
    private var mTcpClientMonCook: SocketClient? = null
    private var mTcpClientMonBuyer: SocketClient? = null
    private var mTcpClientMonOrder: SocketClient? = null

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
            handleParsedMessage(message, this@MainActivity, socketKlient)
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
}
