/*
 * Hosts the main screen's fragments in two containers, R.id.frame1 and R.id.frame2, and swaps them
 * on request from the menu and from the fragments' callbacks. Nearly every open method follows one
 * path: look the fragment up by its tag in manager, create a new instance only if none is found,
 * then store a fresh transaction in the shared transaction field, replace the container's content
 * under the same tag and commit. The amount and date-time pickers are shown as dialogs instead. A
 * few fields keep the last opened instance so later calls can reach it. Flags such as smenaOpen
 * and operationSmena decide whether some steps run at all.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import ibox.pro.sdk.external.PaymentController
import ibox.pro.sdk.external.PaymentControllerException
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

// Functions that open, replace and update the fragments shown on the main screen.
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
    ServiceConnection, SerialListener, ApiCrpt.OnVerificationResultListener {

    // Read by getSumSmenaOpen: while this is true, the opening-amount dialog is not shown even if
    // the smena screen is visible.
    private var smenaOpen = false

    // Gates the payment-session setup in openFragmentPayment; when false, the payment screen opens
    // without touching PaymentController.
    private var set2can = false

    // Set to "sumopen" just before getSumSmenaOpen opens the amount dialog, so the value records
    // which flow asked for the dialog.
    private var amountFrag: String? = null
    // Holds the last AmountFragment dialog; openFragmentAmount overwrites it with a new instance
    // on every call.
    private var amountFragment: AmountFragment? = null
    private var dateTimeFragment: DateTimeFragment? = null
    private var settingsFragment : SettingsFragment? = null
    private var weightFragment : WeightFragment? = null


    // Must be true for getSumSmenaOpen to do anything; while it is false, that method returns
    // without looking up any fragment.
    private var operationSmena = false

    // Reusing the instance found by tag keeps the catalog's state when it is shown again; the cast
    // throws if a fragment of another type is registered as "katalog".
    fun openFragmentKatalog(){
        var katalogFragment = manager.findFragmentByTag("katalog") as KatalogFragment?
        if(katalogFragment == null){
            katalogFragment = KatalogFragment()
        }
        // commit only schedules the transaction, so the new fragment is not yet attached when this
        // method returns; code that runs right after cannot rely on finding it by tag.
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, katalogFragment, "katalog")
        transaction.commit()
    }


    // Same lookup-or-create path as the catalog, but without a cast, so any fragment tagged
    // "smena" is reused as it is; getSumSmenaOpen later finds this instance under the same tag.
    fun openFragmentSmena(){
        var smenaFragment = manager.findFragmentByTag("smena")
        if(smenaFragment == null){
            smenaFragment = SmenaFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, smenaFragment, "smena")
        transaction.commit()
    }

    // List screens such as this one go into frame1, while detail and document screens go into
    // frame2, so a list and its document can be shown side by side.
    fun openFragmentSmenaList(){
        var smenaListFragment = manager.findFragmentByTag("smenaList") as SmenaListFragment?
        if(smenaListFragment == null){
            smenaListFragment = SmenaListFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, smenaListFragment, "smenaList")
        transaction.commit()
    }

    fun openFragmentKassaList(){
        var kassaListFragment = manager.findFragmentByTag("kassaList")
        if(kassaListFragment == null){
            kassaListFragment = KassaListFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, kassaListFragment, "kassaList")
        transaction.commit()
    }

    fun openFragmentSellerList(){
        var sellerListFragment = manager.findFragmentByTag("sellerlist")
        if(sellerListFragment == null){
            sellerListFragment = SellerListFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, sellerListFragment, "sellerlist")
        transaction.commit()
    }

    fun openFragmentSellerDoc(){
        var sellerDocFragment = manager.findFragmentByTag("sellerdoc")
        if(sellerDocFragment == null){
            sellerDocFragment = SellerDocFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, sellerDocFragment, "sellerdoc")
        transaction.commit()
    }

    fun openFragmentMooverList(){
        var mooverListFragment = manager.findFragmentByTag("mooverlist")
        if(mooverListFragment == null){
            mooverListFragment = MooverListFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, mooverListFragment, "mooverlist")
        transaction.commit()
    }

    fun openFragmentMooverDoc(){
        var mooverDocFragment = manager.findFragmentByTag("mooverdoc")
        if(mooverDocFragment == null){
            mooverDocFragment = MooverDocFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, mooverDocFragment, "mooverdoc")
        transaction.commit()
    }

    fun openFragmentKatalogList(){
        var katalogListFragment = manager.findFragmentByTag("kataloglist")
        if(katalogListFragment == null){
            katalogListFragment = KatalogListFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, katalogListFragment, "kataloglist")
        transaction.commit()
    }

    fun openFragmentInventar(){
        var inventarFragment = manager.findFragmentByTag("inventar")
        if(inventarFragment == null){
            inventarFragment = InventarFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, inventarFragment, "inventar")
        transaction.commit()
    }

    fun openFragmentWriteoff(){
        var writeoffFragment = manager.findFragmentByTag("writeoff")
        if(writeoffFragment == null){
            writeoffFragment = WriteOffFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, writeoffFragment, "writeoff")
        transaction.commit()
    }

    fun openFragmentEndDate(){
        var endDateFragment = manager.findFragmentByTag("enddate")
        if(endDateFragment == null){
            endDateFragment = EndDateFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, endDateFragment, "enddate")
        transaction.commit()
    }

    fun openFragmentMarkCheck(){
        var markFragment = manager.findFragmentByTag("markcheck")
        if(markFragment == null){
            markFragment = MarkFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, markFragment, "markcheck")
        transaction.commit()
    }

    fun openFragmentKlient(){
        var klientFragment = manager.findFragmentByTag("klient")
        if(klientFragment == null){
            klientFragment = KlientFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, klientFragment, "klient")
        transaction.commit()
    }

    // The instance is kept in settingsFragment rather than a local, so it stays reachable from
    // other methods after the screen opens; the non-null assertion below holds because the branch
    // just assigned it.
    fun openFragmentSettings(){
        settingsFragment = manager.findFragmentByTag("settings") as SettingsFragment?
        if(settingsFragment == null){
            settingsFragment = SettingsFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, settingsFragment!!, "settings")
        transaction.commit()
    }

    // The payment session is set up before the fragment is swapped in, so the screen opens after
    // the session setup has been attempted.
    fun openFragmentPayment(){
        // The session is only started when set2can is true and the controller reports no payment
        // in progress. This keeps a second open of the payment screen from starting a session
        // during a running payment.
        if(set2can && !PaymentController.getInstance().isPaymentInProgress){
            try {
                PaymentController.getInstance().initPaymentSession()
            } catch (e: PaymentControllerException) {
                // A failed session start is only printed; the payment fragment is still opened
                // below, so the screen can appear without a session.
                e.printStackTrace()
            }
        }

        var paymentFragment = manager.findFragmentByTag("payment")
        if(paymentFragment == null){
            paymentFragment = PaymentFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, paymentFragment, "payment")
        transaction.commit()
    }

    fun openFragmentTovar(){
        var tovarFragment = manager.findFragmentByTag("tovar")
        if(tovarFragment == null){
            tovarFragment = TovarFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, tovarFragment, "tovar")
        transaction.commit()
    }

    fun openFragmentSettingsMenu(){
        var settingsMenuFragment = manager.findFragmentByTag("settingsMenu")
        if(settingsMenuFragment == null){
            settingsMenuFragment = SettingsMenuFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, settingsMenuFragment, "settingsMenu")
        transaction.commit()
    }

    fun openFragmentOtchet(){
        var otchetFragment = manager.findFragmentByTag("otchet")
        if(otchetFragment == null){
            otchetFragment = OtchetFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, otchetFragment, "otchet")
        transaction.commit()
    }

    fun openFragmentOtchetOperation(){
        var otchetOperationFragment = manager.findFragmentByTag("otchetOperation")
        if(otchetOperationFragment == null){
            otchetOperationFragment = OtchetOperationFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, otchetOperationFragment, "otchetOperation")
        transaction.commit()
    }

    fun openFragmentChut(){
        var messageFragment = manager.findFragmentByTag("chut")
        if(messageFragment == null){
            messageFragment = MessageFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, messageFragment, "chut")
        transaction.commit()
    }

    fun openFragmentSklad(){
        var skladFragment = manager.findFragmentByTag("sklad")
        if(skladFragment == null){
            skladFragment = SkladFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, skladFragment, "sklad")
        transaction.commit()
    }

    fun openFragmentTable(){
        var tableFragment = manager.findFragmentByTag("table")
        if(tableFragment == null){
            tableFragment = TableFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, tableFragment, "table")
        transaction.commit()
    }

    fun openFragmentDelivery(){
        var deliveryFragment = manager.findFragmentByTag("deliver")
        if(deliveryFragment == null){
            deliveryFragment = DeliveryFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, deliveryFragment, "deliver")
        transaction.commit()
    }

    fun openFragmentTabel(){
        var tabelFragment = manager.findFragmentByTag("tabel")
        if(tabelFragment == null){
            tabelFragment = TabelFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame2, tabelFragment, "tabel")
        transaction.commit()
    }

    // Each call builds a new dialog and shows it under the tag "amount"; nothing here checks for a
    // dialog already showing, so two quick calls show two dialogs.
    fun openFragmentAmount(){
        amountFragment = AmountFragment()
        amountFragment!!.show(supportFragmentManager, "amount")
    }

    // The keyboard replaces whatever list is in frame1, while the open document stays in frame2.
    fun openFragmentKeyboard(){
        var keyboardFragment = manager.findFragmentByTag("keyboard")
        if(keyboardFragment == null){
            keyboardFragment = KeyboardFragment()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, keyboardFragment, "keyboard")
        transaction.commit()

        // The open document fragment is found by tag and told to hide its back-to-document button
        // while the keyboard is shown. Only the first one found gets the call, in the order
        // seller, mover, inventory, write-off. For example, if both "sellerdoc" and "inventar" are
        // found, only the seller document is changed.
        val fragmentSellerDoc = manager.findFragmentByTag("sellerdoc") as SellerDocFragment?
        val fragmentMooverDoc = manager.findFragmentByTag("mooverdoc") as MooverDocFragment?
        val fragmentInventar = manager.findFragmentByTag("inventar") as InventarFragment?
        val fragmentWriteoff = manager.findFragmentByTag("writeoff") as WriteOffFragment?
        if(fragmentSellerDoc != null){
            fragmentSellerDoc.showButtonBackDok(false)
        }else if(fragmentMooverDoc != null){
            fragmentMooverDoc.showButtonBackDok(false)
        }else if(fragmentInventar != null){
            fragmentInventar.showButtonBackDok(false)
        }else if(fragmentWriteoff != null){
            fragmentWriteoff.showButtonBackDok(false)
        }
    }

    // Unlike the other screens, an instance found by tag is reused only while it is visible, and
    // then reloadView refreshes it in place. A stored but hidden instance is dropped for a fresh
    // OptionFragment, so its old state is not carried over.
    fun openFragmentBarcodes(){
        val optionFragment = manager.findFragmentByTag("barcodes") as OptionFragment?
        val fragment: Fragment = if(optionFragment == null || !optionFragment.isVisible){ //fragment is hidden
            OptionFragment()
        }else{
            optionFragment.reloadView()
            optionFragment
        }
        transaction = manager.beginTransaction()
        // When the visible instance is reused, replace is given the fragment that already fills
        // frame1 under "barcodes", so only the reloadView call changes what is shown.
        transaction.replace(R.id.frame1, fragment, "barcodes")
        transaction.commit()
    }

    // Follows the same visible-or-new rule as openFragmentBarcodes, but keeps the result in
    // weightFragment so the instance stays reachable after this method returns.
    fun openFragmentWeight(){
        weightFragment = manager.findFragmentByTag("weight") as WeightFragment?
        if(weightFragment == null || !weightFragment!!.isVisible){ //fragment is hidden
            weightFragment = WeightFragment()
        }else{
            // The visible weight screen is refreshed rather than rebuilt, so the object other code
            // holds stays the one on screen.
            weightFragment!!.reloadView()
        }
        transaction = manager.beginTransaction()
        transaction.replace(R.id.frame1, weightFragment!!, "weight")
        transaction.commit()
    }

    // Like the amount dialog, a new DateTimeFragment is created and shown on every call, and
    // dateTimeFragment keeps only the latest one.
    fun openFragmentDateTime(){
        dateTimeFragment = DateTimeFragment()
        dateTimeFragment!!.show(supportFragmentManager, "datetime")
    }

    // Has an effect only when a catalog fragment is found under "katalog"; otherwise the call does
    // nothing.
    fun setButtonNumPrint(){
        val katalogFragment = manager.findFragmentByTag("katalog") as KatalogFragment?
        if(katalogFragment != null){
            katalogFragment.setButtonMail()
        }
    }

    // The result is not returned: the method may open the opening-amount dialog instead. Three
    // conditions must all hold: operationSmena is true, the "smena" fragment is visible, and
    // smenaOpen is false. For example, operationSmena true, smena visible and smenaOpen false
    // opens the dialog, while smenaOpen true does nothing.
    fun getSumSmenaOpen() {
        if (operationSmena){
            val smenaFragment = manager.findFragmentByTag("smena") as SmenaFragment?
            if(smenaFragment != null){
                if(smenaFragment.isVisible && !smenaOpen){
                    // The marker is stored before the dialog opens, so it is already set when
                    // AmountFragment is created in openFragmentAmount.
                    amountFrag = "sumopen"
                    openFragmentAmount()
                }
            }
        }
    }


}
