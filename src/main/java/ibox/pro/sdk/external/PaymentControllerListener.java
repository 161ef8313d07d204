package ibox.pro.sdk.external;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Listener on {@link PaymentController} state changes
 */
public interface PaymentControllerListener {

    /**
     * payment input types presented by reader
     * @param result payment input types
     * @return input type to process with
     */
    public PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> result);

    /**
     * Application selection list returned by reader
     *
     * @param result application names list
     * @return selected application index
     */
    public int onSelectApplication(List<String> result);

    /**
     * transaction process is started on server.
     * @param ID transaction ID currently processed on server
     */
    public void onTransactionStarted(String ID);

    /**
     * battery level of reader has changed
     * @param percentage battery level percentage
     */
    public void onBatteryState(double percentage);

    /**
     * payment has been finished
     * @param res payment result
     */
    public void onFinished(PaymentResultContext res);

    /**
     * reader event has occurred
     * @param event reader event
     * @param params event parameters
     */
    public void onReaderEvent(PaymentController.ReaderEvent event, Map<String, String> params);

    /**
     * online PIN has been entered
     */
    public void onPinEntered();

    /**
     * online PIN is requested from user
     */
    public void onPinRequest();

    /**
     * payment process has switched to card-not-present mode.
     */
    public void onSwitchedToCNP();

    /**
     * schedule creation failed.
     * @param error failure error code
     * @param message error message
     * @return client's decision on how to proceed
     */
    public boolean onScheduleCreationFailed(PaymentController.PaymentError error, String message);


    /**
     * user should confirm schedule creation
     * @param schedulePreview payment dates list
     * @param totalAmount total schedule amount
     * @return true if confirmed, otherwise false
     */
    public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> schedulePreview, double totalAmount);


    /**
     * payment processor finished some automatic task
     * @param succeeded success state
     * @param resolution "resolution" text to be shown to user
     * @param resolvedByDevice whether the task was resolved by device
     */
    public void onAutoConfigFinished(boolean succeeded, String resolution, boolean resolvedByDevice);

    /**
     * automatic task update
     * @param progress progress number in *percents*
     */
    public void onAutoConfigUpdate(double progress);


	/**
	 * cancellation timeout has occurred
	 * @return client's decision on how to proceed
	 */
    public boolean onCancellationTimeout();


    /**
     * error has occurred
     * @param error error code
     * @param msg message
     */
    public void onError(PaymentController.PaymentError error, String msg);


	/**
	 * MiFare card search result
	 * @param cards cards found in the field
	 */
	public void onSearchMifareCard(Hashtable<String,String> cards);
	/**
	 * MiFare card read result
	 * @param type card data
	 */
	public void onReadMifareCard(Hashtable<String,String> type) ;
	/**
	 * NFC APDU result
	 * @param success success state
	 * @param response APDU response
	 * @param apduResponseSize APDU response size
	 */
	public void onReturnNFCApduResult(boolean success, String response, int apduResponseSize) ;
	/**
	 * NFC power off result
	 * @param success success state
	 */
	public void onReturnPowerOffNFCResult(boolean success) ;
	/**
	 * NFC power on result
	 * @param success success state
	 */
	public void onReturnPowerOnNFCResult(boolean success) ;

	/**
	 * Every callback is abstract, so each implementer must define these MiFare and NFC methods as
	 * well. Results arrive in a Hashtable, which holds no null keys or values.
	 */
	public void onOperateMifareCard(Hashtable<String,String> cards);

	/**
	 * Only a success flag is delivered for the write, with no further detail.
	 */
	public void onWriteMifareCard(boolean Result);

	/**
	 * Only a success flag is delivered for the verify step.
	 */
	public void onVerifyMifareCard(boolean Result);

	/**
	 * Only a success flag is delivered when the card operation finishes.
	 */
	public void onFinishMifareCard(boolean Result);

	/**
	 * The transferred data arrives as a single String. This interface does not fix its format.
	 */
	public void onTransferMifareData(String data) ;

}
