/*
 * Base for JSON-backed entities. Each subclass keeps the raw JSONObject it was built from and
 * reads fields on demand through the typed getters here, which fall back to a default supplied by
 * the caller instead of throwing. Java serialization stores the wrapped object as JSON text and
 * parses it back on read.
 */
package ibox.pro.sdk.external.entities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractEntity implements Serializable {

    private static final long serialVersionUID = 3780267147362035822L;
    private JSONObject mJSON;

    public AbstractEntity(JSONObject json) {
        mJSON = json;
    }

    public JSONObject getJSON() {
        return mJSON;
    }

    /**
     * Writes the wrapped object as one string, which readObject parses back. mJSON must be
     * non-null here, or the toString call fails.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(mJSON.toString());
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        try {
            // If the stored text does not parse, the error is printed and mJSON stays null. Later
            // getters then fall back to their defaults, and toString gives "null".
            mJSON = new JSONObject(in.readObject().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return mJSON == null ? "null" : mJSON.toString();
    }

    /*
    GENERAL
     */
    protected final String getString(String key, String defaultValue) {
        try {
            // The key is read only when it is present and not JSON null. Any exception, such as a
            // type mismatch or a null mJSON, is swallowed and the default is returned.
            if (getJSON().has(key) && !getJSON().isNull(key)) {
                return getJSON().getString(key);
            }
        } catch (Exception e) {
            /* ignored */
        }

        return defaultValue;
    }

    protected final double getDouble(String key, double defaultValue) {
        try {
            if (getJSON().has(key) && !getJSON().isNull(key)) {
                return getJSON().getDouble(key);
            }
        } catch (Exception e) {
            /* ignored */
        }

        return defaultValue;
    }

    protected final int getInt(String key, int defaultValue) {
        try {
            if (getJSON().has(key) && !getJSON().isNull(key)) {
                return getJSON().getInt(key);
            }
        } catch (Exception e) {
            /* ignored */
        }
        return defaultValue;
    }

    protected final Long getLong(String key, Long defaultValue) {
        try {
            if (getJSON().has(key) && !getJSON().isNull(key)) {
                return getJSON().getLong(key);
            }
        } catch (Exception e) {
            /* ignored */
        }
        return defaultValue;
    }

    protected final boolean getBoolean(String key, boolean defaultValue) {
        try {
            if (getJSON().has(key) && !getJSON().isNull(key))
                return getJSON().getBoolean(key);
        } catch (Exception e) {
            /* ignored */
        }
        return defaultValue;
    }

    /**
     * Each element is built through the public constructor of clazz that takes a JSONObject,
     * called via reflection. Any failure returns null rather than a partial list, for example a
     * non-object element or no such constructor. A missing or null key also gives null.
     */
    protected final <T extends AbstractEntity> List<T> getEntityList(String key, Class<T> clazz) {
        try {
            if (getJSON().has(key) && !getJSON().isNull(key)) {
                JSONArray arr = getJSON().getJSONArray(key);
                if (arr != null) {
                    List<T> result = new ArrayList<>(arr.length());
                    for (int i = 0; i < arr.length(); i++) {
                        result.add(clazz.getConstructor(JSONObject.class).newInstance(arr.getJSONObject(i)));
                    }

                    return result;
                }
            }
        } catch (Exception ex) {/* ignored */ }

        return null;
    }
}
