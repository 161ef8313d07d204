/*
 * Reads one tax contribution (name, code, rate and a total stored under the TotalTax key) from
 * JSON. Each getter falls back to a default on any failure.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class TaxContribution extends AbstractEntity {

    private static class Consts {
        private static final String Name = "Name";
        private static final String Code = "Code";
        private static final String Total = "TotalTax";
        private static final String Rate = "Rate";
    }

    private static final long serialVersionUID = -6235170990003842123L;

    public TaxContribution(final JSONObject json) {
        super(json);
    }

    /**
     * Any failure, including a missing key, gives an empty string.
     */
    public String getName() {
        try {
            return getJSON().getString(Consts.Name);
        } catch (Exception e) {
        }
        return "";
    }

    public String getCode() {
        try {
            return getJSON().getString(Consts.Code);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The total is read from the TotalTax key, not from a key named Total; failures give 0.
     */
    public double getTotal() {
        try {
            return getJSON().getDouble(Consts.Total);
        } catch (Exception e) {

        }
        return 0;
    }

    public double getRate() {
        try {
            return getJSON().getDouble(Consts.Rate);
        } catch (Exception e) {

        }
        return 0;
    }
}
