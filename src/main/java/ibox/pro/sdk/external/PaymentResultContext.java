/*
 * Holds the outcome of a payment for the caller: the resulting transaction or schedule item,
 * whether a signature is needed, the terminal name, EMV tags, card hash, deferred data and any
 * attached linked card. Code in this package fills it through package-private setters. Outside
 * callers can only read it, except for the attached card, which has a public setter.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.LinkedCard;
import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.Serializable;
import java.util.HashMap;

public final class PaymentResultContext implements Serializable {
    private static final long serialVersionUID = 610843875195884412L;

    public String getTranId() {
        // Once a transaction item is set its ID wins; the separate tranId is used only while no
        // item is present.
        return this.transactionItem==null ? this.tranId : this.transactionItem.getID();
    }
    public String getDeferredData() {
        return deferredData;
    }
    public String getCardHash() {
        return cardHash;
    }
    private TransactionItem transactionItem;
    private ScheduleItem scheduleItem;
    private String deferredData;
    private String tranId;
    private boolean requiresSignature;
    private String terminalName;
    private HashMap<String, String> emvData;
    private String cardHash;
    private LinkedCard attachedCard;


    /**
     * These three setters return this so they can be chained, unlike the void setters below.
     */
    PaymentResultContext setDeferredData(final String deferredData){ this.deferredData=deferredData; return this; }
    PaymentResultContext setCardHash(final String cardHash){ this.cardHash=cardHash; return this; }
    PaymentResultContext setTranId(final String tranId){ this.tranId=tranId; return this; }

    public TransactionItem getTransactionItem() {
        return transactionItem;
    }
    void setTransactionItem(TransactionItem transactionItem) {
        this.transactionItem = transactionItem;
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }
    void setScheduleItem(ScheduleItem scheduleItem) {
        this.scheduleItem = scheduleItem;
    }

    public boolean isRequiresSignature() {
        return requiresSignature;
    }
    void setRequiresSignature(boolean requiresSignature) {
        this.requiresSignature = requiresSignature;
    }

    public String getTerminalName() {
        return terminalName;
    }
    void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public HashMap<String, String> getEmvData() {
        return emvData;
    }
    void setEmvData(HashMap<String, String> emvData) {
        this.emvData = emvData;
    }
    public LinkedCard getAttachedCard() {
        return attachedCard;
    }
    public void setAttachedCard(LinkedCard attachedCard) {
        this.attachedCard = attachedCard;
    }
}
