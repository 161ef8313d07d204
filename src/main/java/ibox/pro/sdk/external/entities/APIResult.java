/*
 * Base of the API response types: the constructor keeps only the "Result" object of the reply and
 * throws JSONException when it is missing. The Code inside the Error object decides validity, with
 * 0 meaning success, and getErrorMessage turns code and message into text. Validation entries are
 * parsed lazily into a cached list.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIResult extends AbstractEntity {

	private static class Consts {
		private static final String Result = "Result";
		private static final String ErrorEntity = "Error";
		private static final String ErrorCode = "Code";
		private static final String ErrorMsg = "Message";
		private static final String Validation = "Validation";
	}
	private static final long serialVersionUID = -771842661237716091L;
	private static String MSG_SERVER_ERROR = "Connection error";

	/**
	 * Transient, so after deserialization it is null and is rebuilt from the JSON on the next
	 * getValidation call.
	 */
	private transient ArrayList<Validation> mValidations = null;
	
	public APIResult(JSONObject source) throws JSONException {
		super(source.getJSONObject(Consts.Result));
	}
	
	public int getErrorCode() {
		try {
			
			// A missing Error object or Code, or a non-numeric Code, yields -1.
			return getJSON().getJSONObject(Consts.ErrorEntity).getInt(Consts.ErrorCode);			
		} catch(Exception e) {
			return -1;
		}
	}
	
	public String getErrorMessage() {
		
		try {
			if(getErrorCode() == 0 || getJSON().getJSONObject(Consts.ErrorEntity).isNull(Consts.ErrorMsg)) return "";
			
			return getJSON().getJSONObject(Consts.ErrorEntity).getString(Consts.ErrorMsg);
			
		} catch(Exception e) {
			// Reached when the Error object is missing, where getErrorCode is -1 and the text is
			// just "Connection error"; a missing or JSON-null Message under a present Error
			// returns "" above, since isNull is also true for an absent key.
			return MSG_SERVER_ERROR + (getErrorCode() > 0 ? " (" + getErrorCode() + ")" :  "");
		}		
	}
	
	public ArrayList<Validation> getValidation() {
		if(mValidations == null) {
			try {
				
				JSONArray jVs = getJSON().getJSONArray(Consts.Validation);
				int validations_count = jVs.length();
				
				mValidations = new ArrayList<Validation>(validations_count);
				
				for(int i = 0; i < validations_count; i++) {
					
					JSONObject jV = jVs.getJSONObject(i);
					mValidations.add(new Validation(jV));
				}
				
			} catch(Exception e) { mValidations = null; }			
		}
		return mValidations;
	}
	
	public boolean isValid() {	
		return getErrorCode() == 0; 
	}
	
	public static class Validation {
		
		protected static class Consts {
			protected static final String Message = "Message";
		}

		private JSONObject mJSON;
		
		public Validation(JSONObject source) { mJSON = source; }
		
		public String getMessage() {
			try {
				if(mJSON.has(Consts.Message) && !mJSON.isNull(Consts.Message)) 
					return mJSON.getString(Consts.Message);
			} catch(Exception e) {}
			return "";
		}
	}
}
