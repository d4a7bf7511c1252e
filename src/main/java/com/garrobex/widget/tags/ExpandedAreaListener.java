package com.garrobex.widget.tags;

/**
 * Implemented by the area shown under an expanded tag; told when the area is closed.
 */
public interface ExpandedAreaListener {
    void onDismiss();
}
