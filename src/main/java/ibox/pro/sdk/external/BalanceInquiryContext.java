package ibox.pro.sdk.external;

import java.io.Serializable;

/**
 * Parameters for a card balance inquiry; setters return this so calls can be chained.
 */
public class BalanceInquiryContext implements Serializable {

    private PaymentController.Currency currency;
    private String acquirerCode;

    public PaymentController.Currency getCurrency() {
        return currency;
    }

    public BalanceInquiryContext setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
        return this;
    }

    public String getAcquirerCode() {
        return acquirerCode;
    }

    public BalanceInquiryContext setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
        return this;
    }
}
