/*
 * Hosts the app's many fragments through their listener interfaces and queues text messages for an
 * order monitor and a buyer monitor. An order becomes an entry in toMonOrder (a map) or toMonBuyer
 * (a list), and each is guarded by its own ReentrantLock because entries are added both from the
 * caller's thread and from IO coroutines. When monOrderFree or monBuyerFree is set, the matching
 * queue is flushed straight away by sendListToOrderMonitor or sendListToBuyerMonitor. The SBP QR
 * and refund requests poll internetFree, clear it while the request runs and set it back on every
 * outcome, then switch to the main thread to show toasts.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.SendQuerySbpQr
import ru.norvilio.norvilio.kassakafe.utils.Constants
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock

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

    lateinit var norvilioApi: NorvilioApi
    // Checked after each addToOrderMonitor call; when it is true, the queued entries are flushed
    // at once instead of waiting.
    private var monOrderFree: Boolean = false
    var monBuyerFree: Boolean = false
    // Keyed by status digit plus order number, so re-adding the same order in the same status
    // overwrites its entry, while a new status adds a separate entry.
    private lateinit var toMonOrder: HashMap<String, String>
    lateinit var toMonBuyer: ArrayList<String>
    // Guards every put into toMonOrder.
    private lateinit var rlockMonOrder: ReentrantLock
    // Guards toMonBuyer, which is appended both from addToBuyerMonitor and from the IO coroutine
    // in sendQRToBuyerMonitor.
    lateinit var rlockMonBuyer: ReentrantLock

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

    // Asks the server to refund an SBP payment of sumPay for the order. A confirmation toast
    // appears only when the successful body is exactly "REFUNDED"; any other successful body shows
    // nothing.
    public fun сancelSBP(sumPay: Int, order: Order) {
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

}
