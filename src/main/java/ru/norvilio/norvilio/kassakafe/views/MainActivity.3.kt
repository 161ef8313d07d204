/*
 * Holds the main point-of-sale activity's toolbar status indicators and the shared state that the
 * rest of the activity and its fragments read and write. Each setColor method takes a boolean
 * status and swaps one menu item's icon between a green and a red drawable. Some of them also show
 * or hide the item according to a private flag, the cafe.stat value or the weight address. Every
 * method catches UninitializedPropertyAccessException, because the lateinit menu items may be read
 * before they have been assigned, and such a call then only prints a stack trace. The remaining
 * fields hold connection flags, device handles, pending barcode data and the ApiCrpt helper.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import android.media.MediaPlayer
import android.os.Build
import android.view.MenuItem
import android.view.animation.RotateAnimation
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.budiyev.android.codescanner.CodeScanner
import com.google.android.material.navigation.NavigationView
import ibox.pro.sdk.external.entities.APIAuthResult
import ibox.pro.sdk.external.entities.TransactionItem
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Action
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.utils.SerialListener
import ru.norvilio.norvilio.kassakafe.utils.SerialService
import ru.norvilio.norvilio.kassakafe.utils.SerialSocket

/**
 * The activity implements the interaction listener of each fragment it hosts, plus
 * ServiceConnection, SerialListener and ApiCrpt.OnVerificationResultListener. This makes it the
 * one callback target for the fragments, the serial service binding and the verification results.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    KatalogFragment.OnFragmentInteractionListener, BasketFragment.OnFragmentInteractionListener,
    AuthorisationFragment.OnFragmentInteractionListener,
    SettingsFragment.OnFragmentInteractionListener, SmenaFragment.OnFragmentInteractionListener,
    KlientFragment.OnFragmentInteractionListener, MessageFragment.OnFragmentInteractionListener,
    PaymentFragment.OnFragmentInteractionListener, OperationFragment.OnFragmentInteractionListener,
    OrdersFragment.OnFragmentInteractionListener, TovarFragment.OnFragmentInteractionListener,
    SmenaListFragment.OnFragmentInteractionListener,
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
    ServiceConnection, SerialListener, ApiCrpt.OnVerificationResultListener {

    // These menu items start unassigned, so reading any of them before assignment throws
    // UninitializedPropertyAccessException; the setColor methods below catch that exception.
    lateinit var btCook: MenuItem
    lateinit var btCookMon: MenuItem
    lateinit var btOrderMon: MenuItem
    lateinit var btBuyerMon: MenuItem
    lateinit var btReceipt: MenuItem
    lateinit var btServer: MenuItem
    lateinit var btKkm: MenuItem
    lateinit var btScan: MenuItem
    lateinit var btWeit: MenuItem
    lateinit var btSett: MenuItem


    // Changes the icon only while scanPresent is true and never touches visibility, so with
    // scanPresent false the scan item keeps whatever icon it had.
    fun setColorScan(set: Boolean){
        try {
            if(scanPresent){
                if (set) {
                    // getDrawable(int, Theme) exists from API 21, so on older devices the icon is
                    // left unchanged instead of being swapped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btScan.icon = resources.getDrawable(R.drawable.qr_green, null)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btScan.icon = resources.getDrawable(R.drawable.qr_red, null)
                }
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Unlike the monitor items, the KKM icon is set on every call with no flag check, and its
    // visibility is never changed here.
    fun setColorKkm(set: Boolean) {
        try {
            if (set) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    btKkm.icon = resources.getDrawable(R.drawable.print_green, null)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    btKkm.icon = resources.getDrawable(R.drawable.print_red, null)
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Takes no argument and reads its state from fields. For example, a non-empty weightAddress
    // with weightPresent false makes the item visible with the red icon, while an empty
    // weightAddress hides the item whatever weightPresent holds.
    fun setColorWeigt(){
        try {
            if(weightAddress.isNotEmpty()) {
                btWeit.isVisible = true
                if (weightPresent) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btWeit.icon = resources.getDrawable(R.drawable.weight_green, null)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btWeit.icon = resources.getDrawable(R.drawable.weight_red, null)
                }
            }else{
                btWeit.isVisible = false
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Shows or hides the settings item; it is the only method here that changes visibility alone
    // and never an icon.
    fun setActivSett(set: Boolean){
        try {
            btSett.isVisible = set
        }catch (e: UninitializedPropertyAccessException){e.printStackTrace()}
    }




    // These private flags decide whether the cook and monitor items are shown at all; the argument
    // of each matching setColor method only picks the icon colour.
    private var setPovar = false
    private var setMonitorCook = false
    private var setMonitorOrder = false
    private var setMonitorBuyer = false

    // With setMonitorCook false the item is hidden and set is ignored; with it true the item is
    // shown, and set=true gives the green icon while set=false gives the red one.
    fun setColorCookMon(set: Boolean){
        try{
            if(setMonitorCook){
                btCookMon.isVisible = true
                if(set){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btCookMon.icon = resources.getDrawable(R.drawable.moncook_green, null)
                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btCookMon.icon = resources.getDrawable(R.drawable.moncook_red, null)
                }
            }else{
                btCookMon.isVisible = false
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Follows the same rule as setColorCookMon, but is gated by setMonitorOrder.
    fun setColorOrderMon(set: Boolean){
        try{
            if(setMonitorOrder){
                btOrderMon.isVisible = true
                if(set){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btOrderMon.icon = resources.getDrawable(R.drawable.monorder_green, null)
                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btOrderMon.icon = resources.getDrawable(R.drawable.monorder_red, null)
                }
            }else{
                btOrderMon.isVisible = false
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Follows the same rule as setColorCookMon, but is gated by setMonitorBuyer.
    fun setColorBuyerMon(set: Boolean){
        try{
            if(setMonitorBuyer){
                btBuyerMon.isVisible = true
                if(set){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btBuyerMon.icon = resources.getDrawable(R.drawable.monbuyer_green, null)
                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btBuyerMon.icon = resources.getDrawable(R.drawable.monbuyer_red, null)
                }
            }else{
                btBuyerMon.isVisible = false
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Follows the same rule as setColorCookMon, but is gated by setPovar.
    fun setColorCook(set: Boolean){
        try{
            if(setPovar){
                btCook.isVisible = true
                if(set){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btCook.icon = resources.getDrawable(R.drawable.cook_green, null)
                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btCook.icon = resources.getDrawable(R.drawable.cook_red, null)
                }
            }else{
                btCook.isVisible = false
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Visibility follows cafe.stat rather than a private flag, so the server item is hidden
    // whenever cafe.stat is false, whatever status is passed.
    fun setColorServer(set: Boolean){
        try{
            if(cafe.stat) {
                btServer.isVisible = true
                if (set) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btServer.icon = resources.getDrawable(R.drawable.server_green, null)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        btServer.icon = resources.getDrawable(R.drawable.server_red, null)
                }
            }else{
                btServer.isVisible = false
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }

    // Like setColorKkm, this only swaps the icon and never changes the receipt item's visibility.
    fun setColorReceipt(set: Boolean){

        try {
            if (set) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    btReceipt.icon = resources.getDrawable(R.drawable.receipt_green, null)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    btReceipt.icon = resources.getDrawable(R.drawable.receipt_red, null)
            }
        }catch(e: UninitializedPropertyAccessException){e.printStackTrace()}
    }





    // Public mutable state read and written across the activity; the nullable handles stay null
    // until something assigns them.
    var alertWait: AlertDialog? = null
    var apiAuthResult: APIAuthResult? = null
    var scanPresent = false
    var weightPresent = false
    var weightFragment: WeightFragment? = null
    var mCodeScanner: CodeScanner? = null
    // Lateinit as well, so playing the beep before the player is assigned throws
    // UninitializedPropertyAccessException, and nothing here catches it.
    lateinit var mPlayBeep: MediaPlayer
    var imgSpinner: ImageView? = null
    var spinRotation: RotateAnimation? = null
    var waitTerminalAnswer = false
    var transactionItem: TransactionItem? = null
    var serialSocket: SerialSocket? = null
    var serialService: SerialService? = null
    var connectedBLE = false
    var barcodeInvaOrWriteoff = false
    var adminMode = false
    var kkmFind = false
    var kkmFree = false
    var steeker = false
    var operationSmena = false
    var removingMark = false
    var bLEWeight = false

    // The only input to setColorWeigt's visibility decision: an empty value hides the weight item.
    private var weightAddress = ""
    var notSleep = false
    var sumCloseSmena = ""
    var newBarcode = ""
    var newBarcodeProduct = ""
    var newBarcodeCatalog = 0
    var pathToApk = ""
    // These lists start empty and are filled and read through this shared activity instance.
    var fiscalKassas = ArrayList<Kassa>()
    var actions = ArrayList<Action>()
    var printReceipt = false
    // Built during instance initialization, before any lifecycle callback runs, and given the
    // activity, which implements ApiCrpt.OnVerificationResultListener.
    var apiCrpt = ApiCrpt(this)
}
