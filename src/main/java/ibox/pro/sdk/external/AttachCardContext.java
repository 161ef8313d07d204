package ibox.pro.sdk.external;

import ibox.pro.sdk.external.hardware.reader.ReaderInfo;

import java.io.Serializable;

/**
 * Parameters for linking a card to the account; the public setters return this so calls can be
 * chained. AttachCardOperation copies the card read into it, so a deferred link can be submitted
 * later from this context alone.
 */
public class AttachCardContext implements Serializable {

    private PaymentController.Currency currency;
    private String acquirerCode;
    private boolean deferred;
    private PaymentController.PaymentInputType inputType;
    private PaymentController.ReaderType deferredReaderType;
    private ReaderInfo readerInfo;
    private String readerData;

    public PaymentController.Currency getCurrency() {
        return currency;
    }

    public AttachCardContext setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
        return this;
    }

    public String getAcquirerCode() {
        return acquirerCode;
    }

    public AttachCardContext setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
        return this;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public AttachCardContext setDeferred(boolean deferred) {
        this.deferred = deferred;
        return this;
    }

    PaymentController.PaymentInputType getInputType() {
        return inputType;
    }

    void setInputType(PaymentController.PaymentInputType inputType) {
        this.inputType = inputType;
    }

    void setReaderData(PaymentController.ReaderType readerType, ReaderInfo readerInfo, String readerData) {
        this.deferredReaderType = readerType;
        this.readerInfo = readerInfo;
        this.readerData = readerData;
    }

    PaymentController.ReaderType getDeferredReaderType() {
        return deferredReaderType;
    }

    String getReaderData() {
        return readerData;
    }

    ReaderInfo getReaderInfo() {
        return readerInfo;
    }
}
