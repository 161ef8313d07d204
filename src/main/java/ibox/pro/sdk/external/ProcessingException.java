/*
 * Payment controller exception with a numeric processing error code, or -1 when built from a
 * message alone.
 */
package ibox.pro.sdk.external;

import java.util.Locale;

public class ProcessingException extends PaymentControllerException {

    private int errorCode;

    public ProcessingException(String message) {
        super(message);
        errorCode=-1;
    }
    public ProcessingException(int errorCode, String message) {
        // The code is appended to the message, e.g. "Declined" with 51 becomes "Declined(51)".
        super(String.format(Locale.ENGLISH, "%s(%d)", message, errorCode));
        this.errorCode=errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
