/*
 * Wraps the authentication response and reads account, tax, product and format data from it on
 * demand. getAccount builds a fresh Account from the "Account" object on each call and returns
 * null when that object is absent or unreadable. The product list and the format are parsed once
 * and then cached, while the tax ID is looked up on every call.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIAuthResult extends APIResult {
	
	private static class Consts {
		private static final String ClientTaxID = "TaxID";
		private static final String Account = "Account";
		private static final String Format = "Format";
		private static final String Transactions = "Transactions";
		private static final String ProductsDesc = "ProductsDesc";
	}

	private ArrayList<PaymentProductItem> mProducts;
	private Format format;

	public APIAuthResult(JSONObject source) throws JSONException {
		super(source);
	}
	
	public Account getAccount() {
		try {
			return new Account(getJSON().getJSONObject(Consts.Account));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Prefers the account tax ID; if that is null or blank, it falls back to Client.TaxID. Any
	 * failure, such as a missing Client object, yields "", and a Client without TaxID leaves the
	 * blank account value.
	 */
	public String getTaxID() {
		String taxID = "";
		try {
			Account account = getAccount();
			String accountTaxID = account != null ? account.getTaxID() : "";
			if ((accountTaxID == null) || (accountTaxID.trim().length() == 0)) {
				JSONObject jsonClient = getJSON().getJSONObject("Client");
				if (jsonClient != null && jsonClient.has(Consts.ClientTaxID) && !jsonClient.isNull(Consts.ClientTaxID))
					return jsonClient.getString(Consts.ClientTaxID);
			}
			taxID = accountTaxID;
		} catch (Exception e) {}
		return taxID;
	}
	
	public ArrayList<PaymentProductItem> getProducts() {
		// A failed parse leaves mProducts null, so the next call tries again.
		if(mProducts == null) {
			try {
				JSONArray jsonProducts = getJSON().getJSONArray(Consts.ProductsDesc);
				int productsCount = jsonProducts.length();
				mProducts = new ArrayList<PaymentProductItem>(productsCount);
				
				for (int i = 0; i < productsCount; i++) {
					JSONObject jsonItem = jsonProducts.getJSONObject(i);
					mProducts.add(new PaymentProductItem(jsonItem));
				}
			} catch(Exception e) { 
				mProducts = null; 
			}
		}
		return mProducts;
	}
	
	public Format getFormat() {
		try {
			if (format == null) {
				// A missing account throws a NullPointerException, which is caught below and
				// leaves the format null.
				JSONObject jsonFormat = getAccount().getJSON().getJSONObject(Consts.Format);
				
			    format = new Format(jsonFormat);
			}
		} catch (Exception e) {
			format = null;
		}
		
	    return format;
	}
	
}
