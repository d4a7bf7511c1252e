package com.garrobex.passwordkeeper.fields;

/**
 * Callbacks from field rows: a website row clicked (with its field id and address), the add-app
 * button pressed, and a list field changed.
 */
public interface FieldActionListener {
    void onWebsiteClicked(long fieldId, String website);
    void onAddAppClicked();
    void onListChanged();
}
