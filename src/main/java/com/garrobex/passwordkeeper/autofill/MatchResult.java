package com.garrobex.passwordkeeper.autofill;

/**
 * How a record compares with the app, and the web domain it shows, that asks to be filled.
 * The hash results are for records that keep a signing-certificate hash with each package; the
 * app's records keep none, so PKUtil.matchRecord never gives them.
 */
public enum MatchResult {
    /** The app is linked to the record. */
    MATCH_PERFECT_APP,
    /** The app is linked to the record and the web domain is the record's website. */
    MATCH_PERFECT_DOMAIN,
    MATCH_PACKAGE_MISMATCH_HASH,
    MATCH_PACKAGE_NO_HASH,
    /** The app is linked to the record, but the web domain is not its website. */
    MATCH_PACKAGE_NOT_DOMAIN,
    /** The app is not linked to the record. */
    MATCH_NONE
}
