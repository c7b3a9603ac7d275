package com.draviria.remote.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 */
public class BillingException extends Exception {
    /**
     * Leaves the message null.
     */
    public BillingException() {
    }

    public BillingException(String message) {
        super(message);
    }
}
