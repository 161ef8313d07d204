/*
 * Shows the dialogs for scanned barcodes and runs cash-register operations (X and Z reports, OFD
 * checks, device info) on background threads through one of two fiscal drivers. kkmPresent gates
 * all register work. A non-null fptr selects the Atol path through atolPrinter, otherwise shtrih
 * is used through shtrihPrinter. The barcode dialogs share newBarcode and newBarcodeProduct,
 * clearing or handing over the scanned code depending on the button pressed.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import com.shtrih.fiscalprinter.ShtrihFiscalPrinter
import ru.obvonex.drivers10.fptr.IFptr
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Atol
import ru.norvilio.norvilio.kassakafe.models.CashCheck
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Seller
import ru.norvilio.norvilio.kassakafe.models.Shtrih
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

/**
 * Implements every fragment's interaction listener, plus ServiceConnection, SerialListener and
 * ApiCrpt's verification-result listener, so all of them call back into this one activity.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    KatalogFragment.OnFragmentInteractionListener, BasketFragment.OnFragmentInteractionListener,
    AuthorisationFragment.OnFragmentInteractionListener,
    SettingsFragment.OnFragmentInteractionListener, SmenaFragment.OnFragmentInteractionListener,
    KlientFragment.OnFragmentInteractionListener, MessageFragment.OnFragmentInteractionListener,
    PaymentFragment.OnFragmentInteractionListener,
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
    MarkFragment.OnFragmentInteractionListener, WeightFragment.OnFragmentInteractionListener, ServiceConnection, SerialListener,
ApiCrpt.OnVerificationResultListener {

    // A non-null value picks the Atol branch in makeX, makeZ and checkOFD, and it is the only
    // device testOFD and infoKKT talk to.
    private var fptr: IFptr? = null

    // Used only when fptr is null; before each operation the code connects shtrih through this
    // wrapper if shtrih.deviceEnabled is false.
    private var shtrihPrinter: Shtrih? = null
    private var shtrih: ShtrihFiscalPrinter? = null
    // Dereferenced with !! whenever fptr is non-null, so it must be set whenever fptr is.
    private var atolPrinter: Atol? = null

    // Read inside makeX and makeZ, so it must be assigned before either runs or the lateinit
    // access throws UninitializedPropertyAccessException.
    private lateinit var personal: Personal
    // When false, every register method below returns without starting a thread.
    private var kkmPresent: Boolean = false

    // Set to "" when a barcode dialog is cancelled; the admin dialog hands its value to
    // newBarcodeProduct before clearing it.
    private var newBarcode: String? = null
    private var newBarcodeProduct: String? = null

    // A null sellerId gives the plain new-barcode title; any id switches the title to binding the
    // code to a supplier.
    fun showAlertNewBarcode(sellerId: Int?) {
        var alertText = "Новый штрихкод"
        if (sellerId != null) alertText = "Привязать к поставщику"
        // Builds the dialog on the UI thread, so callers on scanner or worker threads can use
        // this.
        runOnUiThread {
            val input = EditText(this)
            input.inputType = InputType.TYPE_CLASS_TEXT
            input.maxLines = 2
            val builder = AlertDialog.Builder(ctx)
            builder.setView(input)
                .setTitle(alertText)
                .setMessage("Введите комментарий и отправьте штрихкод.")
                .setNegativeButton(
                    "Отмена"
                ) { _, _ -> newBarcode = "" }
                .setPositiveButton(
                    "Отправить"
                ) { _, _ ->
                    var comment = input.text.toString()
                    // With a seller, the comment is prefixed by that seller's name and a space,
                    // e.g. name "A" and input "b" send "A b".
                    if (sellerId != null) {
                        comment = Seller().getFromBase(sellerId, ctx).name + " " + comment
                    }
                    sendToServerBarcodeFind(comment, sellerId)
                }
            val alert = builder.create()
            alert.show()
        }
    }

    fun showAlertNewBarcodeAdmin() {
        runOnUiThread {
            val builder = AlertDialog.Builder(ctx)
            builder.setTitle("Новый штрихкод")
                .setMessage("Для добавления нового штрихкода\n выберите товар в каталоге.")
                .setNegativeButton(
                    "Отмена"
                ) { _, _ -> newBarcode = "" }
                .setNeutralButton(
                    "Новый товар"
                ) { _, _ ->
                    stopScanning()
                    // The copy must come before the clear, or newBarcodeProduct would receive "".
                    newBarcodeProduct = newBarcode
                    newBarcode = ""
                    sendToServerQueryProduct()
                }
                .setPositiveButton(
                    "Да"
                ) { _, _ ->
                    stopScanning()
                    openFragmentKatalog()
                }
            val alert = builder.create()
            alert.show()
        }
    }

    // Plain notice whose only button just dismisses it.
    fun showAlertMessage(message: String) {
        runOnUiThread {
            val builder = AlertDialog.Builder(ctx)
            builder.setTitle("Внимание")
                .setMessage(message)
                .setPositiveButton(
                    "Да"
                ) { _, _ -> }
            val alert = builder.create()
            alert.show()
        }
    }

    // Builds a CashCheck with the cashier's name and INN, then prints an X report on a new thread
    // through whichever driver is active.
    fun makeX() {
        if (kkmPresent) {
            Thread {
                val check = CashCheck()
                check.cashierName = numerator.kassirLastName
                // The cashier's own INN is used unless it is empty or the literal "None";
                // otherwise cafe.inn is used.
                if (personal.inn.isNotEmpty() && personal.inn != "None") {
                    check.cashierVATIN = personal.inn
                } else {
                    check.cashierVATIN = cafe.inn
                }
                // fptr is tested first, so the Atol path wins if both drivers are set.
                if (fptr != null) {
                    val result = atolPrinter!!.makeX(fptr!!, check)
                    // The Atol wrapper reports success as the string "OK"; any other string is
                    // shown to the user as the error text.
                    if (result != "OK") {
                        showAlertErrorKKMText(result)
                    }
                } else if (shtrih != null) {
                    // Only the Shtrih branch is wrapped in try/catch; any exception's text is
                    // shown and its stack trace printed.
                    try {
                        if (!shtrih!!.deviceEnabled) {
                            shtrihPrinter!!.connect(shtrih!!)
                        }
                        shtrihPrinter!!.makeX(shtrih!!, check)
                    } catch (e: Exception) {
                        showAlertErrorKKMText(e.toString())
                        e.printStackTrace()
                    }
                }
            }.start()
        }
    }

    // Same flow as makeX, but prints a Z report.
    fun makeZ() {
        if (kkmPresent) {
            Thread {
                val check = CashCheck()
                check.cashierName = numerator.kassirLastName
                if (personal.inn.isNotEmpty() && personal.inn != "None") {
                    check.cashierVATIN = personal.inn
                } else {
                    check.cashierVATIN = cafe.inn
                }
                if (fptr != null) {
                    val result = atolPrinter!!.makeZ(fptr!!, check)
                    if (result != "OK") {
                        showAlertErrorKKMText(result)
                    }
                    // Runs after the Z report whatever its result, including when an error was
                    // shown.
                    atolPrinter!!.setTime(fptr!!)
                } else if (shtrih != null) {
                    try {
                        if (!shtrih!!.deviceEnabled) {
                            shtrihPrinter!!.connect(shtrih!!)
                        }
                        shtrihPrinter!!.makeZ(shtrih!!, check)
                    } catch (e: Exception) {
                        showAlertErrorKKMText(e.toString())
                        e.printStackTrace()
                    }
                }
            }.start()
        }
    }

    // Works only through fptr; with only a Shtrih device connected, the started thread does
    // nothing.
    fun testOFD() {
        if (kkmPresent) {
            Thread {
                if (fptr != null) {
                    // The driver is opened before setParam and closed after report, so each call
                    // stands alone.
                    fptr!!.open()
                    // report type parameter: 6
                    fptr!!.setParam(65546, 6)
                    fptr!!.report()
                    fptr!!.close()

                }
            }.start()
        }
    }

    // Same open, setParam, report, close sequence as testOFD, differing only in the value passed.
    fun infoKKT() {
        if (kkmPresent) {
            Thread {
                if (fptr != null) {
                    fptr!!.open()
                    // report type parameter: 5
                    fptr!!.setParam(65546, 5)
                    fptr!!.report()
                    fptr!!.close()
                }
            }.start()
        }
    }

    // Uses the same dispatch as makeX, with Atol first and Shtrih connected on demand, and
    // surfaces both a non-"OK" result and an exception as an alert.
    fun checkOFD() {
        if (kkmPresent) {
            Thread {
                if (fptr != null) {
                    val result = atolPrinter!!.checkOfd(fptr!!)
                    if (result != "OK") {
                        showAlertErrorKKMText(result)
                    }
                } else if (shtrih != null) {
                    try {
                        if (!shtrih!!.deviceEnabled) {
                            shtrihPrinter!!.connect(shtrih!!)
                        }
                        shtrihPrinter!!.checkOfd(shtrih!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showAlertErrorKKMText(e.toString())
                    }
                }
            }.start()
        }
    }



}
