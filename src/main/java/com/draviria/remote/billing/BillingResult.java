package com.draviria.remote.billing;

/**
 * Represents the result of an in-app billing process. A result is composed
 * of a response code (an integer) and possibly a message (String). You can
 * get the message by calling {@link #getMessage()}.
 * You can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class BillingResult {
    /**
     * 0 is the only response treated as success.
     */
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // A null or whitespace-only message is replaced by the code's description. Otherwise it
        // becomes "text (response: description)".
        if (message == null || message.trim().length() == 0) {
            this.message = BillingClient.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + BillingClient.getResponseDesc(response) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return True if this was a successful operation, false otherwise.
     */
    public boolean isSuccess() {
        return response == 0;
    }

    /**
     * @return True if this was a failed operation, false otherwise.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Prefixes the message with "IabResult: ".
        return "IabResult: " + getMessage();
    }
}
