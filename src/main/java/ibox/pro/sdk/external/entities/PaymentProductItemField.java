/*
 * Describes one input field of a payment product. It holds titles, a code, an input type,
 * validation hints (mask, regular expression, numeric), receipt-related flags and whether the
 * field is preparable. Each getter reads its key on demand with a fixed default, so a sparse JSON
 * object still yields usable values.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProductItemField extends AbstractEntity {

    public PaymentProductItemField(JSONObject json) {
        super(json);
    }

    /**
     * Uses the same index-based State as PaymentProductItem. A missing key or a value outside
     * State gives DISABLED.
     */
    public PaymentProductItem.State getState() {
        try {
            return PaymentProductItem.State.values()[getJSON().getInt(Consts.State)];
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
            return PaymentProductItem.State.DISABLED;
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
     * A missing FieldTypeID gives TEXT, but a present unknown id such as 3 gives null, because
     * fromInt returns null when no case matches. Callers must therefore handle null.
     */
    public Type getType() {
        try {
            return Type.fromInt(getJSON().getInt(Consts.FieldTypeID));
        } catch (JSONException e) {
            return Type.TEXT;
        }
    }

    public boolean isRequired() {
        // The boolean flags in this class default to false when absent or null, except
        // printInReceipt.
        return getBoolean(Consts.Required, false);
    }

    public String getDefaultValue() {
        return getString(Consts.DefaultValue, "");
    }

    public String getTextMask() {
        return getString(Consts.TextMask, "");
    }

    /**
     * Empty when absent, so a missing pattern cannot be told apart from an explicitly empty one.
     */
    public String getTextRegExp() {
        return getString(Consts.TextRegExp, "");
    }

    public boolean isTextMultiline() {
        return getBoolean(Consts.TextMultiline, false);
    }

    public boolean isReceiptEmail() {
        return getBoolean(Consts.ReceiptEmail, false);
    }

    public boolean isReceiptPhone() {
        return getBoolean(Consts.ReceiptPhone, false);
    }

    /**
     * PaymentProductItem.isPreparable counts these flags to decide whether the whole product is
     * preparable.
     */
    public boolean isPreparable() {
        return getBoolean(Consts.IsPrepareId, false);
    }

    public boolean isUserVisible() {
        return getBoolean(Consts.UserVisible, false);
    }

    public boolean isNumeric() {
        return getBoolean(Consts.IsNumeric, false);
    }

    /**
     * Defaults to true, so a field prints in the receipt unless PrintInReceipt is explicitly
     * false.
     */
    public boolean printInReceipt() {
        return getBoolean(Consts.PrintInReceipt, true);
    }

    public enum Type {

        TEXT(0x01),
        IMAGE(0x02);

        private int type;

        Type(int i) {
            type = i;
        }

        public int intValue() {
            return type;
        }

        /**
         * Maps 1 to TEXT and 2 to IMAGE; every other value returns null rather than a default.
         */
        public static Type fromInt(int i) {
            switch (i) {
                case 0x01:
                    return TEXT;
                case 0x02:
                    return IMAGE;
            }

            return null;
        }
    }

    /**
     * JSON key names; IsPrepareId is the key behind isPreparable.
     */
    private static class Consts {
        private static final String State = "State";
        private static final String Title = "Title";
        private static final String TitleReceipt = "TitleReceipt";
        private static final String Code = "Code";
        private static final String FieldTypeID = "FieldTypeID";
        private static final String Required = "Required";
        private static final String DefaultValue = "DefaultValue";
        private static final String TextMask = "TextMask";
        private static final String TextRegExp = "TextRegExp";
        private static final String TextMultiline = "TextMultiline";
        private static final String ReceiptEmail = "ReceiptEmail";
        private static final String ReceiptPhone = "ReceiptPhone";
        private static final String IsPrepareId = "IsPrepareId";
        private static final String UserVisible = "UserVisible";
        private static final String IsNumeric = "IsNumeric";
        private static final String PrintInReceipt = "PrintInReceipt";
    }
}
