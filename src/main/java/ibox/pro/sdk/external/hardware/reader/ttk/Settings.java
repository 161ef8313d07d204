/*
 * Holds the login and address of the terminal connection as plain fields. Only equals and hashCode
 * go beyond storage: two instances with the same field values compare equal, so a value check can
 * spot a settings change.
 */
package ibox.pro.sdk.external.hardware.reader.ttk;

import ibox.pro.sdk.external.hardware.reader.ISettings;

import java.util.Objects;

/**
 * Connection and login settings of the TTK terminal; setters return this so calls can be chained.
 * Host and port start at the defaults in Consts.Connection.
 */
public class Settings implements ISettings {

    /**
     * Email, password and posID stay null until set.
     */
    private String email;
    private String password;
    private String posID;
    private String host = Consts.Connection.ADDRESS;
    private int port = Consts.Connection.PORT;

    public String getEmail() {
        return email;
    }

    public Settings setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Settings setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getPosID() {
        return posID;
    }

    public Settings setPosID(String posID) {
        this.posID = posID;
        return this;
    }

    public String getHost() {
        return host;
    }

    public Settings setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public Settings setPort(int port) {
        this.port = port;
        return this;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof also rejects null, and it lets a subclass instance compare equal on these
        // five fields.
        if (!(other instanceof Settings))
            return false;
        Settings settings = (Settings) other;
        // Objects.equals treats two nulls as equal, so two fresh instances compare equal.
        return port == settings.port && Objects.equals(email, settings.email) && Objects.equals(password, settings.password)
                && Objects.equals(posID, settings.posID) && Objects.equals(host, settings.host);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps equal objects in the same
        // hash bucket; changing a field after storing an instance in a HashSet or map key loses
        // it.
        return Objects.hash(email, password, posID, host, port);
    }
}
