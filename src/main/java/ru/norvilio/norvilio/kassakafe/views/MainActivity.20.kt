/*
 * This activity code sends barcode data to the server through norvilioApi. It is gated by cafe.stat
 * and serialised by the shared internetFree flag, which acts as a one-at-a-time lock around
 * network calls. Each method waits for the flag on an IO coroutine, claims it, builds its request
 * from ctx and posts it. Every outcome (a successful response, a failed response, an HttpException
 * or any other Throwable) sets the flag back to true before switching to Main for a toast.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.norvilio.norvilio.kassakafe.models.Answer
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Barcode
import ru.norvilio.norvilio.kassakafe.models.SendBarcode
import ru.norvilio.norvilio.kassakafe.models.SendFindBarcode
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

// The two coroutine-based senders below post a barcode, or a barcode search with a comment and
// seller, to the server, waiting for the shared network flag and reporting the outcome
// back on the main thread.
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
ServiceConnection, SerialListener, ApiCrpt.OnVerificationResultListener{

    // Must be assigned before either sender runs; an unassigned lateinit read throws inside the
    // coroutine, where the Throwable catch turns it into a red toast.
    lateinit var norvilioApi: NorvilioApi

    fun sendToServerBarcode(barcode: Barcode?){
        // With cafe.stat false nothing is launched, and the blocked-sending toast appears on the
        // caller's thread.
        if (cafe.stat){
            CoroutineScope(Dispatchers.IO).launch{
                // Polls every 100 ms with no timeout until another sender releases the flag, then
                // takes it so later senders wait in turn.
                while (!internetFree){delay(100)}
                internetFree = false
                // The request envelope comes from SendBarcode.getForSend(ctx), and the nullable
                // barcode argument is attached to it unchanged.
                val work = SendBarcode.getForSend(ctx)
                work.barcode = barcode
                try {
                    val response = norvilioApi.sendAddBarcode(work)
                    // The flag is released as soon as the call returns and before the response is
                    // inspected, so a queued sender can start while this toast is still pending.
                    internetFree = true
                    // A null response or a non-2xx status both fall to the red error toast.
                    if (response != null && response.isSuccessful) {
                        // Toasts must be shown on the main thread, so each result hops there from
                        // the IO coroutine.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(ctx, "Штрихкод отправлен", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            redToast("Ошибка отправки штрихкода")
                        }
                    }
                } catch (he: HttpException) {
                    internetFree = true
                    he.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast(he.toString())
                    }
                } catch (e: Throwable) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast(e.toString())
                    }
                }
            }
        }
        else redToast("Отправка данных заблокирована")
    }

    fun sendToServerBarcodeFind(comment: String?, sellerId: Int?){
        if (cafe.stat){
            // This follows the same wait, claim and release sequence as sendToServerBarcode, but
            // calls sendFindBarcode instead.
            CoroutineScope(Dispatchers.IO).launch{
                while (!internetFree){delay(100)}
                internetFree = false
                val work = SendFindBarcode.getForSend(ctx)
                // The barcode searched for is the activity's newBarcode, not a parameter.
                work.barcode = newBarcode
                // The comment is expected to be non-null, because !! raises NullPointerException
                // on null.
                work.comment = comment!!
                work.sellerId = sellerId
                try {
                    val response = norvilioApi.sendFindBarcode(work)
                    internetFree = true
                    if (response != null && response.isSuccessful) {
                        // newBarcode is cleared only after a successful response, so after a
                        // failure it stays set and the same barcode goes out on the next call.
                        newBarcode = ""
                        val answer: Answer? = response.body()
                        withContext(Dispatchers.Main) {
                            // The server's Answer is shown through its toString; a missing body
                            // prints as "null" because Kotlin's toString accepts nullable
                            // receivers.
                            Toast.makeText(ctx, answer.toString(), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            redToast("Ошибка отправки штрихкода")
                        }
                }
                } catch (he: HttpException) {
                    internetFree = true
                    he.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast(he.toString())
                    }
                } catch (e: Throwable) {
                    internetFree = true
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        redToast(e.toString())
                    }
                }
            }
        }
        else redToast("Отправка данных заблокирована")
    }

}
