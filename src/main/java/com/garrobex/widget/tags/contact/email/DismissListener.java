package com.garrobex.widget.tags.contact.email;

/**
 * Told when an EmailContactExpandedArea has been closed.
 */
public interface DismissListener {
    void onDismissed(EmailContactExpandedArea area);
}
