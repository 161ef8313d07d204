/*
 * Result of linking a card, either parsed from a server response or built by FromExtApp from an
 * external-app reader outcome. FromExtApp shapes its JSON like a server reply, with Result holding
 * LinkedCards and Error, so the usual APIResult constructor and getters read it unchanged.
 * getCreatedCards parses the LinkedCards array into LinkedCard objects once and caches them.
 */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.IExternalAppReaderHandler;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APICreateLinkedCardResult extends APIPaymentActionResult {
	
    private static class Consts {
		private static final String LinkedCards = "LinkedCards";
	}

	private ArrayList<LinkedCard> mLinkedCards;

	public static APICreateLinkedCardResult FromExtApp(IExternalAppReaderHandler.PaymentOperationResult result) {
		if (result == null) {
			return null;
		}

		try {
			JSONObject jsonRoot = new JSONObject();
			JSONObject jsonResult = new JSONObject();
			JSONObject jsonError = new JSONObject();
			
			// A success with an empty transaction ID leaves Error without Code, which getErrorCode
			// reads as -1, so isValid is false.
			if (result.isSuccess())	{
				if (StringUtils.isNotEmpty(result.getResultTranID())) {
					
					// Result transaction ID is "<card ID>;<masked PAN>"
					String[] tranCardID = result.getResultTranID().split(";", 2);
					// For "17;****1234" this gives ID "17" and PANMasked "****1234"; a value
					// without a semicolon gives one part, so no LinkedCards is added, yet the
					// error code is still 0.
					if (tranCardID.length == 2) {
						JSONArray jsonCardsArray = new JSONArray();
						JSONObject jsonCard = new JSONObject();
						jsonCard.put("ID", tranCardID[0]);
						jsonCard.put("PANMasked", tranCardID[1]);
						jsonCardsArray.put(jsonCard);
						
						jsonResult.put(Consts.LinkedCards, jsonCardsArray);
						
					}
					jsonError.put("Code", 0);	
					jsonError.put("Message", "");	
				}
			} else {
				jsonError.put("Code", 21500);	
				jsonError.put("Message", result.getErrorMsg());	
			}

			jsonResult.put("Error", jsonError);	
			jsonRoot.put("Result", jsonResult);
			return new APICreateLinkedCardResult(jsonRoot);
			
		} catch (Exception e) {
			if (PaymentController.DEBUG)
				e.printStackTrace();
		}
		
		return null;
	}
	
	public APICreateLinkedCardResult(JSONObject source) throws JSONException {
		super(source);
	}

	public ArrayList<LinkedCard> getCreatedCards() {
		// A failure leaves the list null, so the next call parses again.
		if(mLinkedCards == null) {
			try {
				JSONArray jsonLinkedCardsArray = getJSON().getJSONArray(Consts.LinkedCards);
				
				int linkedCardsCount = jsonLinkedCardsArray.length();
				mLinkedCards = new ArrayList<LinkedCard>(linkedCardsCount);
				
				for(int i = 0; i < linkedCardsCount; i++) {
					JSONObject jsonItem = jsonLinkedCardsArray.getJSONObject(i);
					mLinkedCards.add(new LinkedCard(jsonItem));
				}
			}
			catch(Exception e) { mLinkedCards = null; }
		}
		return mLinkedCards;
	}
	
}
