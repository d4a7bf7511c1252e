package com.garrobex.data;

/**
 * Thrown when the subfields of a {@code Field} could not be loaded.
 */
public class SubfieldLoadException extends Exception {
}
