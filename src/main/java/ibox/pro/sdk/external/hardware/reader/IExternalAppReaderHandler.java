package ibox.pro.sdk.external.hardware.reader;

import ibox.pro.sdk.external.AttachCardContext;
import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.ReversePaymentContext;

/**
 * Handler contract for a reader that is another app on the device. Like the TTK handler, the
 * operations block and return their result instead of calling back.
 */
public interface IExternalAppReaderHandler {

    /**
     * The external app's transaction ID goes in resultTranID; it stays null unless set.
     */
    class PaymentOperationResult extends ITtkReaderHandler.Result {
        String resultTranID;

        public String getResultTranID() {
            return resultTranID;
        }

        public PaymentOperationResult setResultTranID(final String resultTranID) {
            this.resultTranID = resultTranID;
            return this;
        }
    }

    void start();

    void stop();

    boolean isConnected();

    void setListener(ReaderListener listener);

    boolean setSettings(ISettings settings);

    ISettings getSettings();

    PaymentOperationResult sale(PaymentContext paymentContext);

    /**
     * The trailing underscore is needed because void is a reserved word in Java.
     */
    PaymentOperationResult void_(ReversePaymentContext reversePaymentContext);

    PaymentOperationResult refund(ReversePaymentContext reversePaymentContext);

    PaymentOperationResult createLinkedCard(AttachCardContext attachCardContext);
}
