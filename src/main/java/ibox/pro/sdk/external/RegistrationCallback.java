/*
 * Receives the registration result: an ID on success, or an error text.
 */
package ibox.pro.sdk.external;

public interface RegistrationCallback {
    void onFinished(final String registrationID);

    void onFailed(final String errorString);
}
