/*
 * Activates a gift card using the data in its GiftCardActivationContext. Like the balance inquiry,
 * it refuses NFC and EMV, so only swiped cards are accepted.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;

import java.io.Serializable;

public class GiftCardActivationOperation extends AbstractOperation {

    private GiftCardActivationContext activationContext;

    GiftCardActivationOperation(SessionData sessionData, GiftCardActivationContext context){
        super(sessionData);
        this.activationContext = context;
    }

    /**
     * An active context sends its scaled amount as a double (zero when unset); an inactive one
     * uses a fixed 1.
     */
    @Override
    double getAmount() {
        return activationContext.active() ? activationContext.getAmount().doubleValue() : 1;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return activationContext.getCurrency();
    }

    @Override
    String getAcquirerCode() {
        return activationContext.getAcquirerCode();
    }

    @Override
    String getDescription() {
        return null;
    }

    @Override
    int getERN() {
        return 0;
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        // getAmount() here is this operation's value, so an inactive context submits 1 whatever
        // amount the context holds.
        return APIClient.GiftCard.activate(context, getSessionData(), null,
                activationContext.active(),
                getAmount(), getReaderTypeString(), getReaderData(), getReaderInfo(), getInputType(), getAcquirerCode());
    }

    @Override
    Serializable getOperationContext() {
        return activationContext;
    }

    @Override
    boolean acceptNFC() {
        return false;
    }

    @Override
    boolean acceptEMV() {
        return false;
    }
}
