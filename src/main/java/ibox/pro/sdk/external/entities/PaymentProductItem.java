/*
 * Describes a payment product: its titles, its code, which payment types it applies to, its
 * recurrent mode and the list of input fields it expects. The field list is parsed from the
 * FieldsDesc array once and cached. isPreparable counts the fields flagged as preparable on its
 * first call and reuses that count. State and RecurrentMode are stored as enum indexes, while
 * Apply is matched by explicit code, with BOTH as the fallback.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProductItem extends AbstractEntity {
    private ArrayList<PaymentProductItemField> mFields;

    /**
     * Cached by isPreparable; null means the fields have not been counted yet.
     */
    private Integer preparableFieldsCount = null;

    private static class Consts {
        private static final String State = "State";
        private static final String Title = "Title";
        private static final String TitleReceipt = "TitleReceipt";
        private static final String Code = "Code";
        private static final String Apply = "Apply";
        private static final String Fields = "FieldsDesc";
        private static final String PreparableEditable = "PreparableEditable";
        private static final String RecurrentMode = "RecurrentMode";
        private static final String PrepareOptional = "PrepareOptional";
    }

    /**
     * Unlike the JSONObject constructor, this one throws if the text is not a valid JSON object.
     */
    public PaymentProductItem(String json) throws JSONException {
        super(new JSONObject(json));
    }

    public PaymentProductItem(JSONObject json) {
        super(json);
    }

    public State getState() {
        try {
            return State.values()[getJSON().getInt(Consts.State)];
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
            return State.DISABLED;
        }
    }

    public String getTitle() {
        return getString(Consts.Title, "");
    }

    public String getTitleReceipt() {
        return getString(Consts.TitleReceipt, "");
    }

    public String getCode() {
        return getString(Consts.Code, "");
    }

    /**
     * A missing Apply gives BOTH, and so does an unknown code. For example, 2 gives RECURRENT, 0
     * gives NONE and 3 gives BOTH.
     */
    public PaymentType getApply() {
        try {
            return PaymentType.fromValue(getJSON().getInt(Consts.Apply));
        } catch (JSONException e) {
            return PaymentType.BOTH;
        }
    }

    public ArrayList<PaymentProductItemField> getFields() {
        if (mFields == null) {
            try {
                JSONArray js = getJSON().getJSONArray(Consts.Fields);
                mFields = new ArrayList<>(js.length());
                for (int i = 0; i < js.length(); i++) {
                    mFields.add(new PaymentProductItemField(js.getJSONObject(i)));
                }
            } catch (JSONException e) {
                // A missing FieldsDesc or a bad element leaves the list null, so the next call
                // tries again.
                mFields = null;
            }
        }

        return mFields;
    }

    public boolean isPreparableEditable() {
        try {
            return getJSON().getBoolean(Consts.PreparableEditable);
        } catch (JSONException ex) {
            return false;
        }
    }

    public boolean prepareOptional() {
        try {
            return getJSON().getBoolean(Consts.PrepareOptional);
        } catch (JSONException ex) {
            return false;
        }
    }

    public boolean isPreparable() {
        // calculate preparable fields from payment product item
        if (preparableFieldsCount == null) {
            // The count is fixed once computed. If getFields returns null now, the item stays
            // non-preparable for this object's lifetime, even though getFields itself would try
            // again.
            preparableFieldsCount = 0;
            ArrayList<PaymentProductItemField> fields = getFields();
            if (fields != null && fields.size() > 0) {
                for (PaymentProductItemField field : fields) {
                    if (field.isPreparable()) {
                        preparableFieldsCount++;
                    }
                }
            }
        }
        return preparableFieldsCount > 0;
    }

    public RecurrentMode getRecurrentMode() {
        try {
            // Index into RecurrentMode: 0 is UNDEFINED, 1 is SIMPLE and 2 is MANAGED. Any other
            // value, or a missing key, gives UNDEFINED.
            return RecurrentMode.values()[getJSON().getInt(Consts.RecurrentMode)];
        } catch (Exception e) {
            return RecurrentMode.UNDEFINED;
        }
    }

    public enum PaymentType {
        PAYMENT(1),
        RECURRENT(2),
        /**
         * 0xffff (65535) is the code for BOTH; fromValue also returns BOTH for any code it cannot
         * match.
         */
        BOTH(0xffff),
        NONE(0x0);

        private int value;

        PaymentType(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

        public static PaymentType fromValue(int needle) {
            for (int i = 0; i < values().length; i++) {
                if (values()[i].value == needle) {
                    return values()[i];
                }
            }

            return BOTH;
        }
    }

    public enum State {
        DISABLED,
        ENABLED
    }

    public enum RecurrentMode {
        UNDEFINED,
        SIMPLE,
        MANAGED
    }
}
