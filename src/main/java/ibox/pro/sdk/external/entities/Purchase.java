/*
 * Represents one purchase line backed by a JSON object that may use either named keys (Title,
 * Price, Quantity, TitleAmount, TaxCode, SKU) or numeric tag keys. The Build factories write that
 * JSON: one uses named keys, and one uses numeric tags taken from a map. The getters read it back.
 * getTags merges both layouts into one map from tag number to text, translating named keys and the
 * first named tax code. The title, price, quantity and amount getters look there first and fall
 * back to the named key. getTags and getTaxCodes cache their results and call each other while
 * building.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Purchase extends AbstractEntity {

    /**
     * Tag numbers used both as JSON keys and as getTags map keys. SKU is negative, so it never
     * matches a numeric key that getTags keeps, and Build(Map) writes it under the SKU name
     * instead.
     */
    public static class Tags {
        public static final int Title = 1030;
        public static final int Price = 1079;
        public static final int Quantity = 1023;
        public static final int TitleAmount = 1043;
        public static final int VAT = 1199;
        public static final int SKU = -1000;
    }

    /**
     * Tax code strings of the named-key layout; getTags and getTaxCodes translate between these
     * and VAT tag values 1 to 6.
     */
    public static class TaxCode {
        public static final String VAT_18 = "VAT1800";
        public static final String VAT_20 = "VAT2000";
        public static final String VAT_10 = "VAT1000";
        public static final String VAT_120 = "VAT2000_12000";
        public static final String VAT_110 = "VAT1000_11000";
        public static final String VAT_0 = "VAT0000";
        public static final String VAT_NA = "VATNA";
    }

    private static class Consts {
        private static final String Title = "Title";
        private static final String Price = "Price";
        private static final String Quantity = "Quantity";
        private static final String SKU = "SKU";
        private static final String TaxCode = "TaxCode";
        private static final String TitleAmount = "TitleAmount";
    }

    private static final long serialVersionUID = 3770918817467324675L;

    /**
     * Filled on the first successful getTaxCodes call and returned as is afterwards; it stays null
     * after a JSONException, so the next call tries again.
     */
    private ArrayList<String> mTaxCodes;
    /**
     * Tag number to string value, filled lazily by getTags; null before the first call and after a
     * JSONException.
     */
    private HashMap<Integer, String> mTags;

    /**
     * Create a new Purchase
     * @param title Title
     * @param price Price
     * @param qty Quantity
     * @param titleAmount purchase amount
     * @param taxCodes list of tax codes
     * @return a new purchase
     */
    public static Purchase Build(final String title, final double price, final double qty, final Double titleAmount, final List<String> taxCodes) {
        return Build(title, price, qty, titleAmount, taxCodes, null);
    }

    /**
     * Create a new Purchase
     * @param title Title
     * @param price Price
     * @param qty Quantity
     * @param titleAmount purchase amount
     * @param taxCodes list of tax codes
     * @param sku SKU
     * @return a new purchase
     */
    public static Purchase Build(final String title, final double price, final double qty, final Double titleAmount, final List<String> taxCodes, final String sku) {
        try {
            final JSONObject json = new JSONObject();
            json.put(Consts.Title, title);
            json.put(Consts.Price, price);
            json.put(Consts.Quantity, qty);
            // A null SKU or title amount is left out entirely, so getSKU then returns an empty
            // string and getTitleAmount returns null.
            if (sku != null) {
                json.put(Consts.SKU, sku);
            }
            if (titleAmount != null) {
                json.put(Consts.TitleAmount, titleAmount);
            }
            json.put(Consts.TaxCode, new JSONArray(taxCodes));
            return new Purchase(json);
        } catch (final JSONException e) {
            // JSONObject.put throws for a NaN or infinite price or quantity, which ends up here as
            // a null result rather than an exception.
            return null;
        }
    }

    /**
     * Create a new Purchase
     * @param tags collection of tags.
     * @return a new purchase
     * @throws IllegalArgumentException if a tag value is not a String, Integer or Double
     */
    public static Purchase Build(final Map<Integer, Object> tags) throws IllegalArgumentException {
        if (tags != null) {
            try {
                final JSONObject json = new JSONObject();
                for (final Map.Entry<Integer, Object> e : tags.entrySet()) {
                    // The key is unboxed and compared as an int. The SKU goes under its name
                    // because getTags drops negative numeric keys.
                    if (e.getKey() == Tags.SKU){
                        json.put(Consts.SKU, (String) e.getValue());
                    } else {
                        // Other tags are keyed by their number as text, e.g. 1079 becomes "1079",
                        // which getTags parses back to the integer.
                        final String tag = e.getKey().toString();
                        final Object value = e.getValue();
                        if (value instanceof String) {
                            json.put(tag, (String) value);
                        } else if (value instanceof Integer) {
                            json.put(tag, ((Integer) value).intValue());
                        } else if (value instanceof Double) {
                            json.put(tag, ((Double) value).doubleValue());
                        } else {
                            // Any other value type, such as Long or Float, aborts the whole build
                            // and no purchase is returned.
                            throw new IllegalArgumentException("invalid tag class");
                        }
                    }
                }
                return new Purchase(json);
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public Purchase(final JSONObject json) {
        super(json);
    }

    /**
     * Reads the Title tag when getTags has it. That also covers a named Title key, since getTags
     * maps it to the same tag. Otherwise it reads the named key, defaulting to an empty string.
     */
    public String getTitle() {
        if (getTags() != null && getTags().containsKey(Tags.Title)) {
            //new format
            try {
                return getTags().get(Tags.Title);
            } catch (Exception e) {
                return "";
            }
        } else {
            return getString(Consts.Title, "");
        }
    }

    /**
     * Parses the Price tag text as a double and returns 0 if it does not parse. The named-key read
     * only runs when getTags failed or found no price.
     */
    public double getPrice() {
        if (getTags() != null && getTags().containsKey(Tags.Price)) {
            //new format
            try {
                return Double.parseDouble(getTags().get(Tags.Price));
            } catch (Exception e) {
                return 0;
            }
        } else {
            return getDouble(Consts.Price, 0);
        }
    }

    public double getQuantity() {
        if (getTags() != null && getTags().containsKey(Tags.Quantity)) {
            //new format
            try {
                return Double.parseDouble(getTags().get(Tags.Quantity));
            } catch (Exception e) {
                return 0;
            }
        } else {
            return getDouble(Consts.Quantity, 0);
        }
    }

    /**
     * Returns a boxed value, so a missing, JSON-null or unparsable amount comes back as null
     * rather than 0.
     */
    public Double getTitleAmount() {
        try {
            if (getTags() != null && getTags().containsKey(Tags.TitleAmount)) {
                return Double.parseDouble(getTags().get(Tags.TitleAmount));
            } else if (getJSON().has(Consts.TitleAmount) && !getJSON().isNull(Consts.TitleAmount)) {
                return getJSON().getDouble(Consts.TitleAmount);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public List<String> getTaxCodes() {
        if (mTaxCodes == null) {
            // The raw JSON key must exist here. A VAT tag that getTags derived from the TaxCode
            // array does not count, so such purchases keep reading the array and keep every code,
            // not just the first.
            if (getTags() != null && getTags().containsKey(Tags.VAT) && getJSON().has(String.valueOf(Tags.VAT))) {
                //new format
                mTaxCodes = new ArrayList<>(1);
                int enumVal = Integer.parseInt(getTags().get(Tags.VAT));
                // A value outside 1 to 6 leaves the list empty rather than null.
                switch (enumVal) {
                    case 1: {
                        // Value 1 maps to VAT_20 or VAT_18 depending on the current year on the
                        // device clock, so the same purchase can give different codes at different
                        // times.
                        Calendar calendar = Calendar.getInstance();
                        if (calendar.get(Calendar.YEAR) >= 2019) {
                            mTaxCodes.add(TaxCode.VAT_20);
                        } else {
                            mTaxCodes.add(TaxCode.VAT_18);
                        }
                        break;
                    }
                    case 2: {
                        mTaxCodes.add(TaxCode.VAT_10);
                        break;
                    }
                    case 3: {
                        mTaxCodes.add(TaxCode.VAT_120);
                        break;
                    }
                    case 4: {
                        mTaxCodes.add(TaxCode.VAT_110);
                        break;
                    }
                    case 5: {
                        mTaxCodes.add(TaxCode.VAT_0);
                        break;
                    }
                    case 6: {
                        mTaxCodes.add(TaxCode.VAT_NA);
                        break;
                    }
                }
            } else {
                //old format
                try {
                    // Copies the TaxCode array entries in order; a missing key throws
                    // JSONException and the field is set back to null.
                    JSONArray taxCodes = getJSON().getJSONArray(Consts.TaxCode);
                    mTaxCodes = new ArrayList<>(taxCodes.length());
                    for (int i = 0; i < taxCodes.length(); i++) {
                        mTaxCodes.add(taxCodes.getString(i));
                    }
                } catch (JSONException e) {
                    mTaxCodes = null;
                }
            }
        }
        return mTaxCodes;
    }

    /**
     * Looks only at the named SKU key, which is where both Build factories store it.
     */
    public String getSKU() {
        return getString(Consts.SKU, "");
    }

    /**
     * Turns each non-null JSON entry into a pair of tag number and string value. Numeric keys are
     * kept only when positive; known names map to their tags; anything else is skipped.
     */
    public HashMap<Integer, String> getTags() {
        if (mTags == null) {
            try {
                // The map is assigned before the loop so that getTaxCodes, called below, gets this
                // partial map back from getTags instead of starting a second build.
                mTags = new HashMap<>();
                Iterator<String> keys = getJSON().keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!getJSON().isNull(key)) {
                        int tag;
                        try {
                            // A numeric key is stored unconditionally. So if the JSON holds both
                            // "1030" and "Title", the numeric value ends up in the map whichever
                            // key the iterator returns first.
                            tag = Integer.parseInt(key);
                        } catch (NumberFormatException e) {
                            // A named key is used only while its tag is still absent, so it never
                            // replaces a value taken from a numeric key.
                            if (key.equalsIgnoreCase(Consts.Title) && !mTags.containsKey(Tags.Title)) {
                                tag = Tags.Title;
                            } else if (key.equalsIgnoreCase(Consts.Price) && !mTags.containsKey(Tags.Price)) {
                                tag = Tags.Price;
                            } else if (key.equalsIgnoreCase(Consts.Quantity) && !mTags.containsKey(Tags.Quantity)) {
                                tag = Tags.Quantity;
                            } else if (key.equalsIgnoreCase(Consts.TitleAmount) && !mTags.containsKey(Tags.TitleAmount)) {
                                tag = Tags.TitleAmount;
                            } else if (key.equalsIgnoreCase(Consts.TaxCode) && !mTags.containsKey(Tags.VAT)) {
                                // The TaxCode entry itself is not stored; only a VAT tag for its
                                // first code is added. Example: ["VAT1000", "VAT0000"] gives VAT
                                // value 2, and an unknown first code adds nothing.
                                tag = 0;
                                //let's parse tax codes from old format; only the first code is mapped
                                List<String> taxCodes = getTaxCodes();
                                if (taxCodes != null && taxCodes.size() > 0) {
                                    String tc = taxCodes.iterator().next();
                                    int enumVal = 0;
                                    if (tc.equals(TaxCode.VAT_18) || tc.equals(TaxCode.VAT_20)) {
                                        enumVal = 1;
                                    } else if (tc.equals(TaxCode.VAT_10)) {
                                        enumVal = 2;
                                    } else if (tc.equals(TaxCode.VAT_120)) {
                                        enumVal = 3;
                                    } else if (tc.equals(TaxCode.VAT_110)) {
                                        enumVal = 4;
                                    } else if (tc.equals(TaxCode.VAT_0)) {
                                        enumVal = 5;
                                    } else if (tc.equals(TaxCode.VAT_NA)) {
                                        enumVal = 6;
                                    }
                                    if (enumVal > 0) {
                                        mTags.put(Tags.VAT, String.valueOf(enumVal));
                                    }
                                }
                            } else {
                                tag = 0;
                            }
                        }
                        if (tag > 0) {
                            String value = getJSON().getString(key);
                            mTags.put(tag, value);
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSONException discards the partial map, so callers get null and the next call
                // rebuilds it from scratch.
                mTags = null;
            }
        }
        return mTags;
    }
}
