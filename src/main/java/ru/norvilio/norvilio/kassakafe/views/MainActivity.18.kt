/*
 * Sends local inventory data to the server and requests orders for a list of pay plans, both
 * through norvilioApi. Both network methods take the same path: they check cafe.stat, start a
 * coroutine on the IO dispatcher, poll every 100 ms until the shared internetFree flag is true,
 * and claim it by setting it false. They then call the API and set the flag back to true on
 * success and in every catch branch. User feedback is posted to the main thread as a Toast, or
 * through redToast on errors.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Response
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Inventarisation
import ru.norvilio.norvilio.kassakafe.models.PayPlan
import ru.norvilio.norvilio.kassakafe.models.SendInventar
import ru.norvilio.norvilio.kassakafe.models.SendPayPlans
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

/**
 * Acts as the single callback target for the listed fragments, and also receives
 * ServiceConnection, SerialListener and ApiCrpt verification callbacks.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    KatalogFragment.OnFragmentInteractionListener, BasketFragment.OnFragmentInteractionListener,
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
    SettingsMenuFragment.OnFragmentInteractionListener, OtchetOperationFragment.OnFragmentInteractionListener,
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

    // Both send methods use this client, so it must be assigned before either runs. Reading it
    // earlier throws inside the try block, and the generic error toast reports that.
    lateinit var norvilioApi: NorvilioApi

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
                        }
                        // Runs on the IO thread after the success toast has been posted.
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
                val response: Response<ArrayList<PayPlan>?>?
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

}
