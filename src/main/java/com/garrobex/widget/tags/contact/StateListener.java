package com.garrobex.widget.tags.contact;

/**
 * Callback receiving a boolean value change.
 */
public interface StateListener {
    /**
     * Called with the new boolean value when the state changes.
     */
    void onValueChanged(boolean state);
}
