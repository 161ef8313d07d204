/*
 * Parses the PreparedFields array of a prepare response into PreparedField objects on the first
 * call and caches the list. Only JSONException is caught, leaving mFields null for a retry; other
 * exceptions reach the caller.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIPrepareResult extends APIResult {

	private static final String PreparedFields = "PreparedFields";
	
	private ArrayList<PreparedField> mFields;
	
	public APIPrepareResult(JSONObject source) throws JSONException {
		super(source);
	}
	
	public List<PreparedField> getFields() {
		if (mFields == null) {
			try {
				JSONArray jsonFieldsArray = getJSON().getJSONArray(PreparedFields);
				int fieldsCount = jsonFieldsArray.length();
				mFields = new ArrayList<PreparedField>(fieldsCount);
				
				for (int i = 0; i < fieldsCount; i++) {
					JSONObject jsonItem = jsonFieldsArray.getJSONObject(i);
					mFields.add(new PreparedField(jsonItem));
				}
			} catch (JSONException e) {
				mFields = null;
			}
		}

		return mFields;
	}
	
}
