/*
 * Single-method callback that takes one string and returns nothing.
 */
package com.garrobex.concierge;

public interface StringCallback {
    void accept(String input);
}
