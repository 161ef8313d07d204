package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.Purchase;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parameters of a reversal. All state is plain fields, so reset() and the copy
 * constructor must both be updated whenever a field is added.
 */
public class ReversePaymentContext implements Serializable {

	private static final long serialVersionUID = 207416240386003887L;
	
	private String transactionID;
	private String receiptEmail;
	private String receiptPhone;
	
	private PaymentController.ReverseAction action;
	private BigDecimal returnAmount;
	private PaymentController.Currency currency;
	
	private String auxData;
	private String extID;
	private int ern;
	private boolean suppressSignatureWaiting;
	private boolean skipFiscalization;
	private String acquirerCode;
    private boolean nfcOnly;

    /**
     * Returns every field to its default value so that one instance can be reused for a new
     * reversal.
     */
    public void reset()
	{
		transactionID =  null;
		receiptEmail = null;
		receiptPhone =  null;
		
		action =  null;
		returnAmount =  null;
		currency = null;
		
		auxData =  null;
		extID = null;
		ern = 0;
		
		suppressSignatureWaiting = false;
		skipFiscalization = false;
		acquirerCode = null;
        nfcOnly = false;
	}
	
	/**
	 * Exception free public constructor
	 */
	public ReversePaymentContext() {}

	/**
	 * Copy constructor
	 * @param context Original context
	 */
	public ReversePaymentContext(ReversePaymentContext context) {
		// The currency is copied before the amount so that getReturnAmount() on the source is
		// already scaled to that currency's exponent. Copying goes through a Double, so the
		// source's scaled value is what the copy stores.
		setTransactionID(context.getTransactionID());
		setAction(context.getAction());
		setCurrency(context.getCurrency());
		setReturnAmount(context.getReturnAmount());
		// Calls the private String overload because getAuxData() returns a JSONObject. Auxiliary
		// data that is not valid JSON therefore comes back as null and is lost in the copy.
		setAuxData(context.getAuxData());
		setReceiptEmail(context.getReceiptEmail());
		setReceiptPhone(context.getReceiptPhone());
		setExtID(context.getExtID());
		setErn(context.getErn());
		setSuppressSignatureWaiting(context.isSuppressSignatureWaiting());
		setSkipFiscalization(context.isSkipFiscalization());
		setAcquirerCode(context.getAcquirerCode());
		setNFC(context.getNFC());
	}
	
	public void setTransactionID(String TransactionID) {
		this.transactionID = TransactionID;
	}
	
	public String getTransactionID() {
		return transactionID;
	}
	
	public void setAction(PaymentController.ReverseAction Action) {
		this.action = Action;
	}
	
	public PaymentController.ReverseAction getAction() {
		return action;
	}
	
	public PaymentController.Currency getCurrency() {
		return currency;
	}
	
	/**
	 * Method for set operation currency
	 * @param currency
	 */
	public void setCurrency(PaymentController.Currency currency) {
		this.currency = currency;
	}
	
	public Double getReturnAmount() {
		return getReturnAmountBig() == null ? null : getReturnAmountBig().doubleValue();
	}

	public BigDecimal getReturnAmountBig() {
		// The stored amount is truncated, not rounded, to the currency exponent on every read. For
		// example, 10.129 with an exponent of 2 reads as 10.12. With no currency set, the raw
		// value is returned.
		return returnAmount == null ? null : currency != null ? returnAmount.setScale(currency.getE(), RoundingMode.DOWN) : returnAmount;
	}
	
	/**
	 * Reversal amount
	 * @param Amount Amount
	 */
	public void setReturnAmount(Double Amount) {
		// BigDecimal.valueOf uses the Double's shortest decimal string, so 0.1 is stored as 0.1
		// and not as its binary expansion.
		if(Amount != null) this.returnAmount = BigDecimal.valueOf(Amount);
		else returnAmount = null;
	}
	
	private void setAuxData(String auxData) {

		this.auxData = auxData;
	}
	
	/**
	 * Method for set auxiliary data as JSON object
	 * @param object
	 */
	public void setAuxData(JSONObject object) {
		this.auxData = object == null ? null : object.toString();
	}

	/**
	 * Get auxiliary data as JSON object
	 * @return Auxiliary data, or null if empty or not valid JSON
	 */
	public JSONObject getAuxData() {
		// Blank text and text that fails to parse both return null, so callers cannot tell "unset"
		// from "corrupt".
		if(auxData != null && auxData.trim().length() > 0) {
			try {
				return new JSONObject(auxData);
			} catch (JSONException e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Server will send a receipt message to e-mail in case of successful payment
	 * @return E-mail
	 */
	public String getReceiptEmail() {
		return receiptEmail;
	}
	
	/**
	 * Server will send a receipt message to e-mail in case of successful payment
	 * @param Email E-mail
	 */
	public void setReceiptEmail(String Email) {
		this.receiptEmail = Email;
	}
	
	/**
	 * Server will send a receipt message to phone in case of successful payment
	 * @return Phone number
	 */
	public String getReceiptPhone() {
		return receiptPhone;
	}

	public void setReceiptPhone(String phone) {
		this.receiptPhone = phone;
	}

	/**
	 * External transaction ID
	 * @return External transaction ID
	 */
	public String getExtID() {
		return extID;
	}

	public void setExtID(String extID) {
		this.extID = extID;
	}

	/**
	 * Slip / receipt number
	 * @return Slip / receipt number
	 */
	public int getErn() {
		return ern;
	}
	
	/**
	 * Slip / receipt number
	 * @param ern Slip / receipt number
	 * 
	 */
	public void setErn(int ern) {
		this.ern = ern;
	}
	
	public boolean isSuppressSignatureWaiting() {
		return suppressSignatureWaiting;
	}
	
	public ReversePaymentContext setSuppressSignatureWaiting(boolean suppressSignatureWaiting) {
		this.suppressSignatureWaiting = suppressSignatureWaiting;
		return this;
	}
	
	public boolean isSkipFiscalization() {
		return skipFiscalization;
	}
	
	public ReversePaymentContext setSkipFiscalization(boolean skipFiscalization) {
		this.skipFiscalization = skipFiscalization;
		return this;
	}
	
	/**
	 * Add Purchase
	 * 
	 * @param purchase New purchase item
	 * @return True - attached correctly, false - incorrect operation
	 */
	public boolean putPurchase(Purchase purchase) {
		try {
			
			//parse current auxData
			JSONObject newAuxData = null;
			// Auxiliary data that is unparseable is silently replaced by a fresh object, which
			// drops whatever was there before.
			if(this.auxData != null && this.auxData.trim().length() > 0) {
				try {
					newAuxData = new JSONObject(this.auxData);
				} catch (JSONException e) {}
			}
			
			if(newAuxData == null) newAuxData = new JSONObject();
			
			//parse purchases
			if(!newAuxData.has("Purchases") || newAuxData.getJSONArray("Purchases") == null) {
				newAuxData.put("Purchases", new JSONArray());
			}
			
			JSONArray oPurchases = newAuxData.getJSONArray("Purchases");
			if(oPurchases != null) {
			
				// A null purchase throws a NullPointerException here, which is not caught by the
				// JSONException handler.
				JSONObject oPurchase = purchase.getJSON();
				oPurchases.put(oPurchase);
			
				// Auxiliary data is rewritten only after the append succeeds, so a failure leaves
				// the previous value untouched.
				this.auxData = newAuxData.toString();
				return true;
			} else return false;
		} catch(JSONException e) { return false; }
	}
	
	/**
	 * Add invoice tag by ID
	 * 
	 * @param tagID Tag ID
	 * @param tagValue Tag value
	 * @return True - attached correctly, false - incorrect operation
	 */
	public boolean putInvoiceTag(int tagID, Object tagValue) {
		try {
			
			//parse current auxData
			JSONObject newAuxData = null;
			if(this.auxData != null && this.auxData.trim().length() > 0) {
				try {
					newAuxData = new JSONObject(this.auxData);
				} catch (JSONException e) {}
			}
			
			if(newAuxData == null) newAuxData = new JSONObject();
			
			//parse Tags
			if(!newAuxData.has("Tags") || newAuxData.getJSONObject("Tags") == null) {
				newAuxData.put("Tags", new JSONObject());
			}
			
			JSONObject oTags = newAuxData.getJSONObject("Tags");
			if(oTags != null) {
			
				// Tag IDs are stored as decimal string keys, so putting the same ID again
				// overwrites the earlier value. A null value removes the key.
				oTags.put(String.valueOf(tagID), tagValue);
			
				this.auxData = newAuxData.toString();
				return true;
			} else return false;
		} catch(JSONException e) { return false; }
	}

	public String getAcquirerCode() {
		return acquirerCode;
	}

	public ReversePaymentContext setAcquirerCode(String acquirerCode) {
		this.acquirerCode = acquirerCode;
		return this;
	}

    /**
     * Copied by the copy constructor and cleared by reset().
     */
    public void setNFC(boolean nfcOnly) {
        this.nfcOnly = nfcOnly;
    }

    public boolean getNFC() {
        return nfcOnly;
    }
}
