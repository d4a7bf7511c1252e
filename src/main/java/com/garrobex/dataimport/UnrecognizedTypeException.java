/*
 * Checked exception for unrecognised data types; each constructor sets a fixed or prefixed
 * message.
 */
package com.garrobex.dataimport;

public class UnrecognizedTypeException extends Exception {
    public UnrecognizedTypeException() {
        super("Type not recognized");
    }

    public UnrecognizedTypeException(String message) {
        super("Data type not recognized: " + message);
    }

}
