/*
 * Base for operations that a payment flow runs against a card reader. It holds the session, the
 * input type, the raw reader data with its reader info, and a hashed PAN, while subclasses supply
 * currency, amount, acquirer code, description, ERN and the server call in submit. The defaults
 * accept NFC, EMV and swipe, request a chip SALE, require a reader and are not deferred;
 * subclasses override these where they differ. prepareRetry clears the per-attempt card state
 * through the overridable setters, so subclasses that copy that state into their context objects
 * are cleared as well.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;

import java.io.Serializable;

abstract class AbstractOperation {

    private SessionData mSessionData;
    private PaymentController.PaymentInputType inputType;

    private String readerData;
    private ReaderInfo readerInfo;
    private String hashPan;

    private boolean allowSwipeOwerChip;

    AbstractOperation(SessionData sessionData){
        this.mSessionData = sessionData;
    }

    final SessionData getSessionData(){
        return mSessionData;
    }

    /**
     * Walks from the session to the auth result to the account, and returns 0 if any link is null,
     * so callers get 0 instead of a NullPointerException before authentication.
     */
    final int getAccountID(){
        if(mSessionData != null && mSessionData.getAuthResult() != null && mSessionData.getAuthResult().getAccount() != null ){
            return mSessionData.getAuthResult().getAccount().getID();
        }
        return 0;
    }

    /**
     * Reads the reader type from the PaymentController singleton rather than from this operation,
     * so every operation sees whichever reader is currently set there.
     */
    final PaymentController.ReaderType getReaderType() {
        return PaymentController.getInstance().getReaderType();
    }

    final String getReaderTypeString() {
        return (getReaderType() == null) ? null : getReaderType().getType();
    }

    final void setAllowSwipeOwerChip(boolean allowSwipeOwerChip) {
        this.allowSwipeOwerChip = allowSwipeOwerChip;
    }

    final boolean isAllowSwipeOwerChip() {
        return allowSwipeOwerChip;
    }

    void setInputType(PaymentController.PaymentInputType inputType) {
        this.inputType = inputType;
    }

    PaymentController.PaymentInputType getInputType() {
        return inputType;
    }

    /**
     * The reader type argument is not stored here; only overriding subclasses can make use of it.
     */
    void setReaderData(PaymentController.ReaderType ReaderType, ReaderInfo readerInfo, String readerTransactionData) {
        this.readerData = readerTransactionData;
        this.readerInfo = readerInfo;
    }

    final String getReaderData() {
        return readerData;
    }

    final ReaderInfo getReaderInfo() {
        return readerInfo;
    }

    String getHashPan() {
        return hashPan;
    }

    void setHashPan(String hashPan) {
        this.hashPan = hashPan;
    }

    /**
     * The transaction and external IDs return null here, and their setters discard the value.
     */
    String getTransactionID(){
        return null;
    }

    void setTransactionID(String transactionID){
    }

    String getExtID() {
        return null;
    }

    String getExtOperationID(){
        return null;
    }

    void setExtOperationID(String extOperationID) {}

    boolean requireReader(){
        return true;
    }

    boolean isDeferred(){
        return false;
    }

    final void prepareRetry(){
        setInputType(null);
        setReaderData(null, null, null);
        setHashPan(null);
    }

    abstract PaymentController.Currency getCurrency();

    abstract double getAmount();

    abstract String getAcquirerCode();

    abstract String getDescription();

    abstract int getERN();

    abstract APIPaymentActionResult submit(Context context);

    abstract Serializable getOperationContext();

    IReaderHandler.ChipTransactionType getChipTransactionType(){
        return IReaderHandler.ChipTransactionType.SALE;
    }

    boolean acceptNFC(){
        return true;
    }

    boolean acceptEMV(){
        return true;
    }

    boolean acceptSwipe(){
        return true;
    }
}
