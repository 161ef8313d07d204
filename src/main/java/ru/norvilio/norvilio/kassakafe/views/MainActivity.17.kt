/*
 * Sends the pending order and the pending transfer document to the server from the main cash-desk
 * activity, each on its own background coroutine. Both senders follow the same path. They check
 * that sending is enabled for the cafe, wait for the shared internetFree flag and claim it, then
 * show a started state on the main thread. Next they build the request from stored data and call
 * norvilioApi. Finally they release the flag and report sent, not sent, HTTP error or other error
 * back on the main thread. A stored document is cleared only after the server answers
 * successfully, so a failed send leaves it in place for another try.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Response
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.SendMooverDoc
import ru.norvilio.norvilio.kassakafe.models.SendZakaz
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

/**
 * Acts as the listener for every hosted fragment, the navigation drawer, a service binding, a
 * serial link and the ApiCrpt verification callback.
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
    ServiceConnection,
    SerialListener, ApiCrpt.OnVerificationResultListener {


    // Must be assigned before either send method runs, since both call it from an IO-thread
    // coroutine.
    lateinit var norvilioApi: NorvilioApi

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
                    zakazStartedUi()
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
                            zakazNotSentUi()
                        }
                    } else {
                        // Printing happens only after the server accepted the order, using the
                        // selected seller number, and the stored order is cleared only after
                        // printing.
                        printZakaz(numerator.numSellerSelect)
                        SendZakaz.clearDoc(ctx)
                        withContext(Dispatchers.Main) {
                            zakazSentUi()
                        }
                    }
                } catch (e: HttpException) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        zakazHttpErrorUi(e)
                    }
                } catch (e: Throwable) {
                    // ошибка загрузки на сервер
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        zakazErrorUi(e)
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
                    mooverStartedUi()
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
                            mooverNotSentUi()
                        }
                    } else {
                        // On success the UI is told first and the stored document is cleared
                        // afterwards, the reverse of the order path, and nothing is printed.
                        withContext(Dispatchers.Main) {
                            mooverSentUi()
                        }
                        SendMooverDoc.clearDoc(ctx)
                    }
                } catch (e: HttpException) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        mooverHttpErrorUi(e)
                    }
                } catch (e: Throwable) {
                    // ошибка загрузки на сервер
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        mooverErrorUi(e)
                    }
                }
            }

        } else {
            // данные не передаются
            redToast("Отправка данных заблокирована")
        }
    }

}
