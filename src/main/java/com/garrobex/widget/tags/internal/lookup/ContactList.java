/*
 * An ArrayList whose overridden insert methods register the owner listener on each added item, and
 * whose removal methods unregister it. The owner therefore hears changes only from items the list
 * holds. A null owner or a null element makes attach and detach no-ops. The element is stored
 * before the listener is wired, so an insert that throws (such as one with a bad index) attaches
 * nothing.
 */
package com.garrobex.widget.tags.internal.lookup;

import com.garrobex.widget.tags.contact.ContactTag.ContactDataItem;
import com.garrobex.widget.tags.contact.ContactTag.ContactDataItem.ContactDataItemListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactList<E extends ContactDataItem> extends ArrayList<E>
{
    private final ContactDataItemListener owner;

    public ContactList(ContactDataItemListener owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean add(E contact)
    {
        boolean result = super.add(contact);
        attach(contact);
        return result;
    }

    @Override
    public void add(int index, E contact)
    {
        super.add(index, contact);

        attach(contact);
    }

    @Override
    public boolean addAll(Collection collection)
    {
        boolean result = super.addAll(collection);

        // The raw collection is cast so each element can be attached after super.addAll has stored
        // them.
        for (ContactDataItem contact : (Collection<ContactDataItem>) collection)
        {
            attach(contact);
        }

        return result;
    }

    @Override
    public boolean addAll(int index, Collection collection)
    {
        boolean result = super.addAll(index, collection);

        for (ContactDataItem contact : (Collection<ContactDataItem>) collection)
        {
            attach(contact);
        }

        return result;
    }

    @Override
    public void clear()
    {
        for (E contact : this)
            detach(contact);

        super.clear();
    }

    @Override
    public E remove(int index)
    {
        ContactDataItem ci = (ContactDataItem) super.remove(index);
        
        detach(ci);
        
        return (E) ci;
    }
    
    @Override
    public boolean remove(Object object)
    {
        boolean result = false;
        
        // The stored element is fetched before removal because the argument only has to equal it,
        // and the listener must come off the object the list actually held.
        int idx = indexOf(object);
        if (idx < 0)
            return false;
        
        ContactDataItem ci = (ContactDataItem) get(idx);
        
        result = super.remove(object);
        if (result)
            detach(ci);

        return result;
    }

    @Override
    protected void removeRange(int start, int end)
    {
        // Copied before removal because subList is a live view that would no longer show the
        // removed elements afterwards.
        List<ContactDataItem> remove = new ArrayList<ContactDataItem>(subList(start, end));

        super.removeRange(start, end);

        for (ContactDataItem contact : remove)
            detach(contact);
    }

    @Override
    public E set(int index, E contact)
    {

        E old = (E) super.set(index, contact);

        // The old item is detached before the new one is attached. Setting the same object at its
        // own index therefore still leaves the owner registered on it.
        detach(old);
        attach(contact);

        return old;
    }

    @Override
    public boolean removeAll(Collection collection)
    {
        // Detaching runs in a pass before super.removeAll, because afterwards the removed elements
        // can no longer be reached.
        for (E contact : this)
        {
            if (collection.contains(contact))
                detach(contact);
        }

        return super.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection collection)
    {
        for (E contact : this)
        {
            if (!collection.contains(contact))
                detach(contact);
        }

        return super.retainAll(collection);
    }

    void detach(ContactDataItem contact)
    {

        if (owner != null && contact != null)
            contact.removeListener(owner);
    }

    void attach(ContactDataItem contact)
    {

        if (owner != null && contact != null)
            contact.addListener(owner);
    }

}
