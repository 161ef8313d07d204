/*
 * Reads a tax description (name, rate and code) from its JSON object. Missing or unreadable fields
 * become defaults instead of exceptions.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class Tax extends AbstractEntity {

    private static class Consts {
        private static final String Name = "Name";
        private static final String Rate = "Rate";
        private static final String Code = "Code";
    }

    private static final long serialVersionUID = 1524857794529088922L;

    public Tax(final JSONObject json) {
        super(json);
    }

    /**
     * A missing or JSON-null name gives an empty string; so does a read failure.
     */
    public String getName() {
        String out = "";
        try {
            if (getJSON().has(Consts.Name) && !getJSON().isNull(Consts.Name)) {
                out = getJSON().getString(Consts.Name);
            }
        } catch (Exception e) {
        }
        return out;
    }

    /**
     * The rate defaults to 0 when absent or not numeric, so a missing rate and a zero rate look
     * the same.
     */
    public double getRate() {
        try {
            return getJSON().getDouble(Consts.Rate);
        } catch (Exception e) {
            return 0;
        }
    }
    public String getCode() {
        String out = "";
        try {
            if (getJSON().has(Consts.Code) && !getJSON().isNull(Consts.Code)){
                out = getJSON().getString(Consts.Code);
            }
        } catch (Exception e) {
        }
        return out;
    }
}
