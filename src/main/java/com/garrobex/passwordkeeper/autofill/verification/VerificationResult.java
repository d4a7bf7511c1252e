package com.garrobex.passwordkeeper.autofill.verification;

/**
 * The outcome of an asset links check.
 */
public class VerificationResult {
    /** True if the domain's statement names the app and its signing certificate. */
    public final boolean verified;
    /** Why the app is not verified; null if it is. */
    public final String error;

    public VerificationResult(boolean verified, String error) {
        this.verified = verified;
        this.error = error;
    }
}
