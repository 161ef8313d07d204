/*
 * Sends a cafe's shift ("smena") and order data to a server through NorvilioApi and reports the
 * outcome back on the UI thread through callbacks. Both shown methods run their network call in an
 * IO coroutine and share the internetFree flag, so only one request uses the channel at a time.
 * Each stamps the payload's code with the device IP before sending. startOpenSmena also needs
 * timesend to be assigned first.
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
import ru.norvilio.norvilio.kassakafe.models.DataResiveSmena
import ru.norvilio.norvilio.kassakafe.models.SendOrders
import ru.norvilio.norvilio.kassakafe.models.SmenaProduct
import ru.norvilio.norvilio.kassakafe.models.Timesend
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

/**
 * The activity implements each fragment's interaction listener, plus ServiceConnection,
 * SerialListener and ApiCrpt.OnVerificationResultListener, so all of these route their callbacks
 * to this one object.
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
    SerialListener,
    ApiCrpt.OnVerificationResultListener {

    // Declared lateinit, so it must be assigned before either send method runs. Otherwise the
    // access throws UninitializedPropertyAccessException inside the coroutine.
    lateinit var norvilioApi: NorvilioApi

    // Nullable, but startOpenSmena dereferences it with !!, so it must be non-null before that
    // call.
    var timesend: Timesend? = null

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
                code?.myIp = getMyIpAddress()
                sendOrders.code = code
                try {
                    val response = norvilioApi.resendOrders(sendOrders)
                    // Only success triggers a callback. A null or unsuccessful response finishes
                    // silently.
                    if (response != null && response.isSuccessful) {
                        withContext(Dispatchers.Main) {
                            resendOrdersSucceeded()
                        }
                    }
                } catch (e: HttpException) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        resendOrdersHttpError(e)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        resendOrdersError(e)
                    }
                }
                // The catch of Throwable covers any failure, so this line frees the flag after a
                // success and after every caught error.
                internetFree = true
            } else {
                withContext(Dispatchers.Main) {
                    resendOrdersBusy()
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
                    openSmenaStarted()
                }
                // Reloads timesend from storage. Its timestamp then selects which orders getByDate
                // puts into the payload.
                timesend!!.getFromBase(ctx)
                val jsonData: SendOrders = SendOrders.getByDate(timesend!!.timestamp, ctx)
                jsonData.code?.myIp = getMyIpAddress()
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
                            openSmenaCompleted()
                        }
                        // Runs on the IO dispatcher, after openSmenaCompleted has already run on
                        // the main thread.
                        checkBaseUpdate()
                    } else {
                        withContext(Dispatchers.Main) {
                            openSmenaRejected()
                        }
                    }
                } catch (e: HttpException) {
                    // Needed because the reset above is skipped when openSmena throws.
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        openSmenaHttpError(e)
                    }
                } catch (e: Throwable) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        openSmenaError(e)
                    }
                }
            }
        } else {
            sumSmenaOpen
        }
    }

}
