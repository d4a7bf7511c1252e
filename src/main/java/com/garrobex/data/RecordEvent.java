package com.garrobex.data;

/**
 * Kinds of record events reported to a {@link RecordListener}.
 */
public enum RecordEvent {
    /**
     * A record was added.
     */
    RECORD_ADD,
    /**
     * A record changed.
     */
    RECORD_MODIFY,
    /**
     * A record was deleted.
     */
    RECORD_DELETE,
    /**
     * All records were deleted.
     */
    RECORD_DELETE_ALL,
    /**
     * The contents of the database were wiped.
     */
    DATABASE_WIPED,
    /**
     * An old record was ignored.
     */
    OLD_RECORD_IGNORED
}
