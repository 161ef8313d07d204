/*
 * Result of a payment action, holding the transaction record and the EMV online processing result.
 * FromGetHistory turns a history lookup into this form, so a transaction found through history can
 * be handled like a direct payment reply. getTransaction parses the Transaction object once and
 * caches it; on failure it returns null without caching.
 */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController;

import org.json.JSONException;
import org.json.JSONObject;

public class APIPaymentActionResult extends APIResult {

	private static class Consts {
		private static final String EMVOnlineProcessingResult = "EMVOnlineProcessingResult";
		private static final String Transaction = "Transaction";
	}

	private TransactionItem mTransaction = null;

	public static APIPaymentActionResult FromGetHistory(APIGetHistoryResult result) {
		if (result == null) {
			return null;
		}

		try {
			JSONObject jsonRoot = new JSONObject();
			JSONObject jsonResult = new JSONObject();
			JSONObject jsonError = new JSONObject();
			
			if (result.isValid())	{
				TransactionItem resultTransaction = null;
				// Only a list of exactly one transaction is used; zero or several are treated as
				// success with no transaction.
				if (result.getTransactions() != null && result.getTransactions().size() == 1)
					resultTransaction = result.getTransactions().get(0);
				
				if (resultTransaction != null) {
					// The transaction's own Result code and message become the error of the built
					// result, so a non-zero code there makes isValid false even though the history
					// request succeeded.
					JSONObject jsonTransResult = resultTransaction.getJSON().getJSONObject("Result");
					
					jsonError.put("Code", jsonTransResult.getInt("Code"));	
					jsonError.put("Message", jsonTransResult.getString("Message"));	

					jsonResult.put(Consts.Transaction, resultTransaction.getJSON());
				} else {
					// In org.json a put with a null value removes the key, so getTransaction on
					// the built result returns null.
					jsonResult.put(Consts.Transaction, null);
					jsonError.put("Code", 0);	
					jsonError.put("Message", "");	
				}
			} else {
				jsonError.put("Code", result.getErrorCode());	
				jsonError.put("Message", result.getErrorMessage());	
			}
			
			jsonResult.put("Error", jsonError);	
			jsonRoot.put("Result", jsonResult);

			return new APIPaymentActionResult(jsonRoot);
		} catch (Exception e) {
			if (PaymentController.DEBUG)
				e.printStackTrace();
		}
		
		return null;
	}
	
	public APIPaymentActionResult(JSONObject source) throws JSONException {
		super(source);
	}
	
	public TransactionItem getTransaction() {
		try {
			if (mTransaction == null) {
				JSONObject jsonTransaction = getJSON().getJSONObject("Transaction");
				mTransaction = new TransactionItem(jsonTransaction);
			}
		} catch (Exception e) {
			return null;
		}
		return mTransaction;
	}
	
	public String getProcessingResult() {
		try {
			if (getJSON().has(Consts.EMVOnlineProcessingResult) && !getJSON().isNull(Consts.EMVOnlineProcessingResult))
				return getJSON().getString(Consts.EMVOnlineProcessingResult);
		} catch (Exception e) {}
		return "";
	}

}
