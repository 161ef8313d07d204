/*
 * Holds the login, access code and secret key that are sent to the payment app, with setters that
 * return this so calls can be chained. An AccessCode entry in custom params overrides the access
 * code. Equality compares login and access code, and compares the secret key only in some cases.
 */
package ibox.pro.sdk.external.hardware.reader.external_app.softpos;

import ibox.pro.sdk.external.hardware.reader.ISettings;

import java.util.Hashtable;

public class Settings implements ISettings {

    private String login;
    private String accessCode;
    private String secretKey;

    public String getLogin() {
        return login;
    }

    public Settings setLogin(String login) {
        this.login = login;
        return this;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public Settings setAccessCode(String accessCode) {
        this.accessCode = accessCode;
        return this;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Settings setSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    /**
     * Null params leave the settings unchanged. Hashtable holds no null values, so a present key
     * always yields a real object, which is stored in its string form, e.g. Integer 1234 becomes
     * "1234".
     */
    public void updateFromCustomParams(Hashtable<String, Object> customParams) {
        if (customParams == null)
            return;

        if (customParams.containsKey("AccessCode"))
            setAccessCode(String.valueOf(customParams.get("AccessCode")));
    }

    @Override
    public int hashCode() {
        // Concatenation turns a null field into "null", e.g. login "a" with a null access code
        // hashes as "anull". The secret key is left out, and objects that equals treats as equal
        // always share login and access code, so they hash alike.
        return String.valueOf(login + accessCode).hashCode();
    }

    @Override
    public boolean equals(Object checkedSettings) {
        if (checkedSettings == null)
            return false;
        if (checkedSettings == this)
            return true;

        boolean equal = false;
        if (checkedSettings instanceof Settings) {
            Settings settings = (Settings) checkedSettings;
            // When the other login is null, only the access codes are compared, null-safely, and
            // the secret keys are not looked at.
            if (settings.login == null) {
                equal = login == null && (settings.accessCode == null ? accessCode == null : settings.accessCode.equals(accessCode));
            } else if (settings.login.equals(login)) {
                // With matching logins, a null access code on the other side needs a null one
                // here. Equal access codes then lead to a null-safe secret key comparison, and
                // different access codes leave equal false.
                if (settings.accessCode == null) {
                    equal = accessCode == null;
                } else if (settings.accessCode.equals(accessCode) && settings.secretKey == null) {
                    equal = secretKey == null;
                } else if (settings.accessCode.equals(accessCode))
                    equal = settings.secretKey.equals(secretKey);
            }
        }

        return equal;
    }
}
