package com.garrobex.data;

/**
 * An unchecked exception that indicates an invalid state within the application.
 */
public class InvalidStateException extends RuntimeException {

    /**
     * Creates a new {@code InvalidStateException} with the supplied error message.
     *
     * @param errorMessage the error message
     */
    InvalidStateException(String errorMessage) {
        // The constructor is package-private, so only classes in this package can create this
        // exception.
        super(errorMessage);
    }

}
