/*
 * Refreshes cafe data in the background in stages, using the shared internetFree flag as a gate so
 * that the network exchange waits its turn. The coroutine picks one of three server calls from the
 * stored token and the shift state. It writes the reply into the local base, either replacing the
 * stored data or merging into it, then re-reads the cafe record to decide whether to go on. For an
 * active cafe it requests the shift's products for orders since the last send time, replaces the
 * shift's open products and pushes local data through sendToServer. Each stage reports progress on
 * the main thread through a MessageObject step.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.norvilio.norvilio.kassakafe.models.Action
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Cafe
import ru.norvilio.norvilio.kassakafe.models.DataResive
import ru.norvilio.norvilio.kassakafe.models.SendOrders
import ru.norvilio.norvilio.kassakafe.models.SmenaProduct
import ru.norvilio.norvilio.kassakafe.models.Timesend
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

// This file shows part of the MainActivity class: the cafe information update, which
// waits for the connection, loads the cafe and its data from the server and stores it locally,
// then loads the shift's products and sends the local data to the server.
// Members used here but declared in other parts:
//   val ctx: Context
//   var internetFree: Boolean
//   val smenaOpen: Boolean
//   val adminMode: Boolean
//   val numerator: Numerator
//   val myIpAddress: String
//   fun sendToServer()
//   companion object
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

    // Must be assigned before updateCafeInfo runs; it is reloaded from the base several times
    // because the saves in between change the stored record.
    lateinit var cafe: Cafe
    lateinit var norvilioApi: NorvilioApi
    // Must be non-null by the product stage, where it is dereferenced with !!.
    var timesend: Timesend? = null
    // Holds the action list from the last successful cafe response and is replaced as a whole each
    // time.
    var actions: ArrayList<Action>? = null

    // Returns at once; all the work runs in a coroutine on the IO dispatcher.
    fun updateCafeInfo() {
        GlobalScope.launch(Dispatchers.IO) {
            // Polls every 100 ms until the flag is true, then sets it false to claim the
            // connection for this update.
            while (!internetFree)
                delay(100L)
            internetFree = false
            // Progress messages switch to Main because views may only be touched on that thread.
            withContext(Dispatchers.Main) {
                MessageObject().cafeUpdateStep1(this@MainActivity)
            }

            cafe.getFromBase(ctx)
            // An empty stored token means demo mode; for example, with no token yet getDemo is
            // called instead of a cafe-specific request.
            var demo = cafe.token.isEmpty()

            try {
                val response =
                    if (demo)
                        norvilioApi.getDemo()
                    else
                        if (smenaOpen && !adminMode)
                            norvilioApi.updateCafe(cafe.idcafe)
                        else
                            norvilioApi.getCafe(cafe.idcafe)
                val resive: DataResive
                // A null response or a non-2xx status ends the coroutine with no message shown.
                if (response?.isSuccessful == true) {
                    resive = response.body()!!

                    actions = resive.actions!!

                    // With no open shift the updated base is cleared and the whole reply saved;
                    // during a shift the reply is merged in so shift data stays.
                    if (!smenaOpen) {
                        DataResive.clearUpdatedBase(ctx)
                        resive.saveToBase(ctx)
                    } else
                        resive.updateBase(ctx)
                    withContext(Dispatchers.Main) {
                        MessageObject().cafeUpdateStep2(this@MainActivity)
                    }
                } else {
                    return@launch
                }
                // Reloaded so the cafe values written by saveToBase or updateBase are seen.
                cafe.getFromBase(ctx)
                // After demo data is stored, token "1" is saved so the next call no longer counts
                // as demo; the flag is released and the product stage is skipped.
                if (demo) {
                    cafe.token = "1"
                    cafe.saveToBase(ctx)
                    internetFree = true
                    withContext(Dispatchers.Main) {
                        MessageObject().cafeUpdateStep3(this@MainActivity)
                    }
                    return@launch
                }
                // A cafe whose stat is false stops here.
                if (!cafe.stat) return@launch

                withContext(Dispatchers.Main) {
                    MessageObject().cafeUpdateStep4(this@MainActivity)
                }

                // The stored send timestamp selects which orders go into the product request.
                timesend!!.getFromBase(ctx)
                val order = SendOrders.getByDate(timesend!!.timestamp, ctx)
                // The device address is set only when the order has a code part.
                order.code?.myIp = myIpAddress
                try {
                    var response = norvilioApi.getProd(order)
                    // The gate is released as soon as the product request returns, before the
                    // local writes.
                    internetFree = true

                    if (response?.isSuccessful == true) {
                        val list = response.body()
                        // Open products of the current shift are cleared first, so the new list
                        // replaces earlier entries rather than adding to them.
                        SmenaProduct.clearOpenBySmena(numerator.smena, ctx)
                        list!!.forEach {
                            it.saveToBase(ctx, numerator.smena)
                        }
                        withContext(Dispatchers.Main) {
                            MessageObject().cafeUpdateStep6(this@MainActivity)
                        }
                        // The cafe is reloaded after the product writes, before sendToServer runs.
                        cafe.getFromBase(ctx)
                        sendToServer()
                        withContext(Dispatchers.Main) {
                            // The final step receives the cafe reply from the first stage.
                            MessageObject().cafeUpdateStep7(this@MainActivity, resive)
                        }
                    } else
                        withContext(Dispatchers.Main) {
                            MessageObject().cafeUpdateStep5(this@MainActivity)
                        }
                } catch (e: HttpException) {
                    withContext(Dispatchers.Main) {
                        MessageObject().cafeUpdateErrorHttp(this@MainActivity, e)
                    }
                } catch (e: Throwable) {
                    withContext(Dispatchers.Main) {
                        MessageObject().cafeUpdateErrorOther(this@MainActivity, e)
                    }
                }
            } catch (e: HttpException) {
                withContext(Dispatchers.Main) {
                    MessageObject().cafeUpdateErrorHttp(this@MainActivity, e)
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    MessageObject().cafeUpdateErrorOther(this@MainActivity, e)
                }
            }
        }
    }

}
