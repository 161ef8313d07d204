/*
 * Parses a transaction-history response into two lazily built, cached lists: completed
 * transactions from "Transactions" and pending ones from "InProcess". Each getter returns null
 * when its array cannot be read, and a failed attempt is retried on the next call.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIGetHistoryResult extends APIResult {
	
	private static class Consts {
		private static final String Transactions = "Transactions";
		private static final String InProcess = "InProcess";
	}

	private static final long serialVersionUID = -1427421327349167049L;
	private ArrayList<TransactionItem> mTransactions;
	private ArrayList<TransactionItem> mInProcess;
	
	public APIGetHistoryResult(JSONObject source) throws JSONException { 
		super(source); 
	}

	public ArrayList<TransactionItem> getTransactions() {
		// An absent or JSON-null Transactions key returns null without parsing, whereas
		// getInProcessTransactions reaches the same null through a caught exception.
		if(mTransactions == null && getJSON().has(Consts.Transactions) && !getJSON().isNull(Consts.Transactions)) {
			try {
				JSONArray jHistory = getJSON().getJSONArray(Consts.Transactions);
				mTransactions = new ArrayList<TransactionItem>(jHistory.length());
				
				for(int i = 0; i < jHistory.length(); i++) {
					JSONObject jItem = jHistory.getJSONObject(i);
					mTransactions.add(new TransactionItem(jItem));
				}				
			} catch(Exception e) { mTransactions = null; }
		}
		return mTransactions;
	}
	
	public ArrayList<TransactionItem> getInProcessTransactions() {
		if(mInProcess == null) {
			try {
				JSONArray jInProcess = getJSON().getJSONArray(Consts.InProcess);
				int inProcessCount = jInProcess.length();
				
				mInProcess = new ArrayList<TransactionItem>(inProcessCount);
				
				for(int i = 0; i < inProcessCount; i++) {
					JSONObject jInProcess_item = jInProcess.getJSONObject(i);
					mInProcess.add(new TransactionItem(jInProcess_item));
				}				
			} catch(Exception e) { mInProcess = null; }
		}
		return mInProcess;
	}
}
