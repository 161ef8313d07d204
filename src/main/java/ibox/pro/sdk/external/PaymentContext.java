/*
 * Holds the mutable parameters of one payment: amounts, currency, method, receipt targets, QR
 * product data, an auxiliary-data JSON string, and package-private reader and deferred-payment
 * state. setMethod, setNFC and setLinkedCardID keep three fields consistent: a non-card method
 * clears the NFC flag, and a non-linked-card method clears the card ID. Amount getters truncate to
 * the currency's scale when read, not when stored. toJSON writes every field into one flat JSON
 * object tagged with a version and the class name, fromJSON reads such text back into this
 * instance, and reset restores the defaults of a new instance.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.PaymentController.PaymentMethod;
import ibox.pro.sdk.external.PaymentController.ReaderType;
import ibox.pro.sdk.external.entities.Purchase;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * payment context holding the parameters of a payment
 */
public class PaymentContext implements Serializable {

    /**
     * Written as "VERSION" by toJSON; fromJSON only reads it, so a missing or non-integer value
     * throws, but no version is compared.
     */
    private static final int JSON_VERSION = 3;

    private static final long serialVersionUID = 5329474856051994256L;

    /**
     * Kept at the full precision of the value given to setAmount; truncation to the currency scale
     * happens only in getAmountBig.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal amountCashGot = BigDecimal.ZERO;
    private Currency currency;
    private String description;
    private String transactionID;
    private String imageFilePath;
    /**
     * Defaults to CARD, but setMethod accepts null, which the deprecated setCash(false) and
     * setCredit(false) can produce.
     */
    protected PaymentMethod method = PaymentMethod.CARD;
    /**
     * Only kept while method is CARD; setMethod clears it for any other method, null included.
     */
    private boolean nfcOnly;
    /**
     * Only kept while method is LINKED_CARD; setMethod clears it for any other method.
     */
    private Integer linkedCardID;
    private String acquirerCode;
    private String receiptEmail;
    private String receiptPhone;
    private String paymentProductCode;
    private HashMap<String, String> paymentProductTextData;
    private HashMap<String, String> paymentProductImageData;
    /**
     * Stored as JSON text and parsed again on every getAuxData, putPurchase and putInvoiceTag
     * call, so editing an object returned by getAuxData does not change this field.
     */
    private String auxData;
    private String extID;
    private int ern;
    private boolean suppressSignatureWaiting;
    private boolean skipFiscalization;
    private boolean deferred;

    /**
     * Restores the same state a new instance has: zero amounts, CARD method, false flags, ern 0
     * and null for every other field, including the reader and deferred fields declared further
     * down.
     */
    public void reset() {
        amount = BigDecimal.ZERO;
        amountCashGot = BigDecimal.ZERO;
        currency = null;
        description = null;
        transactionID = null;
        imageFilePath = null;
        method = PaymentMethod.CARD;
        nfcOnly = false;
        linkedCardID = null;
        acquirerCode = null;
        receiptEmail = null;
        receiptPhone = null;
        paymentProductCode = null;
        paymentProductTextData = null;
        paymentProductImageData = null;
        auxData = null;
        extID = null;
        ern = 0;
        suppressSignatureWaiting = false;
        skipFiscalization = false;
        deferred = false;

        // These fields are declared near the end of the class but must also be cleared here, or a
        // reused context would carry reader data and the creation time of an earlier payment.
        inputType = null;
        readerData = null;
        created = null;
        deferredInvoice = null;
        deferredReaderType = null;
        readerInfo = null;
    }

    /**
     * transaction amount
     * @param amount transaction amount
     */
    public void setAmount(double amount) {
        // BigDecimal.valueOf goes through Double.toString, so 10.1 is stored as 10.1 rather than
        // the binary expansion 10.0999... that new BigDecimal(double) would give.
        this.amount = BigDecimal.valueOf(amount);
    }

    /**
     * @return transaction amount
     */
    public double getAmount() {
        // Goes through getAmountBig, so the returned double already has the currency truncation
        // applied.
        BigDecimal amount = getAmountBig();
        return amount == null ? 0 : amount.doubleValue();
    }

    public double getAmountCashGot() {
        BigDecimal amount = getAmountCashGotBig();
        return amount == null ? 0 : amount.doubleValue();
    }

    /**
     * With currency null the stored value comes back at its own scale; a null field reads as zero.
     */
    public BigDecimal getAmountBig() {
        BigDecimal res = (amount == null ? BigDecimal.ZERO : amount);
        if (currency != null) {
            // RoundingMode.DOWN truncates toward zero: an amount of 10.129 with currency.getE()
            // returning 2 gives 10.12, not 10.13.
            res = res.setScale(currency.getE(), RoundingMode.DOWN);
        }
        return res;
    }

    /**
     * Same truncation rule as getAmountBig, applied to the cash-received amount.
     */
    public BigDecimal getAmountCashGotBig() {
        BigDecimal res = (amountCashGot == null ? BigDecimal.ZERO : amountCashGot);
        if (currency != null) {
            res = res.setScale(currency.getE(), RoundingMode.DOWN);
        }
        return res;

    }

    /**
     * Returns this for chaining, unlike setAmount, which returns nothing.
     */
    public PaymentContext setAmountCashGot(double amountCashGot) {
        this.amountCashGot = BigDecimal.valueOf(amountCashGot);
        return this;
    }

    /**
     * transaction description
     * @param description transaction description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return transaction description
     */
    public String getDescription() {
        return description;
    }

    /**
     * transaction ID
     * @param transactionID transaction ID
     */
    void setTransactionID(String transactionID) {
        // Package-private, so code outside this package can read the ID but not set it.
        this.transactionID = transactionID;
    }

    /**
     * @return transaction ID or null
     */
    public String getTransactionID() {
        return transactionID;
    }

    /**
     * path to an image file
     * @param imageFilePath image file path
     */
    public void setImagePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }

    /**
     * @return image file path
     */
    public String getImagePath() {
        return imageFilePath;
    }

    /**
     * Brand Product code for QR-payments
     * @param paymentProductCode Brand Product code for QR-payments
     */
    public void setPaymentProductCode(String paymentProductCode) {
        this.paymentProductCode = paymentProductCode;
    }

    /**
     * @return Brand Product code for QR-payments
     */
    public String getPaymentProductCode() {
        return paymentProductCode;
    }

    /**
     * The map is stored by reference, so later changes by the caller show up in
     * getPaymentProductImageData and in toJSON.
     */
    public void setPaymentProductImageData(HashMap<String, String> paymentProductImageData) {
        this.paymentProductImageData = paymentProductImageData;
    }

    public HashMap<String, String> getPaymentProductImageData() {
        return paymentProductImageData;
    }

    /**
     * Data for Brand Product for QR-payments
     * @param paymentProductData Data for Brand Product for QR-payments
     */
    public void setPaymentProductTextData(HashMap<String, String> paymentProductData) {
        // Stored by reference like the image map; fromJSON replaces it with a fresh HashMap.
        this.paymentProductTextData = paymentProductData;
    }

    /**
     * @return Data for Brand Product for QR-payments
     */
    public HashMap<String, String> getPaymentProductTextData() {
        return paymentProductTextData;
    }


    /**
     * @return currency code
     */
    public Currency getCurrency() {
        return currency;
    }

    /**
     * Set transaction currency
     * @param currency transaction currency
     */
    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public final PaymentMethod getMethod() {
        return method;
    }

    /**
     * Clears dependent state: after setNFC(true) then setMethod(CASH), nfcOnly is false; after
     * setLinkedCardID(5) then setMethod(CARD), linkedCardID is null.
     */
    public PaymentContext setMethod(PaymentMethod method) {
        this.method = method;
        if (method != PaymentMethod.CARD) {
            nfcOnly = false;
        }
        if (method != PaymentMethod.LINKED_CARD) {
            linkedCardID = null;
        }
        return this;
    }

    /**
     * @param val <b>true</b> to mark this payment as a cash payment
     * @deprecated Use {@link PaymentContext#setMethod(PaymentMethod method)}
     */
    @Deprecated
    public final void setCash(boolean val) {
        // false only unsets the method when it is currently CASH, leaving it null; any other
        // method is left unchanged.
        if (val) {
            setMethod(PaymentMethod.CASH);
        } else {
            if (method == PaymentMethod.CASH) {
                setMethod(null);
            }
        }
    }

    /**
     * @param val <b>true</b> to mark this payment as a credit payment
     * @return itself
     * @deprecated Use {@link PaymentContext#setMethod(PaymentMethod method)}
     */
    @Deprecated
    public final PaymentContext setCredit(boolean val) {
        // Same pattern as setCash: false resets to a null method only if the method is CREDIT.
        if (val) {
            setMethod(PaymentMethod.CREDIT);
        } else {
            if (method == PaymentMethod.CREDIT) {
                setMethod(null);
            }
        }
        return this;
    }

    /**
     * @return <b>true</b> if this payment is marked as a cash-only payment
     * @deprecated Use {@link PaymentContext#getMethod()}
     */
    @Deprecated
    public final boolean isCash() {
        return (method == PaymentMethod.CASH);
    }

    /**
     * @return <b>true</b> if this payment is marked as a credit payment
     * @deprecated Use {@link PaymentContext#getMethod()}
     */
    @Deprecated
    public final boolean isCredit() {
        return (method == PaymentMethod.CREDIT);
    }

    /**
     * marks the payment as NFC-only; setting true also switches the method to card
     * @param nfcOnly <b>true</b> to send NFC-only payment request
     */
    public void setNFC(boolean nfcOnly) {
        // The flag is stored before setMethod(CARD), which keeps it because the method is CARD;
        // false leaves the method unchanged, and a later setMethod to a non-card method clears the
        // flag again.
        this.nfcOnly = nfcOnly;
        if (nfcOnly) {
            setMethod(PaymentMethod.CARD);
        }
    }

    public boolean getNFC() {
        return nfcOnly;
    }

    /**
     * Sets auxiliary data JSONObject
     */
    public void setAuxData(JSONObject auxData) {
        // Keeps only the text form; null clears the auxiliary data.
        this.auxData = (auxData == null) ? null : auxData.toString();
    }

    /**
     * @return auxData JSONObject or null
     */
    public JSONObject getAuxData() {
        // Blank or unparsable text gives null instead of an exception, and each call parses a new
        // object.
        if (auxData != null && auxData.trim().length() > 0) {
            try {
                return new JSONObject(auxData);
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    /**
     * @return Acquirer alias to make payment through
     */
    public String getAcquirerCode() {
        return acquirerCode;
    }

    /**
     * Acquirer alias to make payment through
     *
     * @param acquirerCode Acquirer alias to make payment through
     */
    public void setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
    }

    /**
     * @return email to send receipt to
     */
    public String getReceiptEmail() {
        return receiptEmail;
    }

    /**
     * email to send receipt to
     *
     * @param receiptEmail email to send receipt to
     */
    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    /**
     * @return SMS number to send receipt to
     */
    public String getReceiptPhone() {
        return receiptPhone;
    }

    /**
     * SMS number to send receipt to
     *
     * @param receiptPhone SMS number to send receipt to
     */
    public void setReceiptPhone(String receiptPhone) {
        this.receiptPhone = receiptPhone;
    }

    /**
     * Sets "Linked card" identifier to perform transaction by its ID. A non-null identifier switches
     * the payment method to {@link PaymentMethod#LINKED_CARD}
     *
     * @param linkedCardID Linked card identifier
     */
    public void setLinkedCardID(Integer linkedCardID) {
        // Assigned before setMethod(LINKED_CARD), which keeps the ID; null clears the ID but
        // leaves the method unchanged.
        this.linkedCardID = linkedCardID;
        if (linkedCardID != null) {
            setMethod(PaymentMethod.LINKED_CARD);
        }
    }

    /**
     * @return "Linked card" identifier
     */
    public Integer getLinkedCardID() {
        return linkedCardID;
    }

    /**
     * Sets external identifier.
     * @param extID external identifier
     */
    public void setExtID(String extID) {
        this.extID = extID;
    }

    public String getExtID() {
        return extID;
    }

    public int getErn() {
        return ern;
    }

    public void setErn(int ern) {
        this.ern = ern;
    }


    // ---------------------------------------
    //          Auxiliary data methods
    // ---------------------------------------

    /**
     * Adds purchase entry to auxData
     *
     * @param purchase object
     * @return true if purchase has been added successfully
     */
    public boolean putPurchase(Purchase purchase) {
        // Parses the current auxData and falls back to an empty object when it is blank or
        // unparsable, which drops the old text. It then appends the purchase JSON to the
        // "Purchases" array and writes the result back. Any JSONException, such as "Purchases"
        // holding a non-array, returns false with auxData unchanged.
        try {
            JSONObject json = null;
            if (auxData != null && auxData.trim().length() > 0) {
                try {
                    json = new JSONObject(auxData);
                } catch (JSONException ignored) {
                }
            }
            if (json == null) {
                json = new JSONObject();
            }
            // getJSONArray throws rather than returning null when the key holds another type, so
            // that case ends in the catch below.
            if (!json.has("Purchases") || json.getJSONArray("Purchases") == null) {
                json.put("Purchases", new JSONArray());
            }
            JSONArray purchases = json.getJSONArray("Purchases");
            if (purchases != null) {
                JSONObject purchaseJSON = purchase.getJSON();
                purchases.put(purchaseJSON);
                // auxData is replaced only after the append has succeeded.
                auxData = json.toString();
                return true;
            }
        } catch (JSONException ignored) {
        }
        return false;

    }

    /**
     * Adds key/value tag to auxData
     *
     * @param key   key of tag
     * @param value value of tag
     * @return true if tag has been added successfully
     */
    public boolean putInvoiceTag(int key, Object value) {
        // Same read-modify-write pattern as putPurchase, on a "Tags" object. The int key becomes a
        // string key, so putInvoiceTag(1008, "x") adds "1008":"x" under "Tags". A repeated key
        // overwrites its earlier value, and in org.json a null value removes the key.
        try {
            JSONObject json = null;
            if (auxData != null && auxData.trim().length() > 0) {
                try {
                    json = new JSONObject(auxData);
                } catch (JSONException ignored) {
                }
            }
            if (json == null) {
                json = new JSONObject();
            }
            // A "Tags" entry that is not an object makes getJSONObject throw, so the method
            // returns false and auxData stays as it was.
            if (!json.has("Tags") || json.getJSONObject("Tags") == null) {
                json.put("Tags", new JSONObject());
            }
            JSONObject tags = json.getJSONObject("Tags");
            if (tags != null) {
                tags.put(String.valueOf(key), value);
                auxData = json.toString();
                return true;
            }
        } catch (JSONException ignored) {
        }
        return false;
    }

    /**
     * @return true if signature request state should be skipped
     */
    public boolean isSuppressSignatureWaiting() {
        return suppressSignatureWaiting;
    }

    /**
     * @param suppressSignatureWaiting if set to true, signature request state will be skipped
     * @return itself
     */
    public PaymentContext setSuppressSignatureWaiting(boolean suppressSignatureWaiting) {
        this.suppressSignatureWaiting = suppressSignatureWaiting;
        return this;
    }

    /**
     * @return is fiscalization supressed
     */
    public boolean isSkipFiscalization() {
        return skipFiscalization;
    }

    /**
     * @param skipFiscalization is fiscalization supressed
     * @return itself
     */
    public PaymentContext setSkipFiscalization(boolean skipFiscalization) {
        this.skipFiscalization = skipFiscalization;
        return this;
    }


    /**
     * @return is deferred mode set
     */
    public boolean isDeferred() {
        return deferred;
    }

    /**
     * sets deferred mode
     *
     * @param deferred is deferred mode set
     * @return itself
     */
    public PaymentContext setDeferred(boolean deferred) {
        this.deferred = deferred;
        return this;
    }


    /**
     * Package-private state filled during processing: chosen input type, captured reader data,
     * when it was captured, and the deferred invoice. reset and the JSON methods handle these
     * fields too.
     */
    private PaymentInputType inputType;
    private String readerData;
    private Date created;
    private String deferredInvoice;
    private ReaderType deferredReaderType;
    private ReaderInfo readerInfo;

    PaymentInputType getInputType() {
        return inputType;
    }

    PaymentContext setInputType(PaymentInputType inputType) {
        this.inputType = inputType;
        return this;
    }

    String getReaderData() {
        return readerData;
    }

    /**
     * Records the reader type, reader info and reader data together and stamps created with the
     * current time, so getCreated tells when the reader data was captured.
     */
    PaymentContext setReaderData(ReaderType readerType, ReaderInfo readerInfo, String readerData) {
        deferredReaderType = readerType;
        this.readerInfo = readerInfo;
        this.readerData = readerData;
        created = new Date();
        return this;
    }

    ReaderType getDeferredReaderType() {
        return deferredReaderType;
    }

    Date getCreated() {
        return created;
    }

    PaymentContext setDeferredInvoice(String invoice) {
        this.deferredInvoice = invoice;
        return this;
    }

    public String getDeferredInvoice() {
        return deferredInvoice;
    }

    /**
     * Replaces only the reader info; unlike setReaderData it leaves created and the reader type
     * alone.
     */
    PaymentContext setReaderInfo(ReaderInfo readerInfo) {
        this.readerInfo = readerInfo;
        return this;
    }

    ReaderInfo getReaderInfo() {
        return readerInfo;
    }

    /**
     * Amounts are written as plain strings, enums as values, maps as nested objects, created as
     * epoch milliseconds and the reader type through getType. Null fields are left out because
     * org.json's put removes the key for null, and fromJSON's isNull treats a missing key as null.
     */
    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("VERSION", JSON_VERSION);
        json.put("CLASS", getClass().getCanonicalName());
        // toPlainString avoids exponent forms such as 1E+3, and the raw value is written, not the
        // currency-truncated one, so fromJSON's new BigDecimal restores it exactly.
        json.put("amount", amount.toPlainString());
        json.put("amountCashGot", amountCashGot.toPlainString());
        json.put("currency", currency);
        json.put("description", description);
        json.put("transactionID", transactionID);
        json.put("imageFilePath", imageFilePath);
        json.put("method", method);
        json.put("nfcOnly", nfcOnly);
        json.put("linkedCardID", linkedCardID);
        json.put("acquirerCode", acquirerCode);
        json.put("receiptEmail", receiptEmail);
        json.put("receiptPhone", receiptPhone);
        json.put("paymentProductCode", paymentProductCode);
        json.put("paymentProductTextData", paymentProductTextData == null ? null : new JSONObject(paymentProductTextData));
        json.put("paymentProductImageData", paymentProductImageData == null ? null : new JSONObject(paymentProductImageData));
        json.put("auxData", auxData);
        json.put("extID", extID);
        json.put("ern", ern);
        json.put("suppressSignatureWaiting", suppressSignatureWaiting);
        json.put("skipFiscalization", skipFiscalization);
        json.put("deferred", deferred);

        json.put("inputType", inputType);
        json.put("readerData", readerData);
        // Epoch milliseconds, turned back into a Date with new Date(getLong) in fromJSON.
        json.put("created", created == null ? null : created.getTime());
        json.put("deferredInvoice", deferredInvoice);
        // getType gives the string that ReaderType.FromTypeString reads back in fromJSON.
        json.put("deferredReaderType", deferredReaderType == null ? null : deferredReaderType.getType());
        // ReaderInfo is written as its values() map and rebuilt from a string map in fromJSON.
        json.put("readerInfo", readerInfo == null ? null : new JSONObject(readerInfo.values()));

        return json;
    }

    /**
     * Overwrites every field of this instance from text made by toJSON. CLASS must name exactly
     * this runtime class. Absent nullable fields become null and absent amounts become zero, while
     * absent booleans or ern throw. An exception partway through leaves earlier fields already
     * overwritten.
     */
    void fromJSON(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        json.getInt("VERSION");
        String className = json.getString("CLASS");
        try {
            Class classObj = Class.forName(className);
            // An exact class match means a subclass's JSON is rejected by the base class and the
            // other way round.
            if (!classObj.equals(getClass())) {
                throw new JSONException("invalid class " + className);
            }
        } catch (ClassNotFoundException e) {
            throw new JSONException("class not found " + className);
        }
        amount = json.isNull("amount") ? BigDecimal.ZERO : new BigDecimal(json.getString("amount"));
        amountCashGot = json.isNull("amountCashGot") ? BigDecimal.ZERO : new BigDecimal(json.getString("amountCashGot"));
        currency = json.isNull("currency") ? null : Currency.valueOf(json.getString("currency"));
        description = json.isNull("description") ? null : json.getString("description");
        transactionID = json.isNull("transactionID") ? null : json.getString("transactionID");
        imageFilePath = json.isNull("imageFilePath") ? null : json.getString("imageFilePath");
        // An absent method becomes null, not the CARD default that a new instance has.
        method = json.isNull("method") ? null : PaymentMethod.valueOf(json.getString("method"));
        nfcOnly = json.getBoolean("nfcOnly");
        linkedCardID = json.isNull("linkedCardID") ? null : json.getInt("linkedCardID");
        acquirerCode = json.isNull("acquirerCode") ? null : json.getString("acquirerCode");
        receiptEmail = json.isNull("receiptEmail") ? null : json.getString("receiptEmail");
        receiptPhone = json.isNull("receiptPhone") ? null : json.getString("receiptPhone");
        paymentProductCode = json.isNull("paymentProductCode") ? null : json.getString("paymentProductCode");

        paymentProductTextData = null;
        // Entries whose value is null are skipped, so the rebuilt map has only non-null strings.
        if (!json.isNull("paymentProductTextData")) {
            JSONObject jsonParams = json.getJSONObject("paymentProductTextData");
            Iterator<String> iter = jsonParams.keys();
            paymentProductTextData = new HashMap<String, String>();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!jsonParams.isNull(key)) {
                    paymentProductTextData.put(key, jsonParams.getString(key));
                }
            }
        }

        paymentProductImageData = null;
        if (!json.isNull("paymentProductImageData")) {
            JSONObject jsonParams = json.getJSONObject("paymentProductImageData");
            Iterator<String> iter = jsonParams.keys();
            paymentProductImageData = new HashMap<String, String>();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!jsonParams.isNull(key)) {
                    paymentProductImageData.put(key, jsonParams.getString(key));
                }
            }
        }

        // auxData was written as a string, so it is read back as text, not as a nested object.
        auxData = json.isNull("auxData") ? null : json.getString("auxData");
        extID = json.isNull("extID") ? null : json.getString("extID");
        ern = json.getInt("ern");
        suppressSignatureWaiting = json.getBoolean("suppressSignatureWaiting");
        skipFiscalization = json.getBoolean("skipFiscalization");
        deferred = json.getBoolean("deferred");

        inputType = json.isNull("inputType") ? null : PaymentInputType.valueOf(json.getString("inputType"));
        readerData = json.isNull("readerData") ? null : json.getString("readerData");
        created = json.isNull("created") ? null : new Date(json.getLong("created"));
        deferredInvoice = json.isNull("deferredInvoice") ? null : json.getString("deferredInvoice");
        deferredReaderType = json.isNull("deferredReaderType") ? null : ReaderType.FromTypeString(json.getString("deferredReaderType"));

        readerInfo = null;
        if (!json.isNull("readerInfo")) {
            JSONObject jsonParams = json.getJSONObject("readerInfo");
            Iterator<String> iter = jsonParams.keys();
            HashMap<String, String> params = new HashMap<String, String>();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!jsonParams.isNull(key)) {
                    params.put(key, jsonParams.getString(key));
                }
            }
            // The reader info is rebuilt from the string map gathered above, with null values
            // dropped.
            readerInfo = new ReaderInfo(params);
        }

    }

}
