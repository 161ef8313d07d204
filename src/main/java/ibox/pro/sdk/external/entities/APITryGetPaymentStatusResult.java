/*
 * Wraps a payment-status API response and exposes its nested "Transaction" object as a
 * TransactionItem.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class APITryGetPaymentStatusResult extends APIResult {
    private static final String Transaction = "Transaction";

    private TransactionItem mTransaction = null;

    public APITryGetPaymentStatusResult(JSONObject raw) throws JSONException {
        super(raw);
    }

    public TransactionItem getTransaction() {
        try {
            // Built on first success and cached; a missing or malformed object returns null, and
            // the next call tries again.
            if (mTransaction == null) {
                mTransaction = new TransactionItem(this.getJSON().getJSONObject(Transaction));
            }

            return mTransaction;
        } catch (Exception ex) {
            return null;
        }
    }
}
