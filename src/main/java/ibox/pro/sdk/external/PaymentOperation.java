/*
 * Wraps a PaymentContext so a payment can run as an operation, forwarding input type, reader data,
 * transaction ID, amount, currency and the other payment fields to that context. The context is
 * the shared state: setters write into it, getters read from it, and getContext and
 * getOperationContext hand the same object out. submit picks one of four outcomes. TTK readers
 * re-submit by RRN, and SOFTPOS readers look up the finished transaction. A deferred payment
 * returns null, and every other payment is sent as a full payment request.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;

import java.io.Serializable;
import java.math.BigDecimal;

class PaymentOperation extends AbstractOperation {

    /**
     * The same object is returned by getContext and getOperationContext, so values written through
     * this operation show up in the context.
     */
    private PaymentContext paymentContext;
    /**
     * Held on the operation, not in the context; submit sends it as the reference for TTK
     * re-submits and SOFTPOS history lookups.
     */
    private String extOperationID;

    PaymentOperation(SessionData sessionData, final PaymentContext paymentContext) {
        super(sessionData);
        this.paymentContext = paymentContext;

        // Only non-card methods get an input type here; CARD and LINKED_CARD leave it unset until
        // a reader sets it or submit falls back.
        switch (paymentContext.getMethod()){
            case CASH:
                this.setInputType(PaymentController.PaymentInputType.CASH);
                break;
            case CREDIT:
                this.setInputType(PaymentController.PaymentInputType.CREDIT);
                break;
            case PREPAID:
                this.setInputType(PaymentController.PaymentInputType.PREPAID);
                break;
            case OUTER_CARD:
                this.setInputType(PaymentController.PaymentInputType.OUTER_CARD);
                break;
            case OTHER:
                this.setInputType(PaymentController.PaymentInputType.OTHER);
                break;
        }
    }

    PaymentContext getContext() {
        return paymentContext;
    }

    @Override
    void setInputType(PaymentController.PaymentInputType inputType) {
        // Writes both the inherited field and the context, keeping the two in step.
        super.setInputType(inputType);
        paymentContext.setInputType(inputType);
    }

    @Override
    void setReaderData(PaymentController.ReaderType readerType, ReaderInfo readerInfo, final String fwVer) {
        // Same dual write as setInputType, so the context also records reader type, info and
        // firmware version.
        super.setReaderData(readerType, readerInfo, fwVer);
        paymentContext.setReaderData(readerType, readerInfo, fwVer);
    }

    @Override
    String getTransactionID() {
        return paymentContext.getTransactionID();
    }
    @Override
    void setTransactionID(String tranId) {
        // The transaction ID is kept only in the context; the operation stores no copy.
        paymentContext.setTransactionID(tranId);
    }

    @Override
    String getExtID() {
        return paymentContext.getExtID();
    }
    @Override
    void setExtOperationID(String extOperationID) {
        this.extOperationID = extOperationID;
    }

    @Override
    String getExtOperationID() {
        return this.extOperationID;
    }

    @Override
    boolean isDeferred(){ return paymentContext.isDeferred() && getReaderType()!=null && getReaderType().offlineSupported(); }

    @Override
    boolean requireReader() {
        // A null method counts as a card payment, so a reader is required by default.
        return paymentContext.getMethod()==null || paymentContext.getMethod()== PaymentController.PaymentMethod.CARD;
    }

    @Override
    boolean acceptSwipe() {
        // When the context's NFC flag is set, both swipe and chip entry are refused.
        return !paymentContext.getNFC();
    }

    @Override
    boolean acceptEMV() {
        return !paymentContext.getNFC();
    }

    @Override
    double getAmount() {
        return paymentContext.getAmount();
    }

    @Override
    PaymentController.Currency getCurrency() {
        return paymentContext.getCurrency();
    }

    @Override
    int getERN() {
        return paymentContext.getErn();
    }

    @Override
    String getDescription() {
        return paymentContext.getDescription();
    }

    @Override
    String getAcquirerCode() {
        return paymentContext.getAcquirerCode();
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        // For TTK and SOFTPOS readers the card step is already done, so submit only reconciles
        // with the server: TTK re-submits by the external operation ID, and SOFTPOS fetches that
        // transaction and converts it to a payment result.
        if (requireReader()) {
            if (getReaderType()==PaymentController.ReaderType.TTK)
                return APIClient.Payment.reSubmitByRRN(context, getSessionData(), extOperationID, paymentContext.getPaymentProductCode(), paymentContext.getPaymentProductTextData(), paymentContext.getPaymentProductImageData(), paymentContext.getAuxData(), paymentContext.getImagePath(), paymentContext.getReceiptEmail(), paymentContext.getReceiptPhone(), paymentContext.getExtID(), paymentContext.isSuppressSignatureWaiting(), paymentContext.isSkipFiscalization());
            if (getReaderType()==PaymentController.ReaderType.SOFTPOS)
                return APIPaymentActionResult.FromGetHistory(APIClient.Report.getTransactionByID(context, getSessionData(), extOperationID));
        }
        PaymentController.PaymentInputType inputType = getInputType();
        // Fallback when no input type was set; the value stays local and is not written back.
        // LINKED_CARD maps to SWIPE, while CARD has no case and stays null.
        if (inputType == null) {
            switch (paymentContext.getMethod()) {
                case CASH:
                    inputType = PaymentController.PaymentInputType.CASH;
                    break;
                case CREDIT:
                    inputType = PaymentController.PaymentInputType.CREDIT;
                    break;
                case PREPAID:
                    inputType = PaymentController.PaymentInputType.PREPAID;
                    break;
                case OUTER_CARD:
                    inputType = PaymentController.PaymentInputType.OUTER_CARD;
                    break;
                case OTHER:
                    inputType = PaymentController.PaymentInputType.OTHER;
                    break;
                case LINKED_CARD:
                    inputType = PaymentController.PaymentInputType.SWIPE;
                    break;
            }
        }
        // A deferred payment is not sent and yields null. Otherwise, cash received is sent only
        // for CASH (zero for others), the reader type string only for CARD and the linked card ID
        // only for LINKED_CARD. The swipe-over-chip flag is true only for swipe input when that
        // option is allowed.
        if (isDeferred())
            return null;
        else
            return APIClient.Payment.submit(
                    context,
                    getSessionData(),
                    paymentContext.getTransactionID(),
                    paymentContext.getCurrency().name(),
                    paymentContext.getDescription(),
                    paymentContext.getAmountBig(),
                    paymentContext.getMethod() == PaymentController.PaymentMethod.CASH ? paymentContext.getAmountCashGotBig() : BigDecimal.ZERO,
                    paymentContext.getMethod() == PaymentController.PaymentMethod.CARD ? getReaderTypeString() : null,
                    getReaderData(),
                    getReaderInfo(),
                    paymentContext.getMethod() == PaymentController.PaymentMethod.LINKED_CARD ? paymentContext.getLinkedCardID() : null,
                    inputType,
                    inputType == PaymentController.PaymentInputType.SWIPE && this.isAllowSwipeOwerChip(),
                    paymentContext.getImagePath(),
                    paymentContext.getPaymentProductCode(),
                    paymentContext.getPaymentProductTextData(),
                    paymentContext.getPaymentProductImageData(),
                    PaymentController.getInstance().isSingleStepEMV(),
                    paymentContext.getAuxData(),
                    paymentContext.getAcquirerCode(),
                    paymentContext.getReceiptEmail(),
                    paymentContext.getReceiptPhone(),
                    paymentContext.getExtID(),
                    paymentContext.isSuppressSignatureWaiting(),
                    paymentContext.isSkipFiscalization());
    }

    @Override Serializable getOperationContext() {
        return paymentContext;
    }
}
