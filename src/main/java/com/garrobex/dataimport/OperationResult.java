package com.garrobex.dataimport;

/** Outcome code for an import or export command. */
public enum OperationResult {
    /** Operation completed normally. */
    OK,
    /** The specified file was not accessible. */
    FILE_NOT_FOUND,
    /** A required password was not provided or was incorrect. */
    BAD_PASSWORD,
    /** The file cannot be imported without upgrading to a newer format. */
    VERSION_UPGRADE,
    /** The operation failed for any reason not covered by the established error codes. */
    OTHER
}
