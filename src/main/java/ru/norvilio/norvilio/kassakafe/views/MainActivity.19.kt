/*
 * Holds the main screen's Activity, which listens to many fragments, the service connection and
 * serial events, and sends queued pay plans and write-offs to the server through norvilioApi. Both
 * send methods follow the same path: they check cafe.stat, wait on the shared internetFree flag,
 * and run the request on an IO coroutine. Each reports start, success, rejection or error through
 * callbacks run on the main thread. Local records are removed only after a successful response, so
 * failed sends stay queued for a later attempt.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.PayPlan
import ru.norvilio.norvilio.kassakafe.models.SendPayPlans
import ru.norvilio.norvilio.kassakafe.models.SendWrireOff
import ru.norvilio.norvilio.kassakafe.models.WriteOff
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener, KatalogFragment.OnFragmentInteractionListener,
    BasketFragment.OnFragmentInteractionListener, AuthorisationFragment.OnFragmentInteractionListener,
    SettingsFragment.OnFragmentInteractionListener, SmenaFragment.OnFragmentInteractionListener,
    KlientFragment.OnFragmentInteractionListener, MessageFragment.OnFragmentInteractionListener,
    PaymentFragment.OnFragmentInteractionListener, OperationFragment.OnFragmentInteractionListener,
    OrdersFragment.OnFragmentInteractionListener, TovarFragment.OnFragmentInteractionListener,
    SmenaListFragment.OnFragmentInteractionListener, KassaListFragment.OnFragmentInteractionListener,
    OtchetFragment.OnFragmentInteractionListener, SettingsMenuFragment.OnFragmentInteractionListener,
    OtchetOperationFragment.OnFragmentInteractionListener, SkladFragment.OnFragmentInteractionListener,
    TableFragment.OnFragmentInteractionListener, DeliveryFragment.OnFragmentInteractionListener,
    TabelFragment.OnFragmentInteractionListener, SellerListFragment.OnFragmentInteractionListener,
    SellerDocFragment.OnFragmentInteractionListener, MooverListFragment.OnFragmentInteractionListener,
    MooverDocFragment.OnFragmentInteractionListener, KatalogListFragment.OnFragmentInteractionListener,
    InventarFragment.OnFragmentInteractionListener, WriteOffFragment.OnFragmentInteractionListener,
    AmountFragment.OnFragmentInteractionListener, KeyboardFragment.OnFragmentInteractionListener,
    OptionFragment.OnFragmentInteractionListener, DateTimeFragment.OnFragmentInteractionListener,
    EndDateFragment.OnFragmentInteractionListener, MarkFragment.OnFragmentInteractionListener,
    WeightFragment.OnFragmentInteractionListener, ServiceConnection,
    SerialListener, ApiCrpt.OnVerificationResultListener {

    // Must be assigned before either send method runs, or reading this lateinit property throws
    // UninitializedPropertyAccessException.
    lateinit var norvilioApi: NorvilioApi

    // Sends the given pay plans in one request and deletes each from the local base only if the
    // server accepts them.
    fun entryPayPlans(payPlans: ArrayList<PayPlan>) {
        // When cafe.stat is false, no coroutine starts and only a red toast is shown.
        if (cafe.stat) {
            CoroutineScope(Dispatchers.IO).launch {
                // Wait until no other request is using the connection
                while (!internetFree) {
                    // Polls every 100 ms, which suspends the coroutine instead of blocking the IO
                    // thread.
                    delay(100);
                }
                // Taking the flag makes the other sender's wait loop keep polling until this
                // request finishes.
                internetFree = false
                withContext(Dispatchers.Main) {
                    startEntryPayPlans(ctx)
                }
                // The payload is built on the IO thread, after the start callback has been posted
                // on the main thread.
                val sendPayPlans = SendPayPlans.getSendPayPlans(payPlans, ctx)
                try {
                    val response = norvilioApi.entryPayPlans(sendPayPlans)
                    // The flag is released as soon as the call returns, before the response is
                    // checked, so every later path leaves it free.
                    internetFree = true
                    // A null response counts as a rejection, because null == true is false.
                    if (response?.isSuccessful == true) {
                        for (p in payPlans) {
                            // Deletion runs per plan before the success callback, so the UI is
                            // told only after the local base is emptied of them.
                            p.deleteFromBase(ctx)
                        }
                        withContext(Dispatchers.Main) {
                            completeEntryPayPlans(ctx)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            rejectEntryPayPlans(ctx)
                        }
                    }
                } catch (e: HttpException) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        showEntryPayPlansHttpError(ctx, e)
                    }
                } catch (e: Throwable) {
                    // Every other failure also frees the flag, so one failed send does not leave
                    // later requests waiting forever.
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        showEntryPayPlansError(ctx, e)
                    }
                }
            }
        } else {
            redToast("Отправка данных заблокирована")
        }
    }


    // Sends all stored write-offs in one request and clears the local write-off base after a
    // successful reply.
    fun sendToServerWriteOff() {
        if (cafe.stat) {
            CoroutineScope(Dispatchers.IO).launch {
                // Wait until no other request is using the connection
                while (!internetFree) {
                    delay(100);
                }
                internetFree = false
                withContext(Dispatchers.Main) {
                    startWriteOffSend(ctx)
                }
                // The payload is read from local storage here, not passed in by the caller.
                val sendWriteOffs = SendWrireOff.getForSend(ctx)
                // When code is null, the request goes out without myIpAddress.
                sendWriteOffs.code?.myIp = myIpAddress
                try {
                    val response = norvilioApi.sendWriteOffs(sendWriteOffs)
                    internetFree = true
                    if (response?.isSuccessful == true) {
                        withContext(Dispatchers.Main) {
                            completeWriteOffSend(ctx)
                        }
                        // Unlike pay plans, the base is cleared after the success callback has run
                        // on the main thread.
                        WriteOff.clearBase(ctx)
                    } else {
                        withContext(Dispatchers.Main) {
                            rejectWriteOffSend(ctx)
                        }
                    }
                } catch (e: HttpException) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        showWriteOffHttpError(ctx, e)
                    }
                } catch (e: Throwable) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        showWriteOffError(ctx, e)
                    }
                }
            }
        } else {
            redToast("Отправка данных заблокирована")
        }
    }

}
