/*
 * Declares a checked exception that carries no message or cause.
 */
package com.garrobex.data;

/**
 * Extends Exception, so callers must catch or declare it.
 */
public class FieldException extends Exception {

    public FieldException() {
    }
}
