/*
 * Hosts the cash-register screen: the activity takes callbacks from many fragments, downloads cafe
 * settings from the server into the shared cafe and numerator records, and routes products into
 * the basket by way of a Bluetooth LE scale, label printing or a typed amount. The settings
 * download runs on an IO coroutine that waits for the shared internetFree flag, claims it for the
 * request and releases it on every outcome. It switches to the main thread for each UI step. A
 * product goes from sendProductToBasket through weight handling to insertProductToBasket and then
 * to BasketFragment.insertProduct. The Bluetooth callbacks set the flags that choose among these
 * paths.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.Toast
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
import ru.norvilio.norvilio.kassakafe.models.Cafe
import ru.norvilio.norvilio.kassakafe.models.CodeSend
import ru.norvilio.norvilio.kassakafe.models.Option
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Smena
import ru.norvilio.norvilio.kassakafe.utils.DateUtils
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener
import ru.norvilio.norvilio.kassakafe.utils.SerialService

class MainActivity() : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    KatalogFragment.OnFragmentInteractionListener, BasketFragment.OnFragmentInteractionListener,
    AuthorisationFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener,
    SmenaFragment.OnFragmentInteractionListener, KlientFragment.OnFragmentInteractionListener,
    MessageFragment.OnFragmentInteractionListener, PaymentFragment.OnFragmentInteractionListener,
    OperationFragment.OnFragmentInteractionListener, OrdersFragment.OnFragmentInteractionListener,
    TovarFragment.OnFragmentInteractionListener, SmenaListFragment.OnFragmentInteractionListener,
    KassaListFragment.OnFragmentInteractionListener, OtchetFragment.OnFragmentInteractionListener,
    SettingsMenuFragment.OnFragmentInteractionListener,
    OtchetOperationFragment.OnFragmentInteractionListener, SkladFragment.OnFragmentInteractionListener,
    TableFragment.OnFragmentInteractionListener, DeliveryFragment.OnFragmentInteractionListener,
    TabelFragment.OnFragmentInteractionListener, SellerListFragment.OnFragmentInteractionListener,
    SellerDocFragment.OnFragmentInteractionListener, MooverListFragment.OnFragmentInteractionListener,
    MooverDocFragment.OnFragmentInteractionListener, KatalogListFragment.OnFragmentInteractionListener,
    InventarFragment.OnFragmentInteractionListener, WriteOffFragment.OnFragmentInteractionListener,
    AmountFragment.OnFragmentInteractionListener, KeyboardFragment.OnFragmentInteractionListener,
    OptionFragment.OnFragmentInteractionListener, DateTimeFragment.OnFragmentInteractionListener,
    EndDateFragment.OnFragmentInteractionListener, MarkFragment.OnFragmentInteractionListener,
    WeightFragment.OnFragmentInteractionListener, ServiceConnection, SerialListener,
    ApiCrpt.OnVerificationResultListener {

    // Must be set before sendProductToBasket runs, since that method reads post from it with no
    // null check.
    private lateinit var personal: Personal // выбранный персонал

    // Its opt text decides the weighted path: containing "весовой" means the product is weighed.
    // It must be non-null when a product is sent, because of the !! dereference.
    private var option: Option? = null // выбранная опция

    lateinit var norvilioApi: NorvilioApi
    lateinit var cafe: Cafe

    // Must be initialised before the first onSerialRead, which appends every received chunk here.
    private lateinit var bufferWeightBLE: ArrayList<ByteArray>
    // Together with steeker, this selects label mode: weights go to the weight fragment and labels
    // instead of to the basket.
    private var printerLabel: Boolean = false
    private var steeker: Boolean = false
    private var serialService: SerialService? = null
    // Set true in onSerialConnect and cleared only in onServiceDisconnected.
    private var connectedBLE: Boolean = false
    private var bLEWeight: Boolean = false
    // Chooses between starting a scale-reading thread and asking for a manual amount in
    // sendProductToBasket.
    private var weightPresent: Boolean = false

    // Stored before printWeight and reloadView run, so both see the latest reading.
    private var weightSendValue: String? = null  // последнее полученное значение веса

    // Refreshed from the fragment manager by the "basket" tag on every insert, so it never holds a
    // detached basket for long.
    private var basketFragment: BasketFragment? = null
    private var weightFragment: WeightFragment? = null
    private var myThreadConnectedWeit: ThreadConnectedWeight? = null

    private var amountFrag: String? = null    // если вызов фрагмента amountFragment то кто вызвал
                                                    // т.е. это на каком фрагменте обработка события

    /*********************************************************************************************************/
    fun dowloadSettings() {
        // With an empty token the whole download is skipped and none of the dowloadSettings
        // callbacks fire.
        if(cafe.token.length > 0) {
            CoroutineScope(Dispatchers.IO).launch {
                // Polls every 100 ms until no other request holds the shared internet flag.
                while(!internetFree) {
                    delay(100)
                }
                withContext(Dispatchers.Main) {
                    dowloadSettings1()
                }
                // The flag is claimed only after dowloadSettings1 has run on the main thread.
                internetFree = false
                val tokenCafe = CodeSend.getTokenCafe(ctx)
                try {
                    val response = norvilioApi.getSett(tokenCafe)
                    // Released as soon as the response arrives, before parsing, so other requests
                    // can proceed while the data is merged.
                    internetFree = true
                    if (response != null && response.isSuccessful) {
                        // A successful response is required to carry a body.
                        val tmpCafe = response.body()!!
                        // Fields are copied one by one into the existing cafe object, so every
                        // holder of this reference sees the new values. Its name and token are not
                        // overwritten.
                        cafe.namecafe = tmpCafe.namecafe
                        cafe.ctype = tmpCafe.ctype
                        cafe.address = tmpCafe.address
                        cafe.nalog = tmpCafe.nalog
                        cafe.inn = tmpCafe.inn
                        cafe.oooip = tmpCafe.oooip
                        cafe.kkmprint = tmpCafe.kkmprint
                        cafe.bannerChek = tmpCafe.bannerChek
                        cafe.footerChek = tmpCafe.footerChek
                        cafe.useTable = tmpCafe.useTable
                        cafe.useWaiter = tmpCafe.useWaiter
                        cafe.useDelivery = tmpCafe.useDelivery
                        cafe.numCol = tmpCafe.numCol
                        cafe.sklad = tmpCafe.sklad
                        cafe.tclogin = tmpCafe.tclogin
                        cafe.tcpass = tmpCafe.tcpass
                        cafe.rooms = tmpCafe.rooms
                        cafe.sklads = tmpCafe.sklads
                        cafe.markups = tmpCafe.markups
                        cafe.equipments = tmpCafe.equipments
                        cafe.personals = tmpCafe.personals
                        cafe.skidkas = tmpCafe.skidkas
                        cafe.klients = tmpCafe.klients
                        // Counters are replaced and a new shift is recorded only when the server's
                        // shift is newer. For example, local 5 and server 6 adopts the server
                        // values, while server 5 or lower keeps the local counters.
                        if (tmpCafe.smena > numerator.smena) {
                            numerator.numBasket = tmpCafe.order
                            numerator.smena = tmpCafe.smena
                            numerator.numCheck = tmpCafe.numchek
                            numerator.numVnes = tmpCafe.numvnes
                            numerator.numRashod = tmpCafe.numrash
                            // A cashier already chosen locally is kept; the server's cashier is
                            // used only when none is set.
                            if(numerator.kassirId == 0)  {
                                numerator.kassirId = tmpCafe.kassir
                            }
                            val smena = Smena(
                                numerator.smena, DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"),
                                0, numerator.kassirId
                            )
                            // Only when cafe.name equals "1" are the shift totals and open date
                            // taken from the server. Otherwise the new shift starts with the
                            // current time and default totals.
                            if (cafe.name == "1") {
                                smena.openSumma = tmpCafe.osumm
                                smena.closeSumma = tmpCafe.csumm
                                smena.colKassa = tmpCafe.colkas
                                smena.sumKassa = tmpCafe.sumkas
                                smena.colBeznal = tmpCafe.colbez
                                smena.sumBeznal = tmpCafe.sumbez
                                smena.colSkidka = tmpCafe.colskid
                                smena.sumSkidka = tmpCafe.sumskid
                                smena.colKredit = tmpCafe.colkred
                                smena.sumKredit = tmpCafe.sumkred
                                smena.colVnes = tmpCafe.colvnes
                                smena.sumVnes = tmpCafe.sumvnes
                                smena.colRashod = tmpCafe.colrashod
                                smena.sumRashod = tmpCafe.sumrashod
                                smena.colViplat = tmpCafe.colviplat
                                smena.sumViplat = tmpCafe.sumviplat
                                smena.colKassaBack = tmpCafe.colback
                                smena.sumKassaBack = tmpCafe.sumback
                                smena.colOrders = tmpCafe.colord
                                smena.colInternetOrders = tmpCafe.colinet
                                smena.openDate = tmpCafe.odate
                                // A server close date of "1900-01-01 00:00:00" is stored as "0".
                                if (tmpCafe.cdate == "1900-01-01 00:00:00") {
                                    smena.closeDate = "0"
                                } else {
                                    smena.closeDate = tmpCafe.cdate
                                }
                            }
                            smena.saveToBase(ctx)
                            // This local personal shadows the activity field, which is left
                            // unchanged. Only the cashier's last name is copied into the
                            // numerator.
                            val personal = Personal().getFromBase(numerator.kassirId, ctx)
                            numerator.kassirLastName = personal.lastName
                            numerator.saveToBase(ctx)
                        }
                        // The numerator is saved even when the shift did not change; the cafe is
                        // saved after it.
                        numerator.saveToBase(ctx)
                        cafe.saveToBase(ctx)
                        withContext(Dispatchers.Main) {
                            dowloadSettings2()
                        }
                    }
                    else {
                        withContext(Dispatchers.Main) {
                            // A null or unsuccessful response ends here, with no fields merged.
                            dowloadSettings3()
                        }
                    }
                }
                catch(e: HttpException) {
                    internetFree = true
                    withContext(Dispatchers.Main) {
                        dowloadSettings4(e)
                    }
                }
                catch(t: Throwable) {
                    internetFree = true
                    withContext(Dispatchers.Main) {
                        dowloadSettings5(t)
                    }
                }
            }
        }
    }

    /******************************************************   Работа с весом    **************************************************/
    fun handWeightSend(input: String?) {
        // Null input throws. An empty string or a value of zero or less adds nothing.
        if(input!!.length > 0) {
            if(Integer.valueOf(input) > 0) {
                insertProductToBasket(input, "", "", "", "", "")
            }
        }
    }

    // установка веса
    fun setWeightSend(weight: String) {
        // In label mode the reading updates the weight fragment instead of the basket. "FFFFFF"
        // only shows a scale-error toast.
        if(steeker && printerLabel) {
            if(weight == "FFFFFF") {
                Toast.makeText(ctx, "Ошибка весов", Toast.LENGTH_SHORT).show()
            }
            else {
                // For example, "250" stores the weight, prints a label and refreshes the view,
                // while "0" only stores and refreshes.
                if(Integer.valueOf(weight) > 0) {
                    weightSendValue = weight
                    printWeight()
                    weightFragment!!.reloadView()
                }
                else {
                    weightSendValue = weight
                    weightFragment!!.reloadView()
                }
            }
        }
        else {
            // Outside label mode, the error code or a zero weight falls back to manual entry,
            // marked with amountFrag "weight". For example, "0" opens the amount fragment and
            // "350" is inserted into the basket.
            if(weight == "FFFFFF") {
                amountFrag = "weight"
                openFragmentAmount()
            }
            else {
                if(Integer.valueOf(weight) > 0) {
                    insertProductToBasket(weight, "", "", "", "", "")
                }
                else {
                    amountFrag = "weight"
                    openFragmentAmount()
                }
            }
        }
    }

    // Pushes the current product with empty marking data, so a weighted product goes through the
    // weight logic again.
    fun steekProduct() {
        sendProductToBasket("", "", "", "", "")
    }

    // продукт передается в корзину
    fun sendProductToBasket(gtin: String, serial: String, mark: String, reqId: String, reqTime: String) {
        // Staff whose post is "11" get the barcodes screen instead of a basket insert.
        if(personal.post == "11") {
            openFragmentBarcodes()
        }
        else {
            if (option?.opt!!.contains("весовой")) { // если весовой
                if (weightPresent) {
                    // Each weighted product starts a new ThreadConnectedWeight. The weight
                    // indicator colour is updated on the UI thread.
                    myThreadConnectedWeit = ThreadConnectedWeight() // создание потока для весов
                    myThreadConnectedWeit!!.start()
                    this.runOnUiThread {
                        setColorWeigt()
                    }
                } else {
                    // With no scale and no label mode the user types the amount. With steeker set
                    // and no scale nothing happens.
                    if (!steeker) { // весов нет
                        amountFrag = "weight"
                        openFragmentAmount()
                    }
                }
            }
            else {
                // Non-weighed products are added with quantity "1" plus their marking data.
                insertProductToBasket("1", gtin, serial, mark, reqId, reqTime)    // вставка продукта в корзину
            }
        }
    }

     // продукт вставляется в корзину BasketFragment
    fun insertProductToBasket(weight: String, gtin: String, serial: String, mark: String, reqId: String, reqTime: String) {
        var basket:BasketFragment?
        if(steeker && printerLabel) {
            if(option?.opt!!.contains("весовой")) {
                sendProductToBasket("", "", "", "", "")
            }
            else {
                printSteek()
            }
        } else {
            // Looked up by tag each time. If the basket is not open it is opened, and the current
            // product is not inserted by this call.
            basket = manager.findFragmentByTag("basket") as BasketFragment?
            basketFragment = basket
            when(basketFragment) {
                null -> {    // корзина не открыта
                    openFragmentBasket()
                }
                else -> {
                    basketFragment!!.insertProduct(weight, gtin, serial, mark, reqId, reqTime)
                }
            }
        }
    }

    //+++++++++++++++++++++++++++++++++++++ B L U E T O O T H +++++++++++++++++++++++++++++++++++++
    // процедуры по взаимодействию с BLE
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        // Assumes the bound binder is a SerialService.
        serialService = (binder as SerialService)
    }

    // Clears only the service reference and connectedBLE. weightPresent and bLEWeight keep their
    // values.
    override fun onServiceDisconnected(name: ComponentName) {
        serialService = null
        connectedBLE = false
    }

    // Marks the scale as present over BLE. UI work is posted with runOnUiThread, so this callback
    // can run on any thread.
    override fun onSerialConnect() {
        bLEWeight = true
        weightPresent = true
        connectedBLE = true
        this.runOnUiThread {
            greenToast("Весы подключены BLE")
            setColorWeigt()
        }
    }

    // A failed connection is handled entirely by disconnectBLE.
    override fun onSerialConnectError(e: Exception) {
        disconnectBLE()
    }

    override fun onSerialRead(data: ByteArray) {
        // Chunks are appended as received, without parsing or joining.
        bufferWeightBLE.add(data)
    }

    //+++++++++++++++++++++++++++++++++++Взаимодействие между фрагментами***************************************
    override fun onFragmentInteraction(link: String, num: String) {
        // Only "kassa select" is handled, and other links are ignored. num is parsed as an integer
        // document id and passed on only if an OtchetOperationFragment is attached under the
        // "otchetOperation" tag.
        var otchetOperationFragment:OtchetOperationFragment?   // операции в отчете
        when (link) {
            "kassa select" -> {
                otchetOperationFragment = manager.findFragmentByTag("otchetOperation") as OtchetOperationFragment?
                if (otchetOperationFragment != null) {
                    otchetOperationFragment!!.setDocId(Integer.valueOf(num))
                }
            }
        }
    }
}
