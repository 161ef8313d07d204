/*
 * A serializable builder for a gift card activation request. The active flag is fixed at
 * construction, while amount, currency and acquirer code are set through chained setters that each
 * return this.
 */
package ibox.pro.sdk.external;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

@SuppressWarnings("unused")
public class GiftCardActivationContext implements Serializable {

    private final boolean active;
    private BigDecimal amount;
    private PaymentController.Currency currency;
    private String acquirerCode;

    public GiftCardActivationContext(boolean active){
        this.active = active;
    }

    public boolean active() {
        return active;
    }

    public GiftCardActivationContext setAmount(BigDecimal amount){
        this.amount = amount;
        return this;
    }

    /**
     * Returns zero when no amount is set. With a currency, the amount is truncated to getE()
     * decimal places; for example, 10.129 with getE() of 2 gives 10.12. Without a currency, the
     * amount is returned unscaled.
     */
    public BigDecimal getAmount() {
        if(amount == null){
            return BigDecimal.ZERO;
        }
        if(currency != null){
            return amount.setScale(currency.getE(), RoundingMode.DOWN);
        }
        return amount;
    }

    public PaymentController.Currency getCurrency() {
        return currency;
    }

    public GiftCardActivationContext setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
        return this;
    }

    public String getAcquirerCode() {
        return acquirerCode;
    }

    public GiftCardActivationContext setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
        return this;
    }
}
