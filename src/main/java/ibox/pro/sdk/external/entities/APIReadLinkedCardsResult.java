/*
 * Reads the linked cards from the LinkedCards array of a response, building the LinkedCard list
 * once and caching it. Any exception while parsing leaves the list null, so the caller gets null
 * and the next call parses again.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIReadLinkedCardsResult extends APIResult {

    private static class Consts {
		private static final String LinkedCards = "LinkedCards";
	}

	private ArrayList<LinkedCard> mLinkedCards;
	
	public APIReadLinkedCardsResult(JSONObject source) throws JSONException {
		super(source);
	}
	
	public ArrayList<LinkedCard> getLinkedCards() {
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
