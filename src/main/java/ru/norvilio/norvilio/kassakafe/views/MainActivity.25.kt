/*
 * Central activity that receives every screen's callback as a plain string link and turns it into
 * navigation, refreshes or server work. onFragmentInteraction compares the link against a long
 * series of exact strings and mostly looks up existing fragments by tag through manager: it
 * refreshes a fragment that is already there and opens a fresh one otherwise. Several links form
 * multi-step dialogs that share fields: amountFrag, switchKeyboard, sumCloseSmena and the shared
 * inputText decide where a value typed in a dialog ends up. BarcodeProcess hands scanned codes to
 * a coroutine so the caller is not blocked.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import java.io.UnsupportedEncodingException
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

/**
 * Implements the interaction listener of every screen so that all fragments report back through
 * the single onFragmentInteraction(link) entry point. It also implements ServiceConnection,
 * SerialListener and ApiCrpt.OnVerificationResultListener callbacks.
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

    // Staff member whose post is read on "registered"; as a lateinit property it must be assigned
    // before that link arrives, or access throws UninitializedPropertyAccessException.
    private lateinit var personal: Personal
    private var amountFragment: AmountFragment? = null
    private var settingsFragment: SettingsFragment? = null
    private var basketFragment: BasketFragment? = null
    private var dateTimeFragment: DateTimeFragment? = null
    // Set to the string "true", not a Boolean, once the registration link arrives.
    private lateinit var registered: String
    // Gates the "smena close" send: while false, the close is retried every 2 seconds instead of
    // being sent.
    private var internetFree = false
    // Target of the next "amount edited" result: "basket", "weight", "sumopen", "sumnal" or
    // "beznal".
    private var amountFrag = ""
    // Keyboard mode handed to KeyboardFragment.switchKeyboard: 0 for the key and nds links, 1 for
    // the date link.
    private var switchKeyboard = 0
    // Passed together with editedText2 to a visible keyboard on "set keyboard edited".
    private var editedText1 = ""
    private var editedText2 = ""
    // When true, closing a shift takes one amount and appends ",null" instead of asking for a
    // second amount.
    private var set2can = false
    // When true, connectToCook is called right after registration.
    private var setPovar = false
    private var smenaOpen = false
    private var steeker = false
    // Builds the comma-joined argument for SmenaFragment.closeSmena across the "sumnal" and
    // "beznal" amount dialogs.
    private var sumCloseSmena = ""

    // Reacts to named links from the fragments by opening or refreshing the matching screen.
    override fun onFragmentInteraction(link: String) {
        // Each link is tested by its own if with no else, so every branch is evaluated in order.
        // Only exact string matches act, and an unknown link does nothing.
        if (link == "registered") {
            registered = "true"
            openFragmentBasket()
            openFragmentKatalog()
            // The settings flag passed to setActivSett is true only when personal.post equals
            // "11".
            if (personal.post.equals("11")) setActivSett(true) else setActivSett(false)
            if (setPovar) connectToCook()
        }
        if (link == "save") {
            cafe.getFromBase(ctx)
            updateCafeInfo()
            openFragmentKatalog()
        }
        if (link == "back") {
            // With openOrdersTip equal to "pay", back returns to the shift list; any other value
            // clears steeker and restores the catalog and basket.
            if (openOrdersTip == "pay") openFragmentSmenaList()
            else {
                steeker = false
                openFragmentKatalog()
                openFragmentBasket()
                // If a basket fragment is found by tag, its numerator is reloaded; if not,
                // openFragmentBasket is called a second time.
                basketFragment = manager.findFragmentByTag("basket") as BasketFragment?
                if (basketFragment != null) basketFragment!!.reloadNumerator()
                else openFragmentBasket()
            }
        }
        if (link == "katalog") {
            openFragmentKatalog()
        }
        if (link == "smena open") {
            smenaOpen = true
            // Fragments are found by tag; the nullable cast yields null when no fragment carries
            // that tag, so each refresh is skipped quietly.
            var bask = manager.findFragmentByTag("basket") as BasketFragment?
            if (bask != null) bask.reloadSmena()

            var smln = manager.findFragmentByTag("smenaList") as SmenaListFragment?
            if (smln != null) smln.updateSmenaList()
            openFragmentOtchet()
        }
        if (link == "smena close") {
            smenaOpen = false
            // The comparison with true treats any other value of cafe.stat as sending switched
            // off.
            if (cafe.stat == true) {
                if (internetFree) sendToServerNow()
                else {
                    redToast("Канал отправки занят")
                    // The retry re-enters this method with the same link after 2000 ms, so it
                    // repeats until internetFree is true or cafe.stat stops being true. It runs on
                    // the Timer's own thread, and each pass also repeats the shift-list refresh
                    // and openFragmentOtchet.
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            onFragmentInteraction("smena close")
                        }
                    }, 2000)
                }
            } else {
                redToast("Отправка данных отключена")
            }
            var smln = manager.findFragmentByTag("smenaList") as SmenaListFragment?
            if (smln != null) smln.updateSmenaList()
            openFragmentOtchet()
        }
        if (link == "smena delete") {
            var smln = manager.findFragmentByTag("smenaList") as SmenaListFragment?
            var smen = manager.findFragmentByTag("smena") as SmenaFragment?
            if (smln != null) smln.updateSmenaList()
            if (smen != null) smen.reloadView()
        }
        if (link == "klient") {
            // Scanning is stopped before screens such as client, payment, table and operation are
            // opened.
            stopScanning()
            openFragmentKlient()
        }
        if (link == "basket") {
            openFragmentBasket()
        }
        if (link == "orders") {
            basketFragment = manager.findFragmentByTag("basket") as BasketFragment?
            if (basketFragment != null) {
                // Any open order in the basket is saved before the orders screen is shown.
                basketFragment!!.saveOpenOrder()
            }
            var orders = manager.findFragmentByTag("orders") as OrdersFragment?
            if (orders != null) openFragmentOrders() else openFragmentOrders()
        }
        if (link == "payment") {
            stopScanning()
            openFragmentPayment()
        }
        if (link == "smena") {
            // After the shift list is opened, only the first fragment found in the order smena,
            // tovar, otchet, tabel, sklad is reloaded.
            openFragmentSmenaList()
            var smena = manager.findFragmentByTag("smena") as SmenaFragment?
            var tovar = manager.findFragmentByTag("tovar") as TovarFragment?
            var otchet = manager.findFragmentByTag("otchet") as OtchetFragment?
            var tabel = manager.findFragmentByTag("tabel") as TabelFragment?
            var sklad = manager.findFragmentByTag("sklad") as SkladFragment?
            if (smena != null) smena.reloadView()
            else if (tovar != null) tovar.reloadView()
            else if (otchet != null) otchet.reloadView()
            else if (tabel != null) tabel.reloadView()
            else if (sklad != null) sklad.reloadView()
        }
        if (link == "new oper") {
            var kassaList = manager.findFragmentByTag("kassaList") as KassaListFragment?
            if (kassaList != null) kassaList.updateKassaList()
        }
        if (link == "goHome") {
            var katalog = manager.findFragmentByTag("katalog") as KatalogFragment?
            if (katalog != null) katalog.goHome()
        }
        if (link == "reNew") {
            var katalog = manager.findFragmentByTag("katalog") as KatalogFragment?
            if (katalog != null) katalog.reNewKatalog()
        }
        if (link == "open orders") {
            openFragmentKassaList()
            openFragmentOtchetOperation()
        }
        if (link == "open chut") {
            stopScanning()
            openFragmentChut()
        }
        if (link == "open smena") {
            openFragmentSmenaList()
            openFragmentSmena()
        }
        if (link == "open tovar") {
            openFragmentTovar()
            openFragmentSmenaList()
        }
        if (link == "open table") {
            stopScanning()
            var table = manager.findFragmentByTag("table") as TableFragment?
            if (table != null) table.reloadView()
            else openFragmentTable()
        }
        if (link == "open otchet") {
            stopScanning()
            openFragmentOtchet()
            openFragmentSmenaList()
        }
        if (link == "open new operation") {
            stopScanning()
            openFragmentKassaList()
            openFragmentOperation()
        }
        if (link == "open operation") {
            stopScanning()
            openFragmentOperation()
        }
        if (link == "open delivery") {
            stopScanning()
            var delivery = manager.findFragmentByTag("delivery") as DeliveryFragment?
            if (delivery != null) delivery.reloadView()
            else openFragmentDelivery()
        }
        if (link == "open keyboard") openFragmentKeyboard()
        if (link == "set keyboard key") {
            var keyboard = manager.findFragmentByTag("keyboard") as KeyboardFragment?
            switchKeyboard = 0
            // A keyboard that exists and is visible is switched in place; otherwise a new keyboard
            // fragment is opened.
            if (keyboard != null && keyboard.isVisible) keyboard.switchKeyboard(switchKeyboard)
            else openFragmentKeyboard()
        }
        if (link == "set keyboard date") {
            var keyboard = manager.findFragmentByTag("keyboard") as KeyboardFragment?
            switchKeyboard = 1
            if (keyboard != null && keyboard.isVisible) keyboard.switchKeyboard(switchKeyboard)
            else openFragmentKeyboard()
        }
        if (link == "set keyboard nds") {
            var keyboard = manager.findFragmentByTag("keyboard") as KeyboardFragment?
            switchKeyboard = 0
            if (keyboard != null && keyboard.isVisible) {
                keyboard.switchKeyboard(switchKeyboard)
            } else openFragmentKeyboard()
        }
        if (link == "set keyboard edited") {
            var keyboard = manager.findFragmentByTag("keyboard") as KeyboardFragment?
            if (keyboard != null && keyboard.isVisible)keyboard.setEditedText(editedText1, editedText2) else openFragmentKeyboard()
        }
        if (link == "keyboard edited") {
            var sellerDoc = manager.findFragmentByTag("sellerdoc") as SellerDocFragment?
            var mooverDoc = manager.findFragmentByTag("mooverdoc") as MooverDocFragment?
            var inventar = manager.findFragmentByTag("inventar") as InventarFragment?
            var writeOff = manager.findFragmentByTag("writeoff") as WriteOffFragment?
            if (sellerDoc != null && sellerDoc.isVisible) sellerDoc.inputKeyboardResult(inputText)
            else if (mooverDoc != null && mooverDoc.isVisible) mooverDoc.inputKeyboardResult(inputText)
            else if (inventar != null && inventar.isVisible) inventar.inputKeyboardResult(inputText)
            else if (writeOff != null && writeOff.isVisible) writeOff.inputKeyboardResult(inputText)
        }
        if (link == "open amount basket") {
            // Marks that the next amount result belongs to the basket quantity.
            amountFrag = "basket"
            openFragmentAmount()
        }
        if (link == "open amount smena") {
            // Starts the two-step shift-close amount entry, first amount labelled "sumnal".
            amountFrag = "sumnal"
            openFragmentAmount()
        }
        if (link == "amount edited") {
            if (amountFrag == "basket") {
                // The non-null assertion requires that the amount dialog was opened earlier; a
                // null amountFragment throws here.
                amountFragment!!.dismiss()
                basketFragment = manager.findFragmentByTag("basket") as BasketFragment?
                if (basketFragment != null) basketFragment!!.changeAmount(inputText)
            } else if (amountFrag == "weight") {
                amountFragment!!.dismiss()
                handWeightSend(inputText)
            } else if (amountFrag == "sumopen") {
                amountFragment!!.dismiss()
                var smex = manager.findFragmentByTag("smena") as SmenaFragment?
                if (smex != null) smex.openSmena(inputText)
            } else if (amountFrag == "sumnal") {
                amountFragment!!.dismiss()
                if (set2can) {
                    // Example with set2can true: an input of "1500" gives "1500,null", which is
                    // passed straight to closeSmena.
                    sumCloseSmena = inputText + ","+"null"
                    var smex = manager.findFragmentByTag("smena") as SmenaFragment?
                    if (smex != null) smex.closeSmena(sumCloseSmena)
                } else {
                    // Example with set2can false: "1500" is stored as "1500,", then the dialog
                    // reopens for the "beznal" amount. Entering "300" there calls
                    // closeSmena("1500,300").
                    sumCloseSmena = inputText + ","
                    amountFrag = "beznal"
                    openFragmentAmount()
                }
            } else if (amountFrag == "beznal") {
                amountFragment!!.dismiss()
                var smex = manager.findFragmentByTag("smena") as SmenaFragment?
                if (smex != null) smex.closeSmena(sumCloseSmena + inputText)
            }
        }
        if (link == "main settings") {
            settingsFragment = manager.findFragmentByTag("settings") as SettingsFragment?
            if (settingsFragment != null) settingsFragment!!.showMain()
            else openFragmentSettings()
        }
        if (link == "kkm test") {
            settingsFragment = manager.findFragmentByTag("settings") as SettingsFragment?
            if (settingsFragment != null) settingsFragment!!.testKkm()
            else openFragmentSettings()
        }
        if (link == "back keyboard") {
            var sellerDoc = manager.findFragmentByTag("sellerdoc") as SellerDocFragment?
            var mooverDoc = manager.findFragmentByTag("mooverdoc") as MooverDocFragment?
            var inventar = manager.findFragmentByTag("inventar") as InventarFragment?
            var writeOff = manager.findFragmentByTag("writeoff") as WriteOffFragment?
            if (sellerDoc != null) {
                openFragmentSellerList()
                sellerDoc.showButtonBackDok(true)
            } else if (mooverDoc != null) {
                openFragmentMooverList()
                mooverDoc.showButtonBackDok(true)
            } else if (inventar != null) {
                openFragmentKatalogList()
                inventar.showButtonBackDok(true)
            } else if (writeOff != null) {
                openFragmentKatalogList()
                writeOff.showButtonBackDok(true)
            }
        }
        if (link == "registration settings") {
            settingsFragment = manager.findFragmentByTag("settings") as SettingsFragment?
            if (settingsFragment != null) settingsFragment!!.showReg()
            else openFragmentSettings()
        }
        if (link == "download settings") {
            dowloadSettings()
        }
        if (link == "update katalog") {
            updateCafeInfo()
        }
        if (link == "reload basket") {
            basketFragment = manager.findFragmentByTag("basket") as BasketFragment?
            if (basketFragment != null) {
                basketFragment!!.reloadNumerator()
                basketFragment!!.reloadView()
            }
        }
        if (link == "send to server") {
            if (cafe.stat == true) {
                // Server sending happens only when cafe.stat is true; otherwise a short toast is
                // shown instead.
                sendToServerNow()
            }
            else Toast.makeText(this, "Отправка данных отключена", Toast.LENGTH_SHORT).show()
        }
        if (link == "load from server") {
            if (cafe.stat == true) {
                // When sending is on, the open-shift sequence starts from the server; when off,
                // getSumSmenaOpen runs locally before the toast.
                startOpenSmena()
            }
            else {
                getSumSmenaOpen()
                Toast.makeText(this, "Отправка данных отключена", Toast.LENGTH_SHORT).show()
            }
        }
        if (link == "open sellerdoc") {
            var sellerDoc = manager.findFragmentByTag("sellerdoc") as SellerDocFragment?
            if (sellerDoc != null) sellerDoc.reloadView()
            else openFragmentSellerDoc()
        }
        if (link == "send sellerdoc") {
            sendToServerSellerDoc()
        }
        if (link == "open mooverdoc") {
            var mooverDoc = manager.findFragmentByTag("mooverdoc") as MooverDocFragment?
            if (mooverDoc != null) mooverDoc.reloadView()
            else openFragmentMooverDoc()
        }
        if (link == "send mooverdoc") {
            sendToServerMooverDoc()
        }
        if (link == "open category") {
            // Every visible fragment among inventar, writeoff, sklad and tovar is reloaded, not
            // just the first one found.
            var inventar = manager.findFragmentByTag("inventar") as InventarFragment?
            if (inventar != null && inventar.isVisible) inventar.reloadView()
            var writeOff = manager.findFragmentByTag("writeoff") as WriteOffFragment?
            if (writeOff != null && writeOff.isVisible) writeOff.reloadView()
            var sklad = manager.findFragmentByTag("sklad") as SkladFragment?
            if (sklad != null && sklad.isVisible) sklad.reloadView()
            var tovar = manager.findFragmentByTag("tovar") as TovarFragment?
            if (tovar != null && tovar.isVisible) tovar.reloadView()
        }
        if (link == "send inventar") {
            sendToServerInventar()
        }
        if (link == "send writeoff") {
            sendToServerWriteOff()
        }
        if (link == "open date order") {
            openFragmentDateTime()
        }
        if (link == "date edited") {
            // Requires dateTimeFragment to be non-null; the chosen date arrives in inputText and
            // is set on the basket's order if a basket exists.
            dateTimeFragment!!.dismiss()
            basketFragment = manager.findFragmentByTag("basket") as BasketFragment?
            if (basketFragment != null) basketFragment!!.setOrderDate(inputText)
        }
        if (link == "date back") {
            dateTimeFragment!!.dismiss()
        }
    }

    // Declares UnsupportedEncodingException for Java callers; the body itself only launches a
    // coroutine and returns at once.
    @Throws(UnsupportedEncodingException::class)
    fun BarcodeProcess(barcode:String) {
        // The work runs on Dispatchers.IO in GlobalScope, so it is not cancelled with the
        // activity. barcodeProcessTask receives the activity itself as its second argument.
        GlobalScope.launch(Dispatchers.IO){
            barcodeProcessTask(barcode, this@MainActivity)
        }
    }
}
