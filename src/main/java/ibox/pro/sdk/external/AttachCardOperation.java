/*
 * Links a card to the account. The input type and reader data are copied into the
 * AttachCardContext, the amount is fixed at 1, and submit creates the linked card through the API
 * client unless the operation is deferred.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;

import java.io.Serializable;

class AttachCardOperation extends AbstractOperation {

    private AttachCardContext attachCardContext;

    AttachCardOperation(SessionData sessionData, AttachCardContext attachCardContext){
        super(sessionData);
        this.attachCardContext = attachCardContext;
    }

    /**
     * Both overrides write to this operation and to the context, so the serializable context
     * returned by getOperationContext carries the same input type and reader data; prepareRetry
     * clears both through these overrides.
     */
    @Override
    void setInputType(PaymentController.PaymentInputType inputType) {
        super.setInputType(inputType);
        attachCardContext.setInputType(inputType);
    }

    @Override
    void setReaderData(PaymentController.ReaderType ReaderType, ReaderInfo readerInfo, String readerTransactionData) {
        super.setReaderData(ReaderType, readerInfo, readerTransactionData);
        attachCardContext.setReaderData(ReaderType, readerInfo, readerTransactionData);
    }

    @Override
    boolean requireReader() {
        return true;
    }

    /**
     * Deferred only when the context asks for it and the current reader type exists and supports
     * offline work; for example, a deferred context with a null reader type is not deferred.
     */
    @Override
    boolean isDeferred() {
        return attachCardContext.isDeferred() && getReaderType() != null && getReaderType().offlineSupported();
    }

    @Override
    PaymentController.Currency getCurrency() {
        return attachCardContext.getCurrency();
    }

    @Override
    double getAmount() {
        return 1;
    }

    @Override
    String getAcquirerCode() {
        return attachCardContext.getAcquirerCode();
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
        // A deferred attach sends no request and returns null.
        if(isDeferred()){
            return null;
        }
        return APIClient.LinkedCard.Create(context, getSessionData(),
                getAccountID(),
                getReaderTypeString(),
                getReaderData(), getReaderInfo(),
                getInputType(), attachCardContext.getAcquirerCode());
    }

    @Override
    Serializable getOperationContext() {
        return attachCardContext;
    }
}
