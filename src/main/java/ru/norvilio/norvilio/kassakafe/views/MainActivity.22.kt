/*
 * MainActivity sends positions, prices and cash registers to the server on background coroutines.
 * Each sender works in the same order: it polls the shared internetFree flag in 100 ms steps, sets
 * it to false, calls norvilioApi, sets the flag back to true, and then calls a success, failure or
 * error callback on the main thread with ctx. The price sender also writes the accepted price into
 * the local Option record. norvilioApi must be assigned before any sender is called.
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
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Kkm
import ru.norvilio.norvilio.kassakafe.models.Option
import ru.norvilio.norvilio.kassakafe.models.SendKkm
import ru.norvilio.norvilio.kassakafe.models.SendPosition
import ru.norvilio.norvilio.kassakafe.models.SendPrice
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

/**
 * The activity is the single listener for every fragment's interaction interface, and also acts as
 * a ServiceConnection, SerialListener and ApiCrpt verification listener.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    KatalogFragment.OnFragmentInteractionListener, BasketFragment.OnFragmentInteractionListener,
    AuthorisationFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener,
    SmenaFragment.OnFragmentInteractionListener, KlientFragment.OnFragmentInteractionListener,
    MessageFragment.OnFragmentInteractionListener, PaymentFragment.OnFragmentInteractionListener,
    OperationFragment.OnFragmentInteractionListener, OrdersFragment.OnFragmentInteractionListener,
    TovarFragment.OnFragmentInteractionListener, SmenaListFragment.OnFragmentInteractionListener,
    KassaListFragment.OnFragmentInteractionListener, OtchetFragment.OnFragmentInteractionListener,
    SettingsMenuFragment.OnFragmentInteractionListener,
    OtchetOperationFragment.OnFragmentInteractionListener,
    SkladFragment.OnFragmentInteractionListener, TableFragment.OnFragmentInteractionListener,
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
    WeightFragment.OnFragmentInteractionListener, ServiceConnection, SerialListener,
    ApiCrpt.OnVerificationResultListener
{

    // It is read only inside the try blocks. If it is used before assignment, the
    // uninitialized-property exception is caught by the Throwable branch and reported through the
    // matching error callback.
    lateinit var norvilioApi: NorvilioApi

    // Background senders push a position, a price or a cash register to the server,
    // waiting for the shared connection flag and reporting the outcome back on the main thread.
    fun sendPositionToServer(sendPosition: SendPosition) {
        CoroutineScope(Dispatchers.IO).launch {
            // There is no timeout, so the wait lasts until some other sender sets internetFree
            // back to true.
            while(!internetFree){
                delay(100)
            }
            internetFree = false
            // The start callback runs before the request is sent, so the UI can react while the
            // call is still in progress.
            withContext(Dispatchers.Main){onSendPositionStart(ctx)}
            try {
                val response = norvilioApi.sendPosition(sendPosition)
                // The flag is released as soon as a response arrives, before any callback, so a
                // waiting sender can go ahead. Every catch branch releases it too; otherwise all
                // later senders would poll forever.
                internetFree = true
                // A null response or any status outside 200–299 counts as failure. For example, a
                // 404 leads to onSendPositionFailure, not to the error callback.
                if(response?.isSuccessful == true){
                    withContext(Dispatchers.Main){onSendPositionSuccess(ctx)}
                } else {
                    withContext(Dispatchers.Main){onSendPositionFailure(ctx)}
                }
            } catch (e: HttpException) {
                internetFree = true
                e.printStackTrace()
                withContext(Dispatchers.Main){onSendPositionError(ctx, e)}
            } catch(e: Throwable){
                internetFree = true
                e.printStackTrace()
                withContext(Dispatchers.Main){onSendPositionError(ctx, e)}
            }
        }
    }

    // It follows the same claim/send/release order as the position sender.
    fun sendPriceToServer(sendPrice: SendPrice) {
        CoroutineScope(Dispatchers.IO).launch {
            while(!internetFree){
                delay(100)
            }
            internetFree = false
            withContext(Dispatchers.Main){onSendPriceStart(ctx)}
            try {
                val response = norvilioApi.sendPrice(sendPrice)
                internetFree = true
                if(response?.isSuccessful == true){
                    //========Записываем новую цену в базу.
                    var option = Option()
                    // The local record is looked up by priceid as a string. This runs on the IO
                    // dispatcher, so the database work stays off the main thread.
                    option = option.getFromBase(sendPrice.priceid.toString(),ctx)
                    // cena must be non-null here. A null throws inside the try block and ends in
                    // onSendPriceError, even though the server has already accepted the price.
                    option.setPrice(sendPrice.cena!!)
                    option.updatePrice(ctx)
                    // Success is reported only after the local price has been updated.
                    withContext(Dispatchers.Main){onSendPriceSuccess(ctx)}
                } else {
                    withContext(Dispatchers.Main){onSendPriceFailure(ctx)}
                }
            } catch (e: HttpException) {
                internetFree = true
                e.printStackTrace()
                withContext(Dispatchers.Main){onSendPriceError(ctx, e)}
            } catch(e: Throwable){
                internetFree = true
                e.printStackTrace()
                withContext(Dispatchers.Main){onSendPriceError(ctx, e)}
            }
        }
    }

    // kkm may be null and is passed through unchanged to setKkm. This sender has no start
    // callback.
    fun sendKkmToServer(kkm: Kkm?) {
        CoroutineScope(Dispatchers.IO).launch {
            while(!internetFree){
                delay(100)
            }
            internetFree = false
            // The payload is built from ctx after the flag has been claimed, and the register is
            // then attached to it.
            var sendKkm = SendKkm.getForSend(ctx)
            sendKkm.setKkm(kkm)
            try {
                val response = norvilioApi.sendKkm(sendKkm)
                internetFree = true
                // The same result rule applies here: only a non-null response with a 2xx status
                // calls onSendKkmSuccess.
                if(response?.isSuccessful == true){
                    withContext(Dispatchers.Main){onSendKkmSuccess(ctx)}
                } else {
                    withContext(Dispatchers.Main){onSendKkmFailure(ctx)}
                }
            } catch (e: HttpException) {
                internetFree = true
                e.printStackTrace()
                withContext(Dispatchers.Main){onSendKkmError(ctx, e)}
            } catch(e: Throwable){
                internetFree = true
                e.printStackTrace()
                withContext(Dispatchers.Main){onSendKkmError(ctx, e)}
            }
        }
    }

}
