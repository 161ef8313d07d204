/*
 * Hosts the cashier screens and receives callbacks from every fragment, from a bound service, from
 * a serial link and from verification checks. The shown part handles two exchanges with the server
 * through norvilioApi. checkBaseUpdate asks whether the database changed and then either downloads
 * settings or refreshes cafe info. sendToServer starts a repeating timer that calls
 * sendToServerNow, which uploads orders made since the last saved timestamp. Both paths share the
 * internetFree flag, which lets only one request use the connection at a time, and both need
 * norvilioApi assigned before they run.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.norvilio.norvilio.kassakafe.models.Answer
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Chut
import ru.norvilio.norvilio.kassakafe.models.CodeSend
import ru.norvilio.norvilio.kassakafe.models.SendOrders
import ru.norvilio.norvilio.kassakafe.models.Timesend
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

/**
 * Each implemented listener interface lets the matching fragment or component call back into this
 * activity.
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



    // Stays null until sendToServer schedules the exchange, so the periodic task is created at
    // most once per activity instance.
    private var myTimer: Timer? = null
    // Must be assigned before checkBaseUpdate or sendToServerNow runs, because both call it from
    // inside their coroutines.
    lateinit var norvilioApi: NorvilioApi
    // sendToServerNow dereferences this with !!, so it must be set before the first timed or
    // manual send.
    private var timesend: Timesend? = null


    // Runs on the IO dispatcher and hops to Main only to show toasts. Unlike sendToServerNow, it
    // waits for the connection instead of giving up.
    fun checkBaseUpdate() {
        GlobalScope.launch(Dispatchers.IO) {
            // Wait until no other request is using the connection
            while (!internetFree) {
                // Polls every 100 ms; a caller that finds the flag false keeps waiting until
                // another request sets it back to true.
                delay(100)
            }
            internetFree = false
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    this@MainActivity, "Проверка обновления базы данных...", Toast.LENGTH_SHORT
                ).show()
            }

            // Takes the cafe token and attaches the current IP address to it before sending.
            val code = CodeSend.getTokenCafe(ctx).apply { myIp = myIpAddress }
            try {
                val response = norvilioApi.checkUpdate(code)
                // Releases the connection as soon as a response arrives, before the answer is
                // handled, so the settings download or info refresh that follows can use it.
                internetFree = true
                if (response?.isSuccessful == true) {
                    val answer: Answer = response.body()!!
                    val upd = answer.upd
                    // The check is exact and case-sensitive. For example, "True" leads to
                    // dowloadSettings, while "true", "False" or null lead to updateCafeInfo.
                    if (upd != "True") {
                        updateCafeInfo()
                    } else {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                this@MainActivity,
                                "Добавлены новые элементы базы данных",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        dowloadSettings()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@MainActivity,
                            "Не удалось проверить обновление",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: HttpException) {
                // Retrofit's HttpException carries the HTTP status message, which is shown to the
                // user. All other errors fall through to the general catch below.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Ошибка сервера: ${e.message()}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Does nothing if a timer already exists or if cafe.stat is false.
    fun sendToServer() {
        if (myTimer == null) {
            if (cafe.stat) {
                // Both the delay and the period are 900000 ms, so the first upload happens 15
                // minutes after the start and then every 15 minutes. The true flag makes it a
                // daemon timer thread.
                myTimer = Timer("sending", true).apply {
                    schedule(
                        object : TimerTask() {
                            override fun run() {
                                sendToServerNow()
                            }
                        },
                        900000,
                        900000
                    )
                }
                // The timer may be started from a background thread, so the toast is posted to the
                // UI thread.
                runOnUiThread { greenToast("Таймер обмена данными запущен") }
            }

        }

    }

    // If the connection is busy, this upload is skipped and "Нет интернета" is shown; the next
    // timer tick tries again.
    fun sendToServerNow() {
        CoroutineScope(Dispatchers.IO).launch {
            if (internetFree) {
                internetFree = false
                // Reloads the last send time from storage, then collects the orders created after
                // that timestamp.
                timesend!!.getFromBase(ctx)
                val sendOrders = SendOrders.getByDate(timesend!!.timestamp, ctx)
                val code = sendOrders.code
                // Sets the IP only when the request carries a code.
                code?.myIp = myIpAddress
                sendOrders.code = code
                try {
                    val response = norvilioApi.sendKassa(sendOrders)
                    internetFree = true
                    if (response?.isSuccessful == true) {
                        val answer = response.body()
                        // Runs only after a successful response. It records the sent chut index
                        // and saves the server's answer, so the next getByDate call works from the
                        // updated state.
                        Chut.updateIndex(sendOrders.chut!!, ctx)
                        answer?.saveToBase(ctx)
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                this@MainActivity,
                                "Заказы отправлены на сервер",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } catch (e: HttpException) {
                    // Prints the stack trace for debugging, then shows the server's message to the
                    // user.
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "Ошибка сервера: ${e.message()}", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Нет интернета", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }}
