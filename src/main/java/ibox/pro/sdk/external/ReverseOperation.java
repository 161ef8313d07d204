/*
 * Treats a cancel or refund of an earlier transaction as an operation. The caller gives a
 * ReversePaymentContext and then the transaction to reverse through setTran2cancel, which fills in
 * a missing currency and return amount; most checks here read that transaction and expect it to be
 * set. From it the operation works out three things: whether a card-not-present reversal applies,
 * whether the amount is partial, and which input types a reader may accept. submit then sends one
 * of the TTK, SOFTPOS, orphan, card-not-present or standard reverse requests.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.entities.TransactionItem;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

class ReverseOperation extends AbstractOperation {

    private ReversePaymentContext reversePaymentContext;
    private TransactionItem tran2cancel;
    /**
     * Set after processing; once non-null it replaces the context's transaction ID in
     * getTransactionID.
     */
    private String resultTranID;
    private String extOperationID;
    /**
     * Filled lazily by getAllowedInputTypes and stays null while no transaction to cancel is set.
     */
    private HashSet<PaymentController.PaymentInputType> allowedInputTypes;

    ReverseOperation(SessionData sessionData, final ReversePaymentContext reversePaymentContext) {
        super(sessionData);
        this.reversePaymentContext = reversePaymentContext;
    }

    ReversePaymentContext getContext() {
        return reversePaymentContext;
    }

    ReverseOperation setTran2cancel(TransactionItem tran2cancel) {
        this.tran2cancel = tran2cancel;
        // Currency comes from the original only when the context has none, matching each
        // currency's numeric code as text against the transaction's currency ID; the loop does not
        // stop at a match, so the last matching constant wins.
        if (reversePaymentContext.getCurrency()==null)
            for (final PaymentController.Currency currency : PaymentController.Currency.values())
                if (String.valueOf(currency.getCode()).equals(tran2cancel.getCurrencyId()))
                    reversePaymentContext.setCurrency(currency);
        // With no explicit return amount, the full effective amount of the original is returned.
        if (reversePaymentContext.getReturnAmount()==null)
            reversePaymentContext.setReturnAmount(tran2cancel.getAmountEff());
        return this;
    }
    TransactionItem getTran2Cancel(){
        return this.tran2cancel;
    }

    boolean isCNP(){
        TransactionItem tran2cancel = getTran2Cancel();
        if (tran2cancel != null) {
            // A null action counts as CANCEL here, and the default label falls through to CANCEL.
            // A reversal qualifies when partial card-not-present reversal is allowed, or full
            // card-not-present reversal is allowed and the amount is not partial. RETURN applies
            // the same test with the return flags.
            PaymentController.ReverseAction reverseAction = reversePaymentContext.getAction() == null ? PaymentController.ReverseAction.CANCEL : reversePaymentContext.getAction();
            switch (reverseAction) {
                default:
                case CANCEL:
                    if (tran2cancel.canCancelCNPPartial() || tran2cancel.canCancelCNP() && !isPartial())
                        return true;
                    break;
                case RETURN:
                    return tran2cancel.canReturnCNPPartial() || (tran2cancel.canReturnCNP() && !isPartial());
            }
        }
        return false;
    }
    boolean isPartial(){
        // Both amounts are rounded half-up to the currency's exponent before comparing, against
        // the original's amount rather than its effective amount. With exponent 2, a return of
        // 99.995 becomes 100.00 and equals an original of 100.00, while 99.99 counts as partial.
        // Return amount and currency must be set.
        BigDecimal v1 = BigDecimal.valueOf(reversePaymentContext.getReturnAmount().doubleValue()).setScale(reversePaymentContext.getCurrency().getE(), RoundingMode.HALF_UP);
        BigDecimal v2 = BigDecimal.valueOf(getTran2Cancel().getAmount()).setScale(reversePaymentContext.getCurrency().getE(), RoundingMode.HALF_UP);
        return v1.compareTo(v2) < 0;
    }
    boolean isOrphan(){
        // An original whose ID is null or empty is an orphan and is reversed without referring to
        // it.
        return StringUtils.isEmpty(getTran2Cancel().getID());
    }

    HashSet<PaymentController.PaymentInputType> getAllowedInputTypes() {
        // Built once: the original's own cancel/return type list if present; otherwise chip and
        // NFC originals allow only swipe, and any other original allows its own input type. With
        // no transaction nothing is cached and null comes back, so a later call tries again.
        if (allowedInputTypes == null) {
            TransactionItem tran2cancel = getTran2Cancel();
            if (tran2cancel !=null) {
                allowedInputTypes = new HashSet<>();
                if (tran2cancel.getCancelReturnTypes() != null)
                    allowedInputTypes.addAll(tran2cancel.getCancelReturnTypes());
                else
                    if (tran2cancel.getInputType() == PaymentController.PaymentInputType.CHIP || tran2cancel.getInputType() == PaymentController.PaymentInputType.NFC)
                        allowedInputTypes.add(PaymentController.PaymentInputType.SWIPE);
                    else
                        allowedInputTypes.add(tran2cancel.getInputType());
            }
        }
        return this.allowedInputTypes;
    }

    boolean onlyCardInputAllowed(){
        // Reads the cached field directly, so it returns true until getAllowedInputTypes has
        // filled it; after that it is true when the set holds none of the non-card types.
        return allowedInputTypes == null
                || !(allowedInputTypes.contains(PaymentController.PaymentInputType.CASH)
                || allowedInputTypes.contains(PaymentController.PaymentInputType.PREPAID)
                || allowedInputTypes.contains(PaymentController.PaymentInputType.CREDIT)
                || allowedInputTypes.contains(PaymentController.PaymentInputType.OUTER_CARD)
                || allowedInputTypes.contains(PaymentController.PaymentInputType.OTHER));
    }

    void setAction(PaymentController.ReverseAction action) {
        this.reversePaymentContext.setAction(action);
    }
    PaymentController.ReverseAction getAction() {
        return this.reversePaymentContext.getAction();
    }

    @Override
    IReaderHandler.ChipTransactionType getChipTransactionType() {
        // Anything but CANCEL, including a null action, becomes a RETURN chip transaction.
        return this.reversePaymentContext.getAction()== PaymentController.ReverseAction.CANCEL ?IReaderHandler.ChipTransactionType.CANCEL: IReaderHandler.ChipTransactionType.RETURN;
    }

    @Override
    String getTransactionID() {
        return this.resultTranID==null?this.reversePaymentContext.getTransactionID():this.resultTranID;
    }

    @Override
    void setTransactionID(String tranId) {
        this.resultTranID=tranId;
    }

    @Override
    String getExtID() {
        return this.reversePaymentContext.getExtID();
    }

    @Override
    String getExtOperationID() {
        return extOperationID;
    }

    @Override
    void setExtOperationID(String extOperationID) {
        this.extOperationID = extOperationID;
    }

    @Override
    boolean requireReader() {
        // A reader is needed only when the reversal is not card-not-present and the input is
        // card-bound: only card types are allowed, no input type is chosen yet, or the chosen type
        // is a card type.
        return !isCNP() && (onlyCardInputAllowed()|| getInputType()==null || getInputType().isCard());
    }

    @Override
    boolean acceptSwipe() {
        // This and the other accept checks return false when no allowed set can be built, that is,
        // when no transaction to cancel is set.
        return this.getAllowedInputTypes()!=null && this.getAllowedInputTypes().contains(PaymentController.PaymentInputType.SWIPE);
    }

    @Override
    boolean acceptEMV() {
        return this.getAllowedInputTypes()!=null && this.getAllowedInputTypes().contains(PaymentController.PaymentInputType.CHIP);
    }

    @Override
    boolean acceptNFC() {
        return this.getAllowedInputTypes()!=null && this.getAllowedInputTypes().contains(PaymentController.PaymentInputType.NFC);
    }

    @Override
    double getAmount() {
        // Without a return amount the operation reports 0.
        return reversePaymentContext.getReturnAmount()==null?0f:reversePaymentContext.getReturnAmount().doubleValue();
    }

    @Override
    PaymentController.Currency getCurrency() {
        return reversePaymentContext.getCurrency();
    }

    @Override
    int getERN() {
        return reversePaymentContext.getErn();
    }

    @Override
    String getDescription() {
        return getTran2Cancel()==null?null:getTran2Cancel().getDescription();
    }

    @Override
    String getAcquirerCode() {
        return null;
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        // TTK and SOFTPOS results are only reconciled here: TTK re-submits by the external
        // operation ID with no product data, and SOFTPOS reads that transaction back.
        if (requireReader()) {
            if (getReaderType()== PaymentController.ReaderType.TTK)
                return APIClient.Payment.reSubmitByRRN(context, getSessionData(), extOperationID, null, null, null, reversePaymentContext.getAuxData(), null, reversePaymentContext.getReceiptEmail(), reversePaymentContext.getReceiptPhone(), reversePaymentContext.getExtID(), reversePaymentContext.isSuppressSignatureWaiting(), reversePaymentContext.isSkipFiscalization());
            if (getReaderType()==PaymentController.ReaderType.SOFTPOS)
                return APIPaymentActionResult.FromGetHistory(APIClient.Report.getTransactionByID(context, getSessionData(), extOperationID));
        }
        PaymentController.PaymentInputType inputType = getInputType();
        String readerType = getReaderTypeString();
        String readerDataString = getReaderData();
        ReaderInfo readerInfo = getReaderInfo();
        // Double authorisation is requested only for swipe input when swipe over chip is allowed.
        boolean doubleAuth = this.isAllowSwipeOwerChip() && inputType == PaymentController.PaymentInputType.SWIPE;
        // Reader type, data and info are sent only for swipe, chip or NFC input; for any other or
        // a null input type they are cleared.
        if (inputType!= PaymentController.PaymentInputType.SWIPE && inputType!= PaymentController.PaymentInputType.CHIP && inputType!= PaymentController.PaymentInputType.NFC) {
            readerType = null;
            readerDataString = null;
            readerInfo = null;
        }
        // Orphans are checked first because the two later requests send the original's ID, which
        // an orphan lacks; this request sends the action object itself and the context's acquirer
        // code.
        if (isOrphan())
            return APIClient.Reverse.submitOrphan(context, getSessionData(), readerType, readerDataString, readerInfo, doubleAuth, inputType, reversePaymentContext.getAction(), reversePaymentContext.getReturnAmountBig(), reversePaymentContext.getAcquirerCode(), reversePaymentContext.getAuxData(), reversePaymentContext.getReceiptEmail(), reversePaymentContext.getReceiptPhone(), reversePaymentContext.getExtID(), reversePaymentContext.isSuppressSignatureWaiting(), reversePaymentContext.isSkipFiscalization());
        // The card-not-present request carries no reader data; a null action is sent as null.
        if (isCNP())
            return APIClient.Reverse.submitCNP(context, getSessionData(), getTran2Cancel().getID(), reversePaymentContext.getAction()!=null?reversePaymentContext.getAction().getValue():null, isPartial(), reversePaymentContext.getReturnAmountBig(), reversePaymentContext.getAuxData(), reversePaymentContext.getReceiptEmail(), reversePaymentContext.getReceiptPhone(), reversePaymentContext.getExtID(), reversePaymentContext.isSuppressSignatureWaiting(), reversePaymentContext.isSkipFiscalization());
        // Standard reversal against the original's ID, with reader data as filtered above and the
        // partial flag from isPartial.
        return APIClient.Reverse.submit(context, getSessionData(), getTran2Cancel().getID(), readerType, readerDataString, readerInfo, doubleAuth, inputType, reversePaymentContext.getAction()==null?null:reversePaymentContext.getAction().getValue(), isPartial(), reversePaymentContext.getReturnAmountBig(), reversePaymentContext.getAuxData(), reversePaymentContext.getReceiptEmail(), reversePaymentContext.getReceiptPhone(), reversePaymentContext.getExtID(), reversePaymentContext.isSuppressSignatureWaiting(), reversePaymentContext.isSkipFiscalization());
    }

    @Override Serializable getOperationContext() {
        return this.reversePaymentContext;
    }
}
