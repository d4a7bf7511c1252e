package com.garrobex.data;

/**
 * This enum describes the different types of records supported by the system.
 */
public enum RecordType {
    /**
     * Rows store the ordinal, so reordering these constants would change how stored records are
     * read.
     */
    PASSWORD,
    NOTE,
    CLIPBOARD,
    LIST
}
