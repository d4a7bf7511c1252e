package com.garrobex.widget.tags.contact.format;

import com.garrobex.widget.tags.contact.ContactTag;
import com.garrobex.widget.tags.contact.ContactTag.EmailAddress;

/**
 * Formats the e-mail addresses that ContactsHelper loads. The host sets one through
 * ContactsHelper.setFormatter; without one, addresses are shown as stored.
 */
public interface ContactFormatter {
    /**
     * The text shown for an address read from the contacts provider.
     */
    String formatLabel(String address);

    /**
     * The value stored for an address read from the contacts provider.
     */
    String formatValue(String address);

    /**
     * The second line shown for one address of a contact.
     */
    CharSequence formatLabel(ContactTag contact, EmailAddress address);

    /**
     * Whether the address was used recently.
     */
    boolean isRecent(String address);
}
