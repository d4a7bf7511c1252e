package com.garrobex.widget.tags;

/**
 * A view that can show a soft focus: a highlight that marks it without taking the input focus.
 */
public interface SoftFocusable {
    void setSoftFocus(boolean softFocus);
}
