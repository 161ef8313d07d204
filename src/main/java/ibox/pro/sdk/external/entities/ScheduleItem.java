/*
 * Wraps a JSON schedule entry and exposes its integer ID and its optional card as a
 * TransactionItem.Card.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class ScheduleItem extends AbstractEntity {

    private static class Consts {
        private static final String ID = "ID";
        private static final String Card = "Card";
    }

    private static final long serialVersionUID = 8124687493877980744L;

    public ScheduleItem(final JSONObject json) {
        super(json);
    }

    /**
     * Returns 0 when the ID is missing or not an integer.
     */
    public int getID() {
        try {
            return getJSON().getInt(Consts.ID);
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Returns null instead of throwing when Card is absent, JSON null or not an object.
     */
    public TransactionItem.Card getCard() {
        try {
            if (getJSON().has(Consts.Card) && !getJSON().isNull(Consts.Card)){
                return new TransactionItem.Card(getJSON().getJSONObject(Consts.Card));
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
