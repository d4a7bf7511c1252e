package com.garrobex.passwordkeeper.autofill.verification;

/**
 * What a web domain's asset links statement has to grant the app.
 */
public enum VerificationScope {
    /** The app may handle all of the domain's links, and so fill in its sign-ins. */
    AllUrls("delegate_permission/common.handle_all_urls");

    /** The relation the statement has to name. */
    public final String relation;

    VerificationScope(String relation) {
        this.relation = relation;
    }
}
