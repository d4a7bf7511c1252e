// Stand-in for the maker's analytics client library (com.garrobex.analytics): thrown when an
// event fails validation.
package com.garrobex.analytics.tracking.errors;

public class EventValidationException extends Exception {
    public static final int NO_TRACKER = 1;
    public static final int INVALID_EVENT_NAME = 2;
    public static final int INVALID_ATTRIBUTE_NAME = 3;
    public static final int INVALID_ATTRIBUTE_VALUE = 4;

    private final int code;

    public EventValidationException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
