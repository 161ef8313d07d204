/*
 * Declares a reader handler whose sale, refund, void_ and settlement operations return result
 * objects directly. Connection and other events go to a ReaderListener, and settings travel as
 * ISettings.
 */
package ibox.pro.sdk.external.hardware.reader;

import java.math.BigDecimal;

public interface ITtkReaderHandler {

    /**
     * A new Result is unsuccessful with an empty error message. Setters return this so calls can
     * chain, e.g. new Result().setSuccess(true).setErrorMsg("").
     */
    class Result {
        boolean success;
        String errorMsg = "";

        public boolean isSuccess() {
            return success;
        }

        public Result setSuccess(final boolean success) {
            this.success = success;
            return this;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public Result setErrorMsg(final String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }
    }

    /**
     * setRrn returns the subtype but the inherited setters return Result, so setRrn must come
     * first in a chain. rrn is null until set.
     */
    class PaymentOperationResult extends Result {
        String rrn;

        public String getRrn() {
            return rrn;
        }

        public PaymentOperationResult setRrn(final String rrn) {
            this.rrn = rrn;
            return this;
        }
    }

    Result settlement(String operatorId);

    PaymentOperationResult void_();

    PaymentOperationResult sale();

    PaymentOperationResult refund();

    /**
     * Start reader.
     */
    void start();

    /**
     * Stop reader.
     */
    void stop();

    /**
     * Set the reader event listener.
     */
    void setListener(ReaderListener listener);

    boolean isConnected();

    ISettings getSettings();

    boolean setSettings(ISettings settings);

    void setTransactionData(String card, int transactionType, String operator, String rrn, BigDecimal amount, String currency, String userRef);

}
