package com.garrobex.passwordkeeper.autofill.verification;

/**
 * A web domain and the app that shows it.
 */
public class VerificationRequest {
    public final String domain;
    public final String packageName;

    public VerificationRequest(String domain, String packageName) {
        this.domain = domain;
        this.packageName = packageName;
    }
}
