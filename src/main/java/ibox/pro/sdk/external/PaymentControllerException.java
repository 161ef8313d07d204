/*
 * Checked exception whose constructors pass an optional detail message and cause straight to
 * Exception; PaymentException extends it, so catching this type catches both.
 */
package ibox.pro.sdk.external;

/**
 * some malformed method call on PaymentController.
 */
public class PaymentControllerException extends Exception {
    public PaymentControllerException() {
    }

    public PaymentControllerException(String detailMessage) {
        super(detailMessage);
    }

    public PaymentControllerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PaymentControllerException(Throwable throwable) {
        super(throwable);
    }
}
