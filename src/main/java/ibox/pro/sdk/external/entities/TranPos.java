/*
 * Reads a point-of-sale record's ID, email and name from JSON, returning defaults when a field is
 * missing or JSON null.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class TranPos extends AbstractEntity {

    private static class Consts {
        private static final String Name = "Name";
        private static final String Email = "Email";
        private static final String ID = "ID";
    }

    public TranPos(JSONObject json) {
        super(json);
    }

    /**
     * Returns -1 rather than 0 when the ID is missing, null or unreadable, so a missing ID can be
     * told apart from an ID of 0.
     */
    public int getID() {
        try {
            if (getJSON().has(Consts.ID) && !getJSON().isNull(Consts.ID)) {
                return getJSON().getInt(Consts.ID);
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Email and name both default to an empty string on absence, JSON null or failure.
     */
    public String getEmail() {
        String out = "";
        try {
            if (getJSON().has(Consts.Email) && !getJSON().isNull(Consts.Email)) {
                out = getJSON().getString(Consts.Email);
            }
        } catch (Exception e) {
        }
        return out;
    }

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
}
