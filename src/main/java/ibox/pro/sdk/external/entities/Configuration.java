package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader configurations known for particular devices, keyed by "manufacturer model". The default
 * set is empty, so every device gets null, which means the reader's own configuration is kept.
 */
public class Configuration extends AbstractEntity {

    private static final String DEFAULT = "{}";

    public Configuration(JSONObject json) {
        super(json);
    }

    public static Configuration getDefault() throws JSONException {
        return new Configuration(new JSONObject(DEFAULT));
    }

    public String getConfiguration(String manufacturer, String model) {
        return getString(manufacturer + " " + model, null);
    }
}
