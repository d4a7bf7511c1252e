// Stand-in for the client library of the cross-profile agent app, which is not available here.
package com.garrobex.hybridagentclient;

/**
 * Whether the cross-profile agent lets this app reach its other profiles.
 */
public enum CrossProfileState {
    /** Not asked yet. */
    UNKNOWN,
    /** Cross-profile access works. */
    ENABLED,
    /** Cross-profile access does not work now; ask again later. */
    DISABLED_RECHECK
}
