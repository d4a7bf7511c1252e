package com.garrobex.passwordkeeper.fields;

/**
 * Callbacks from field rows: a value edit keyed by item id, plus focus gained and focus lost.
 */
public interface FieldActionListener {
    void onFieldChanged(long itemId, String value);
    void onFieldFocus();
    void onFieldBlur();
}
