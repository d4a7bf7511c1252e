/*
 * Collects contact tags into one growable list, skipping nulls. Callers may presize it with
 * reserve and then read the same backing list back.
 */
package com.garrobex.widget.tags.internal.lookup;

import com.garrobex.widget.tags.contact.ContactTag;

import java.util.ArrayList;
import java.util.List;

public class ContactCollector
{
    ArrayList<ContactTag> contacts = new ArrayList<ContactTag>(0);

    public void reserve(int size)
    {
        contacts.ensureCapacity(size);
    }
    
    public void add(ContactTag tag)
    {
        if (tag != null)
            contacts.add(tag);
    }
    
    List<ContactTag> getContacts()
    {
        return contacts;
    }
}
