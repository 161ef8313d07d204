/*
 * Describes a card linked to an account, built from one element of Account's LinkedCards array.
 * PAN ending, masked PAN and BIN come from a nested "Card" object when it parses, and otherwise
 * from flat keys on this object. The id, state, deletion flag, balance and verification status are
 * read directly, each with a fixed fallback.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedCard extends AbstractEntity {

    /**
     * Rebuilt by every getCard call, so it holds only the most recent parse result and does not
     * act as a cache.
     */
    private TransactionItem.Card mCard;

    static class Consts {

        static final String ID = "ID";
        static final String PANMasked = "PANMasked";
        private static final String PANEnding = "PANEnding";
        private static final String Alias = "Alias";
        private static final String BIN = "BIN";

        private static final String State = "State";
        private static final String Deleted = "Deleted";
        private static final String Balance = "Balance";

        private static final String Status = "Status";
    }

    public LinkedCard(JSONObject json) {
        super(json);
    }

    /**
     * Each call parses "Card" again; getPANEnding, getPanMasked and getBin each call it twice on
     * the Card path.
     */
    private TransactionItem.Card getCard() {
        try {
            mCard = new TransactionItem.Card(getJSON().getJSONObject("Card"));
        } catch (Exception e) {
            mCard = null;
        }

        return mCard;
    }

    public int getID() {
        try {
            return getJSON().getInt(Consts.ID);
        } catch (JSONException e) {// ignored
        }

        return 0;
    }

    public State getState() {
        try {
            // State is stored as an index into the enum: 0 gives DISABLED and 1 gives ENABLED. A
            // missing key, or an index such as 2, falls into the catch and gives DISABLED.
            return State.values()[getJSON().getInt(Consts.State)];
        } catch (Exception e) {
            return State.DISABLED;
        }
    }

    public boolean isDeleted() {
        try {
            return getJSON().getBoolean(Consts.Deleted);
        } catch (JSONException e) {// ignored
        }

        return false;
    }

    public String getAlias() {
        try {
            // A blank alias such as "   " counts as missing. With a PAN ending of 1234 the result
            // is "**** 1234"; with no ending at all it is "**** ".
            if (getJSON().has(Consts.Alias) && !getJSON().isNull(Consts.Alias) &&
                    getJSON().getString(Consts.Alias).trim().length() != 0) {
                return getJSON().getString(Consts.Alias);
            }

            return "**** " + getPANEnding();
        } catch (JSONException e) {
            return "";
        }
    }

    public String getPANEnding() {
        if (getCard() == null) {
            String string = "";
            try {
                if (getJSON().has(Consts.PANEnding) && !getJSON().isNull(Consts.PANEnding)) {
                    string = getJSON().getString(Consts.PANEnding);
                }
            } catch (JSONException e) {// ignored
            }


            return string;
        } else {
            return getCard().getPanEnding();
        }
    }

    public String getPanMasked() {
        if (getCard() == null) {
            String string = "";

            try {
                if (getJSON().has(Consts.PANMasked) && !getJSON().isNull(Consts.PANMasked)) {
                    string = getJSON().getString(Consts.PANMasked);
                }
            } catch (Exception e) { /* ignored */ }

            return string;
        } else {
            return getCard().getPanMasked();
        }
    }

    /**
     * A missing or non-numeric Balance reads as 0, which cannot be told apart from a real zero
     * balance.
     */
    public double getBalance() {
        try {
            return getJSON().getDouble(Consts.Balance);
        } catch (Exception e) {/* ignored */}

        return 0;
    }

    public String getBin() {
        if (getCard() == null) {
            String string = "";
            try {
                if (getJSON().has(Consts.BIN) && !getJSON().isNull(Consts.BIN)) {
                    {
                        string = getJSON().getString(Consts.BIN);
                    }
                }
            } catch (Exception e) {/* ignored */}

            return string;
        } else {
            return getCard().getBin();
        }
    }

    public Status getStatus() {
        try {
            // A missing key gives null, and so does any number other than 1, 2, 3 or 10, because
            // FromInt returns null when nothing matches.
            return Status.FromInt(getJSON().getInt(Consts.Status));
        } catch (Exception e) {
            return null;
        }
    }

    public enum State {
        DISABLED,
        ENABLED
    }

    /**
     * The codes are sparse: FAILED_TO_VERIFY is 10, not 4. So the value field, not the ordinal, is
     * what maps JSON to the enum.
     */
    public enum Status {
        CREATED(1),
        VERIFYING(2),
        VERIFIED(3),
        FAILED_TO_VERIFY(10);

        int value;

        Status(int val) {
            value = val;
        }

        public static Status FromInt(int value) {
            for (Status status : Status.values()) {
                if (status.value == value) {
                    return status;
                }
            }

            return null;
        }
    }
}
