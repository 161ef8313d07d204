package ibox.pro.sdk.external.entities;

import java.io.Serializable;

/**
 * Outcome of a terminal settlement. A new result reads as a failure with no message.
 */
public class SettlementResult implements Serializable {

    private boolean success;
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
