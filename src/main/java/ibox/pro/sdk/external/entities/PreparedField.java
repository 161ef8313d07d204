/*
 * Holds one code/value pair read from JSON, with empty strings for missing entries.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class PreparedField extends AbstractEntity {

    private static final class Consts {
        private static final String Code = "Code";
        private static final String Value = "Value";
    }

    public PreparedField(JSONObject json) {
        super(json);
    }

    public String getCode() {
        return getString(Consts.Code, "");
    }

    public String getValue() {
        return getString(Consts.Value, "");
    }

    /**
     * The match ignores case, so "Amount" and "AMOUNT" also count. A missing code reads as "" and
     * gives false.
     */
    public boolean isPaymentAmount() {
        return getCode().equalsIgnoreCase("amount");
    }
}
