package com.garrobex.passwordkeeper.autofill.verification;

/**
 * Receives the outcome of a check, on the main thread.
 */
public interface VerificationCallback<T> {

    void onResult(T result);

    /**
     * The check could not be made, e.g. the statement could not be fetched or read.
     *
     * @param template a String.format template of the message
     * @param args     its arguments
     */
    void onError(String template, Object... args);
}
