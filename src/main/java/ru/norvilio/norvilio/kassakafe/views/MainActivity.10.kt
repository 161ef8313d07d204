/*
 * Sends SBP payment revocation and status requests, queues change-due text for the buyer monitor,
 * and starts background sending of order lists to the cook and the waiter. The two SBP methods
 * share the internetFree flag as a busy marker: each waits until it is true, sets it false for its
 * own request, and sets it true again once a response or an exception arrives. They run network
 * calls on the IO dispatcher and then switch to the main dispatcher to call the matching result
 * handler. Buyer monitor messages go into a lock-guarded list, which sendListToBuyerMonitor
 * flushes when monBuyerFree allows it.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.SendQuerySbpQr
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

// This file is part of the MainActivity class and holds its SBP payment requests,
// the buyer monitor message queue and the cook and waiter order sending.
// Members used here but declared in other parts:
//   val cafe: Cafe
//   val ctx: Context
//   var internetFree: Boolean
//   fun sendListToBuyerMonitor()
//   fun showAlertWait(message: String)
//   fun closeAlertWait()
//   fun redToast(text: String)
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
                     ServiceConnection,
                     SerialListener,
                     ApiCrpt.OnVerificationResultListener {
    // Must be assigned before setSbpRevoked or getSbpStatus runs; reading it unassigned throws
    // UninitializedPropertyAccessException.
    lateinit var norvilioApi: NorvilioApi
   // Only read here; when it is true, a newly queued message is flushed at once.
   private var monBuyerFree = false
    // Pending buyer monitor messages in the order they were queued; must be initialized before
    // sendSdachaToBuyerMonitor is called.
    private lateinit var toMonBuyer: ArrayList<String>
    // Guards every change to toMonBuyer, since messages can be queued from different threads.
    private lateinit var rlockMonBuyer: ReentrantLock
    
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
                        withContext(Dispatchers.Main) {sbpRevokeSuccess()}
                    }
                    else {
                        closeAlertWait()
                        withContext(Dispatchers.Main) {sbpRevokeFailure()}
                    }
                    
                } catch (e: HttpException) {
                    closeAlertWait()
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {sbpRevokeHttpError(e)}
                } catch (e: Throwable) {
                    closeAlertWait()
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {sbpRevokeError(e)}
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
                        withContext(Dispatchers.Main) {sbpStatusSuccess(response.body())}
                    }
                    else {
                        closeAlertWait()
                        withContext(Dispatchers.Main) {sbpStatusFailure()}
                    }
                    
                } catch (e: HttpException) {
                    closeAlertWait()
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {sbpStatusHttpError(e)}
                } catch (e: Throwable) {
                    closeAlertWait()
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {sbpStatusError(e)}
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
            sendOrderListToCookWork(times)
        }
    }

    // Works like sendOrderListToCook but starts sendOrderListToWaiterWork.
    fun sendOrderListToWaiter(times: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            sendOrderListToWaiterWork(times)
        }
    }
}
