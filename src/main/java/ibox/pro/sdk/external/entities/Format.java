/*
 * Reads currency and amount formatting settings from a JSON object. Every string getter returns an
 * empty string when its key is absent, JSON null or unreadable, and the exponent getter falls back
 * to a fixed default.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class Format extends AbstractEntity {

    private static final long serialVersionUID = -1158004869414945735L;
    /**
     * Value returned by getCurrencyE when CurrencyE is missing or not an integer.
     */
    private static final int DEF_CURRENCY_E = 2;

    public Format(JSONObject json) {
        super(json);
    }

    public String getCurrencySign() {
        String sign = "";

        try {
            // Because the default is an empty string, callers can concatenate the result without a
            // null check.
            if (getJSON().has(Consts.CurrencySign) && !getJSON().isNull(Consts.CurrencySign)) {
                sign = getJSON().getString(Consts.CurrencySign);
            }
        } catch (Exception ex) {
            /* no action */
        }

        return sign;
    }

    public String getCurrencySignSafe() {
        String sign = "";

        try {
            if (getJSON().has(Consts.CurrencySignSafe) && !getJSON().isNull(Consts.CurrencySignSafe)) {
                sign = getJSON().getString(Consts.CurrencySignSafe);
            }
        } catch (Exception ex) {
            /* no action */
        }

        return sign;
    }

    /**
     * Returned as stored; this class does not interpret or validate the pattern.
     */
    public String getAmountFormat() {
        String format = "";

        try {
            if (getJSON().has(Consts.AmountFormat) && !getJSON().isNull(Consts.AmountFormat)) {
                format = getJSON().getString(Consts.AmountFormat);
            }
        } catch (Exception ex) {
            /* no action */
        }

        return format;
    }

    public String getAmountFormatWithoutCurrency() {
        String format = "";

        try {
            if (getJSON().has(Consts.AmountFormatWithoutCurrency) && !getJSON().isNull(Consts.AmountFormatWithoutCurrency)) {
                format = getJSON().getString(Consts.AmountFormatWithoutCurrency);
            }
        } catch (Exception ex) {
            /* no action */
        }

        return format;
    }

    /**
     * For example, {"CurrencyE": 0} returns 0, while {} or {"CurrencyE": null} returns
     * DEF_CURRENCY_E, which is 2.
     */
    public int getCurrencyE() {
        try {
            if (getJSON().has(Consts.CurrencyE) && !getJSON().isNull(Consts.CurrencyE)) {
                return getJSON().getInt(Consts.CurrencyE);
            }
        } catch (Exception ex) {
            /* no action */
        }

        return DEF_CURRENCY_E;
    }

    /**
     * JSON key names read by the getters above; the lookups are case-sensitive.
     */
    private static class Consts {
        private static final String CurrencySign = "CurrencySign";
        private static final String CurrencySignSafe = "CurrencySignSafe";
        private static final String AmountFormat = "AmountFormat";
        private static final String AmountFormatWithoutCurrency = "AmountFormatWithoutCurrency";
        private static final String CurrencyE = "CurrencyE";
    }
}
