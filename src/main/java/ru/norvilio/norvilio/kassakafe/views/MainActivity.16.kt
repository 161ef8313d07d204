/*
 * Downloads seller documents into the local base and uploads the seller document currently on
 * screen, each in a coroutine on Dispatchers.IO that switches to Dispatchers.Main for every screen
 * update. Both methods share one flag, read through getInternetFree and written through
 * setInternetFree. Each one takes the flag by setting it false and must set it true again on every
 * way out, or any later request waits in its polling loop forever.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.CodeSend
import ru.norvilio.norvilio.kassakafe.models.DataResiveSellerDoc
import ru.norvilio.norvilio.kassakafe.models.SendSellerDoc
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

// Exchange of seller documents with the server. Each request waits until
// the internet flag is free before it starts.
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    KatalogFragment.OnFragmentInteractionListener, BasketFragment.OnFragmentInteractionListener,
    AuthorisationFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener,
   SmenaFragment.OnFragmentInteractionListener, KlientFragment.OnFragmentInteractionListener,
    MessageFragment.OnFragmentInteractionListener,  PaymentFragment.OnFragmentInteractionListener,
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
    MarkFragment.OnFragmentInteractionListener, WeightFragment.OnFragmentInteractionListener, ServiceConnection,
    SerialListener, ApiCrpt.OnVerificationResultListener{
    // Must be assigned before either network method runs. An unassigned access throws inside the
    // try block, so it ends in the Throwable branch, which frees the flag.
    lateinit var norvilioApi: NorvilioApi

   // GlobalScope means this coroutine is not cancelled when the activity is destroyed. It runs
   // until the request finishes.
   override fun getSellerDocFromServer(){
        GlobalScope.launch(Dispatchers.IO) {
            // Polls every 100 ms while another request holds the flag. A waiting request therefore
            // starts up to about 100 ms after the flag is freed.
            while (!getInternetFree()) delay(100)
            setInternetFree(false)
            withContext(Dispatchers.Main) { showSellerDocLoading() }
            val tokenCafe = CodeSend.getTokenCafe(getCtx())
            tokenCafe.myIp = getMyIpAddress()
            try {
                val getDoc = norvilioApi.getDocSeller(tokenCafe)
                // The flag is freed as soon as the call returns, before the body is saved, so a
                // queued request can start while saveToBase is still running.
                setInternetFree(true)
                if (getDoc != null && getDoc.isSuccessful) {
                    // A successful response with a null body skips saving but still shows the
                    // loaded state.
                    val getDocRslt = getDoc.body() as DataResiveSellerDoc?
                    if (getDocRslt != null) {
                        getDocRslt.saveToBase(getCtx())
                    }
                    withContext(Dispatchers.Main) { showSellerDocLoaded() }
                } else {
                    withContext(Dispatchers.Main) { showSellerDocError() }
                }
            } catch (e: HttpException) {
                // HttpException must be caught before Throwable, because as a subclass it would
                // otherwise fall into the general branch. Both branches free the flag first.
                setInternetFree(true)
                withContext(Dispatchers.Main) { showSellerDocHttpError(e) }
            } catch (e: Throwable) {
                setInternetFree(true)
                withContext(Dispatchers.Main) { showSellerDocFailure(e) }
            }
        }
    }

    override fun sendToServerSellerDoc () {
        // When stat is false, no coroutine starts and the flag is never taken; only the toast is
        // shown.
        if (getCafe().stat) {
            CoroutineScope(Dispatchers.IO).launch {
                while (!getInternetFree())delay(100)
                setInternetFree(false)
                // переключение на главный поток
                withContext(Dispatchers.Main) { showSellerDocSending() }
                try {

                    // Only the "sellerdoc" fragment while visible supplies the data to send.
                    // Otherwise the request ends at the else branch without contacting the server.
                    val fragment = getManager().findFragmentByTag("sellerdoc") as SellerDocFragment?
                    if (fragment != null && fragment.isVisible) {
                        val dataSend = SendSellerDoc.getForSend(getCtx())
                        // If code is null, the !! throws NullPointerException, which lands in the
                        // Throwable branch and still frees the flag.
                        dataSend.code!!.myIp = getMyIpAddress()
                        // The VAT sum and document type come from the fragment at send time and
                        // overwrite the values built by getForSend. When seller is null, both
                        // assignments are skipped.
                        dataSend.seller?.nds =fragment.getSummaNDS()
                        dataSend.seller?.vid =fragment.getTipDoc().toString()
                        val o = norvilioApi.sendSeller(dataSend)
                        setInternetFree(true)
                        if ( o != null &&o.isSuccessful) {
                            withContext(Dispatchers.Main) {
                                // The same fragment instance is handed to the success handler, so
                                // it acts on the screen whose data was sent.
                                showSellerDocSent(fragment)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                showSellerDocSendFailed()
                            }
                        }
                    } else {
                        // This releases the flag the loop took, even though nothing was sent.
                        setInternetFree(true)
                    }
                } catch (e: HttpException) {
                    setInternetFree(true)
                    e.printStackTrace()
                    withContext(Dispatchers.Main) { showSellerDocHttpError(e) }
                } catch (e: Throwable) {
                    setInternetFree(true)
                    e.printStackTrace()
                    withContext(Dispatchers.Main) { showSellerDocFailure(e) }
                }

            }
        } else redToast("Отправка данных заблокирована")

    }
}
