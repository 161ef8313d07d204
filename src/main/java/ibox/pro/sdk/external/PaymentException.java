/*
 * Subclass of PaymentControllerException whose constructors forward message and cause unchanged,
 * so callers can catch it alone or through its parent.
 */
package ibox.pro.sdk.external;

/**
 * some payment registration error occurred.
 */
public class PaymentException extends PaymentControllerException {
    public PaymentException() {
    }

    public PaymentException(String detailMessage) {
        super(detailMessage);
    }

    public PaymentException(Throwable throwable) {
        super(throwable);
    }

    public PaymentException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
