/*
 * Runs the cashier app's main screen, which every fragment, the serial link, the service binding
 * and the mark verification call back into. The shown part covers four jobs: staff shift records,
 * decoding base-80 codes, a queue of print jobs, and modal dialogs. A shift record is opened with
 * cdate "0" and closed by stamping cdate with the current time, and waiter list rebuilding follows
 * either change. Print jobs go into a shared list under a lock, and the isPrinting flag lets only
 * one print loop start. Dialogs that may be triggered from worker threads are posted to the UI
 * thread first.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Barcode
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Numerator
import ru.norvilio.norvilio.kassakafe.models.Option
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Tabel
import ru.norvilio.norvilio.kassakafe.utils.DateUtils
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

/**
 * Implements every fragment's interaction interface, so each fragment talks to the others only
 * through this activity's public methods.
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

    // The wait dialog, its spinner image and that image's rotation; showAlertWait sets them and
    // closeAlertWait clears them, both on the UI thread.
    private var spinRotation: RotateAnimation? = null
    private var imgSpinner: ImageView? = null
    private var alertWait: AlertDialog? = null

    // Pending print jobs; addPrinter appends to this list from worker threads while holding
    // rlockPrinter.
    private var printers = arrayListOf<Printer>()
    // Must be assigned before addPrinter runs, or lock() throws
    // UninitializedPropertyAccessException.
    private lateinit var rlockPrinter: ReentrantLock
    // Set by makePrint so that a second call does not start a second print loop while one is
    // running.
    private var isPrinting = false

    // Runs productSelectTask on the IO dispatcher, so the caller, often a scan or UI callback,
    // returns at once and the activity is passed in for later UI work.
    fun productSelect(barcode: String, price: Int, gtin: String, serial: String, isItem: Boolean, mark: String){
        GlobalScope.launch(Dispatchers.IO){
            productSelectTask(barcode, this@MainActivity, price, gtin, serial, isItem, mark)
        }
    }

    // Decodes a base-80 string, most significant digit first
    fun base80toInt(code: String) : Int{
        // Accumulator; an empty code skips the loop and returns 0.
        var itog = 0;
        for (i in 0 until code.length){
            val v = code.substring(i, i + 1);
            // The digit value of each character is its index in this alphabet, and a character not
            // in it gives -1.
            val n = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"%&'*+-./_,:;=<>?".indexOf(v);
            // Every digit except the last is multiplied by 80 after being added. For "BA" this
            // gives (0+1)*80 = 80, then 80+0 = 80. Codes of five or more characters can pass Int's
            // range and wrap.
            if (i + 1 == code.length){
                itog = itog + n
            } else {
                itog = (itog + n)*80
            }
        }
        return itog
    }

    // Product and option that showAlertBarcode names in its message and links the new barcode to.
    private var product: Item? = null
    private var option: Option? = null
    // Asks for confirmation, then opens a shift record for the person in the current shift number.
    private fun openNewTabel(idPers: Int){
        val p = Personal()
        val pers = p.getFromBase(idPers, this)
        val name = pers.lastName + " " + pers.firstName
        AlertDialog.Builder(this@MainActivity)
            .setTitle("Начало работы")
            .setMessage("Начать смену сотрудника $name?")
            .setPositiveButton("Да"){ _, _ ->
                val tabel = Tabel()
                tabel.idpers = idPers
                tabel.smena = numerator.smena
                tabel.odate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                // A cdate of "0" marks the record as still open; closeTabel later replaces it with
                // a timestamp.
                tabel.cdate = "0"
                tabel.saveToBase(ctx)
                // The waiter list is rebuilt only when the person is a waiter, since only then can
                // the set of working waiters change.
                if (pers.isWaiter) makeWaiterList()
            }
            .setNegativeButton("Нет") { _, _ -> }
            .create()
            .show()
    }

    // Loads the person's record for the current shift before showing the dialog; confirming stamps
    // its close time and saves it.
    fun closeTabel(idPers: Int){
        val p = Personal()
        val pers = p.getFromBase(idPers, this@MainActivity)
        val name = pers.lastName + " " + pers.firstName

        // The shift number is read from the stored Numerator at call time, so the record found is
        // the one for the shift open now.
        val smena = Numerator().getFromBase(ctx).smena
        val tabel = Tabel().getFromBase(idPers, smena, ctx)
        AlertDialog.Builder(this)
            .setTitle("Завершение работы")
            .setMessage("Завершить смену сотрудника $name?")
            .setPositiveButton("Да"){ _, _ ->
                tabel.cdate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                tabel.saveToBase(ctx)
                if (pers.isWaiter) makeWaiterList()
            }
            .setNegativeButton("Нет") { _, _ -> }
            .create()
            .show()
    }

    // Handles a person whose shift record is already closed: confirming opens a new record rather
    // than reopening the old one.
    fun closedTabel(idPers: Int){
        val p = Personal()
        val pers = p.getFromBase(idPers, this@MainActivity)
        val name = pers.lastName + " " + pers.firstName

        Numerator().getFromBase(ctx).smena
        AlertDialog.Builder(this@MainActivity)
            .setTitle("Смена сотрудника завершена")
            .setMessage("Смена сотрудника $name уже завершена. Открыть заново?")
            .setPositiveButton("Да"){ _, _ ->
                val tabel = Tabel()
                // Filled in the same way as openNewTabel, so both paths give the same kind of open
                // record.
                tabel.idpers = idPers
                tabel.smena = numerator.smena
                tabel.odate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                tabel.cdate = "0"
                tabel.saveToBase(ctx)
                if (pers.isWaiter) makeWaiterList()
            }
            .setNegativeButton("Нет") { _, _ -> }
            .create()
            .show()
    }

    // Cannot be dismissed by tapping outside, so the operator must choose Yes or No for the
    // scanned code.
    fun showAlertBarcode(code: String){
        val builder = AlertDialog.Builder(this@MainActivity)
        builder.setTitle("Новый штрихкод")
            .setMessage("Товар ${product?.name}. Опция: ${option?.opt}. Отправить штрихкод на сервер.")
            .setCancelable(false)
            .setPositiveButton("Да") { _, _ ->
                val barcode = Barcode()
                // The barcode is tied to the option's optid, is saved locally first, and is then
                // passed to sendToServerBarcode.
                barcode.opt = option?.optid!!
                barcode.code = code
                barcode.saveToBase(ctx)
                sendToServerBarcode(barcode)
            }
            .setNegativeButton("Нет") { _, _ -> }
        builder.create()
            .show()
    }

    // Adds the job on a new thread so the caller never waits on the lock, then updates the pending
    // count on the UI thread and tries to start printing.
    fun addPrinter(printer: Printer){
        val act = this
        Thread {
            act.rlockPrinter.lock()
            act.printers.add(printer)
            act.rlockPrinter.unlock()
            act.runOnUiThread {
                act.setButtonNumPrint()
            }
            // Called from the worker thread after the job is queued, so a print loop that starts
            // here sees the new job.
            act.makePrint()
        }.start()
    }

    // Starts printJob with an argument of 0 only when no print loop is running.
    fun makePrint(){
        if (!isPrinting){
            isPrinting = true
            printJob(0)
        }
    }

    // Every call makes a new CoroutineScope on the IO dispatcher, so printJobTask never blocks the
    // UI thread.
    fun printJob(times: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            printJobTask(times, this@MainActivity)
        }
    }

    fun showAlertWait(message: String){
        // Both runnables go to the UI thread in order, so the earlier dialog is dismissed before
        // the new one is built.
        closeAlertWait()
        val act = this
        runOnUiThread {
            val builder = AlertDialog.Builder(act)
            builder.setCancelable(false)

            val inflater = layoutInflater
            val dialogLayout = inflater.inflate(R.layout.loading, null) as LinearLayout
            builder.setView(dialogLayout)

            val tv = dialogLayout.findViewById<TextView>(R.id.tvMessage)
            tv.setText(message);

            imgSpinner = dialogLayout.findViewById<ImageView>(R.id.dlg_spinner)

            // Turns the spinner a full circle about its centre every 1200 ms at a constant speed,
            // repeating without end.
            spinRotation = RotateAnimation(0.0f,360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            spinRotation?.duration = 1200;
            spinRotation?.interpolator = LinearInterpolator()
            spinRotation?.repeatMode = Animation.RESTART;
            spinRotation?.repeatCount = Animation.INFINITE;

            // Creates and shows a dialog only when none is open, so at most one wait dialog exists
            // at a time.
            if (alertWait == null){
                alertWait = builder.create()
                alertWait!!.show()
                imgSpinner!!.startAnimation(spinRotation)
            }
        }
    }

    // Safe to call when no dialog is open, because the null check makes it a no-op, and
    // showAlertWait relies on that.
    fun closeAlertWait(){
        runOnUiThread {
            if (alertWait != null) {
                imgSpinner!!.clearAnimation()
                alertWait!!.dismiss()
                alertWait = null
            }
        }
    }

    // A fixed message with a single Yes button that only closes the dialog.
    fun showAlertErrorKKM(){
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Ошибка ККМ")
                .setMessage("Невозможно завершить операцию.\n Устраните неисправность ККМ.")
                .setPositiveButton("Да") { _, _ -> }
            builder.create()
                .show()
        }
    }

    fun showAlertErrorKKMText(text: String){
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Ошибка ККМ")
                .setMessage(text)
                .setPositiveButton("Да") { _, _ -> }
            builder.create()
                .show()
        }
    }

    // Confirming keeps the receipt but sets fd to "0" and saves it, which marks the sale as closed
    // without fiscal registration; the null-safe calls do nothing when kassa is null.
    fun showAlertCanselKKM(kassa: Kassa?){
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Ошибка ККМ")
                .setMessage("Закрыть чек без фискализации?")
                .setNegativeButton("Нет") { _, _ -> }
                .setPositiveButton("Да") { _, _ ->
                    kassa?.fd = "0"
                    kassa?.saveToBase(ctx)
                }
            builder.create()
                .show()
        }
    }

    }
