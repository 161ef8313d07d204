/*
 * Runs one card operation on the terminal through the PaymentController singleton in a modal
 * dialog and shows its progress in tvStatus. onCreate registers the dialog as the controller's
 * listener and enables the reader. If the reader was already connected, onCreate calls begin at
 * once; otherwise the INIT_SUCCESSFULLY reader event calls it. begin uses the started flag, so
 * start runs at most once per dialog. Subclasses swap title, start and result to run another
 * operation, and onFinished dismisses the dialog before handing over the result. Most other
 * callbacks do nothing or return a fixed answer.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import ibox.pro.sdk.external.PaymentContext
import ibox.pro.sdk.external.PaymentController
import ibox.pro.sdk.external.PaymentControllerListener
import ibox.pro.sdk.external.PaymentException
import ibox.pro.sdk.external.PaymentResultContext

import java.util.Date
import java.util.Hashtable

import ru.norvilio.norvilio.kassakafe.R

/**
 * Runs a card payment on the terminal and shows the reader's events and errors. The result goes to
 * the payment screen through twoCanPay; closing the dialog before it leaves the order unpaid.
 */
open class PaymentDialog(
    val activity: MainActivity,
    private val paymentContext: PaymentContext?,
    private val fragment: PaymentFragment?
) : Dialog(activity), PaymentControllerListener {

    /**
     * Assigned in onCreate before the listener is registered, so status callbacks never reach an
     * unassigned lateinit.
     */
    lateinit var tvStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_payment)
        // Back and outside taps do not close the dialog; only btPaymentClose or onFinished does.
        setCancelable(false)
        findViewById<TextView>(R.id.tvPaymentTitle).text = title()
        tvStatus = findViewById(R.id.tvPaymentStatus)
        findViewById<Button>(R.id.btPaymentClose).setOnClickListener { dismiss() }
        // Registered before enable, so reader events raised by enabling reach this dialog.
        PaymentController.getInstance().setPaymentControllerListener(this)
        // The reader is paused after each payment; a request sent before it is ready is dropped.
        val connected = PaymentController.getInstance().isConnected
        // isConnected is read before enable, so the state before enabling decides whether to start
        // now or wait for the ready event.
        PaymentController.getInstance().enable()
        if (connected) begin()
    }

    private var started = false

    private fun begin() {
        // Whichever of onCreate or the ready event comes first starts the operation; the other
        // finds started true and returns.
        if (started) return
        started = true
        try {
            start()
        } catch (e: PaymentException) {
            showStatus("Ошибка: ${e.message}")
        }
    }

    /**
     * The base class needs a non-null paymentContext; a subclass built with null must override
     * this. An amount of 150.5 is shown with two decimals, and the separator follows the default
     * locale.
     */
    open fun title() = String.format("Оплата картой %.2f", paymentContext!!.amount)

    open fun start() = PaymentController.getInstance().startPayment(activity, paymentContext)

    /**
     * The base class needs a non-null fragment; ReversePaymentDialog overrides this.
     */
    open fun result(res: PaymentResultContext) = fragment!!.twoCanPay(res.transactionItem)

    fun showStatus(text: String) {
        tvStatus.text = text
    }

    override fun onFinished(res: PaymentResultContext) {
        // The dialog is dismissed first, then the result goes to the screen.
        dismiss()
        result(res)
    }

    /**
     * A null msg adds nothing after the error name.
     */
    override fun onError(error: PaymentController.PaymentError, msg: String?) = showStatus("Ошибка: $error ${msg ?: ""}")

    override fun onReaderEvent(event: PaymentController.ReaderEvent, params: Map<String, String>?) {
        // The ready event starts the operation if it has not started, then the status is set from
        // the event below.
        if (event == PaymentController.ReaderEvent.INIT_SUCCESSFULLY) begin()
        // Events without their own text are shown by their enum name.
        showStatus(
        when (event) {
            PaymentController.ReaderEvent.CONNECTED -> "Терминал подключен"
            PaymentController.ReaderEvent.DISCONNECTED -> "Терминал отключен"
            PaymentController.ReaderEvent.INIT_SUCCESSFULLY -> "Терминал готов"
            PaymentController.ReaderEvent.WAITING_FOR_CARD -> "Приложите, вставьте или проведите карту"
            PaymentController.ReaderEvent.EMV_TRANSACTION_STARTED, PaymentController.ReaderEvent.NFC_TRANSACTION_STARTED -> "Чтение карты"
            PaymentController.ReaderEvent.PAYMENT_CANCELED -> "Операция отменена"
            else -> event.name
        })
    }

    override fun onTransactionStarted(ID: String?) = showStatus("Транзакция $ID")
    override fun onPinRequest() = showStatus("Введите PIN")
    override fun onPinEntered() = showStatus("PIN введен")
    override fun onSwitchedToCNP() {}
    override fun onBatteryState(percentage: Double) {}
    /**
     * The first offered input type is always taken, and an empty list throws
     * IndexOutOfBoundsException.
     */
    override fun onSelectInputType(result: List<PaymentController.PaymentInputType>) = result[0]
    /**
     * The application at index 0 is always chosen.
     */
    override fun onSelectApplication(result: List<String>) = 0
    /**
     * Each of these schedule callbacks returns false.
     */
    override fun onScheduleCreationFailed(error: PaymentController.PaymentError, message: String?) = false
    override fun onConfirmSchedule(schedulePreview: List<Map.Entry<Date, Double>>, totalAmount: Double) = false
    override fun onAutoConfigFinished(succeeded: Boolean, resolution: String?, resolvedByDevice: Boolean) {}
    override fun onAutoConfigUpdate(progress: Double) {}
    /**
     * Returns false without asking the user.
     */
    override fun onCancellationTimeout() = false
    override fun onSearchMifareCard(cards: Hashtable<String, String>?) {}
    override fun onReadMifareCard(type: Hashtable<String, String>?) {}
    override fun onReturnNFCApduResult(success: Boolean, response: String?, apduResponseSize: Int) {}
    override fun onReturnPowerOffNFCResult(success: Boolean) {}
    override fun onReturnPowerOnNFCResult(success: Boolean) {}
    override fun onOperateMifareCard(cards: Hashtable<String, String>?) {}
    override fun onWriteMifareCard(Result: Boolean) {}
    override fun onVerifyMifareCard(Result: Boolean) {}
    override fun onFinishMifareCard(Result: Boolean) {}
    override fun onTransferMifareData(data: String?) {}
}
