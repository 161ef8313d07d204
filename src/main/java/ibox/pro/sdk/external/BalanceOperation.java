/*
 * Runs a balance inquiry using the currency and acquirer code from its BalanceInquiryContext and a
 * fixed amount of 1. Because it refuses NFC and EMV, only swiped cards are accepted.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;

import java.io.Serializable;

class BalanceOperation extends AbstractOperation {

    private BalanceInquiryContext balanceInquiryContext;

    BalanceOperation(SessionData sessionData, BalanceInquiryContext balanceInquiryContext){
        super(sessionData);
        this.balanceInquiryContext = balanceInquiryContext;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return balanceInquiryContext.getCurrency();
    }

    @Override
    double getAmount() {
        return 1;
    }

    @Override
    String getAcquirerCode() {
        return balanceInquiryContext.getAcquirerCode();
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
        // The third argument is null here, where AttachCardOperation passes the account ID; the
        // reader data and input type come from the base-class state set during the card read.
        return APIClient.Balance.inquiry(context, getSessionData(), null,
                getReaderTypeString(),
                getReaderData(),
                getReaderInfo(),
                getInputType(),
                getAcquirerCode());
    }

    @Override
    Serializable getOperationContext() {
        return balanceInquiryContext;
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
