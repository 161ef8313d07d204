/*
 * Exposes a merchant account's profile strings and flags from its JSON, plus three cached
 * structures built from nested arrays: payment options, linked cards, and a map that groups
 * acquirers by payment method. The acquirer map is derived from getPaymentOptions. It resolves
 * each option's input type to a PaymentController.PaymentMethod through a static method invoked by
 * reflection, so that method's name and parameter type must stay in step with PaymentController.
 * Each cache is filled on first success and left null on failure, so a failed build is tried again
 * on the next call.
 */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account extends AbstractEntity {

    /**
     * Cached by getPaymentOptions; it stays null until the array is present and parses.
     */
    private List<PaymentOption> paymentOptions;
    /**
     * For each payment method, maps acquirer code to acquirer name; built once by
     * getAcquirersByMethods.
     */
    private HashMap<PaymentController.PaymentMethod, Map<String, String>> acquirersByMethods;

    private ArrayList<LinkedCard> mLinkedCards;

    private static class Consts {
        private static final String Name = "Name";
        private static final String Email = "Email";
        private static final String TaxID = "TaxID";
        private static final String NfcNotup = "NfcNotup";
        private static final String SingleStepAuth = "SingleStepAuthMode";

        private static final String BranchName = "BranchName";
        private static final String BranchPhone = "BranchPhone";
        private static final String BranchAddress = "BranchAdress";

        private static final String ClientName = "ClientName";
        private static final String ClientLegalName = "ClientLegalName";
        private static final String ClientLegalAddress = "AdressDeJure";
        private static final String ClientRealAddress = "AdressDeFacto";
        private static final String ClientPhone = "ClientPhone";
        private static final String ClientWeb = "ClientWeb";

        private static final String TerminalName = "TerminalName";
        private static final String BankName = "BankName";

        private static final String LinkedCards = "LinkedCards";

        private static final String ID = "ID";

        private static final String PaymentOptions = "PaymentOptions";
    }

    /**
     * Missing or JSON-null values read as an empty string, so none of the profile getters below
     * returns null.
     */
    private String getString(String key) {
        return getString(key, "");
    }

    public String getName() {
        return getString(Consts.Name);
    }

    public String getEmail() {
        return getString(Consts.Email);
    }

    public String getBranchName() {
        return getString(Consts.BranchName);
    }

    public String getBranchPhone() {
        return getString(Consts.BranchPhone);
    }

    public String getBranchAddress() {
        return getString(Consts.BranchAddress);
    }

    public String getClientName() {
        return getString(Consts.ClientName);
    }

    public String getClientLegalName() {
        return getString(Consts.ClientLegalName);
    }

    public String getClientLegalAddress() {
        return getString(Consts.ClientLegalAddress);
    }

    public String getClientRealAddress() {
        return getString(Consts.ClientRealAddress);
    }

    public String getClientPhone() {
        return getString(Consts.ClientPhone);
    }

    public String getClientWeb() {
        return getString(Consts.ClientWeb);
    }

    public String getBankName() {
        return getString(Consts.BankName);
    }

    public String getTerminalName() {
        return getString(Consts.TerminalName);
    }

    public String getTaxID() {
        return getString(Consts.TaxID);
    }

    public boolean getNfcNotup() {
        return getBoolean(Consts.NfcNotup, false);
    }

    /**
     * Behaves like getBoolean(key, false): an absent, null or unreadable value gives false.
     */
    public boolean getSingleStepAuth() {
        try {
            if (getJSON().has(Consts.SingleStepAuth) && !getJSON().isNull(Consts.SingleStepAuth)) {
                return getJSON().getBoolean(Consts.SingleStepAuth);
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Unlike the string getters, this does not check that the key is present first. A missing or
     * non-integer ID is caught and reported as 0.
     */
    public int getID() {
        try {
            return getJSON().getInt(Consts.ID);
        } catch (Exception ex) {
            return 0;
        }
    }

    public Account(JSONObject json) {
        super(json);
    }

    public HashMap<PaymentController.PaymentMethod, Map<String, String>> getAcquirersByMethods() {

        // getPaymentOptions is called for its side effect of filling paymentOptions, which the
        // loop then reads directly. If no options are present, the map stays null.
        if (acquirersByMethods == null && getPaymentOptions() != null) {
            try {

                acquirersByMethods = new HashMap<>();

                // use java reflection to have access to private method
                Method fromIdMethod = PaymentController.PaymentMethod.class.getDeclaredMethod("FromInputType", new Class[]{PaymentController.PaymentInputType.class});
                // The method is found by name. If its name or parameter type changes, the lookup
                // throws, the catch below resets the map to null, and the next call tries again.
                fromIdMethod.setAccessible(true);

                for (PaymentOption paymentOption : paymentOptions) {
                    // Options without a recognisable input type are skipped before the reflective
                    // call.
                    if (paymentOption.getInputType() == null) continue;

                    PaymentController.PaymentMethod method =
                            (PaymentController.PaymentMethod) fromIdMethod.invoke(null, paymentOption.getInputType());

                    // A null method is never stored as a key, so containsKey fails and the else-if
                    // drops that option. When two options share a method and a code, the later
                    // acquirer name overwrites the earlier one.
                    if (acquirersByMethods.containsKey(method)) {
                        acquirersByMethods.get(method).put(paymentOption.getCode(), paymentOption.getAcquirerName());
                    } else if (method != null) {
                        HashMap<String, String> acquirers = new HashMap<>();
                        acquirers.put(paymentOption.getCode(), paymentOption.getAcquirerName());
                        acquirersByMethods.put(method, acquirers);
                    }
                }
            } catch (Exception e) {
                // Any failure discards the partly filled map, so callers see either a complete map
                // or null.
                e.printStackTrace();
                acquirersByMethods = null;
            }
        }

        return acquirersByMethods;
    }

    public List<PaymentOption> getPaymentOptions() {

        // A missing or JSON-null key leaves the field null, so each later call checks the JSON
        // again.
        if (paymentOptions == null) {
            try {
                if (getJSON().has(Consts.PaymentOptions) && !getJSON().isNull(Consts.PaymentOptions)) {

                    JSONArray ja = getJSON().getJSONArray(Consts.PaymentOptions);

                    paymentOptions = new ArrayList<>(ja.length());
                    for (int i = 0; i < ja.length(); i++) {
                        paymentOptions.add(new PaymentOption(ja.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                // A malformed element discards the whole list rather than returning the options
                // read so far.
                paymentOptions = null;
            }
        }

        return paymentOptions;
    }

    public ArrayList<LinkedCard> getLinkedCards() {
        // Unlike getPaymentOptions, there is no presence check here: a missing LinkedCards key
        // throws, is caught and yields null. A bad element also nulls the whole list.
        if (mLinkedCards == null) {
            try {
                JSONArray js = getJSON().getJSONArray(Consts.LinkedCards);
                int size = js.length();
                mLinkedCards = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    mLinkedCards.add(new LinkedCard(js.getJSONObject(i)));
                }
            } catch (Exception e) {
                mLinkedCards = null;
            }
        }

        return mLinkedCards;
    }

    /**
     * One entry of the PaymentOptions array, holding an input-type id, an acquirer code and an
     * acquirer name, each null when absent.
     */
    public static class PaymentOption extends AbstractEntity {
        private static final long serialVersionUID = -683619597083571834L;

        private static class Consts {
            private static final String Id = "Id";
            private static final String Code = "AcquirerCode";
            private static final String AcquirerName = "AcquirerName";
        }

        public PaymentOption(JSONObject json) {
            super(json);
        }

        public PaymentController.PaymentInputType getInputType() {
            try {
                // The numeric Id is converted by PaymentInputType.fromValue. A missing key, a null
                // value or a conversion error returns null, which getAcquirersByMethods treats as
                // a reason to skip the option.
                if (getJSON().has(Consts.Id) && !getJSON().isNull(Consts.Id)) {
                    return PaymentController.PaymentInputType
                            .fromValue(getJSON().getInt(Consts.Id));
                }
            } catch (Exception e) {
                return null;
            }

            return null;
        }

        public String getCode() {

            try {
                if (getJSON().has(Consts.Code) && !getJSON().isNull(Consts.Code)) {
                    return getJSON().getString(Consts.Code);
                }
            } catch (JSONException e) {
                return null;
            }

            return null;
        }

        public String getAcquirerName() {

            try {
                if (getJSON().has(Consts.AcquirerName) && !getJSON().isNull(Consts.AcquirerName)) {
                    return getJSON().getString(Consts.AcquirerName);
                }
            } catch (JSONException e) {
                return null;
            }

            return null;
        }
    }
}
