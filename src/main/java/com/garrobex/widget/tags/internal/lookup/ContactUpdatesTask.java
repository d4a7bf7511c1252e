/*
 * Re-reads a set of contacts by lookup key on a background thread and hands the key-to-contact map
 * to the listener on the main thread. Each key is first read directly with all its rows. When that
 * finds nothing, the key is resolved to the contact's current URI and loaded from its data rows.
 * Keys that still yield nothing map to null. The constructor rejects a null listener, so delivery
 * can call it without a check.
 */
package com.garrobex.widget.tags.internal.lookup;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.garrobex.widget.tags.contact.ContactTag.ContactInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ContactUpdatesTask extends AsyncTask<Void, Void, Map<String, ContactInfo>>
{
    public interface OnContactUpdatesRetrievedListener
    {
        public void onContactUpdatesRetrieved(Map<String, ContactInfo> newContactUpdates);
    }

    private final Collection<String> contactKeys;
    private final ContactsHelper resolver;

    private final Context context;
    private final OnContactUpdatesRetrievedListener listener;

    ContactUpdatesTask(Context context, ContactsHelper resolver, Collection<String> contactKeys, OnContactUpdatesRetrievedListener listener)
    {
        if (listener == null)
            throw new IllegalStateException("An OnContactUpdatesRetrievedListener listener MUST be registered");

        this.context = context;
        this.resolver = resolver;
        this.listener = listener;
        this.contactKeys = contactKeys;
    }

    @Override
    protected Map<String, ContactInfo> doInBackground(Void... params)
    {
        return loadContacts(params);
    }

    protected Map<String, ContactInfo> loadContacts(Void... params)
    {
        Map<String, ContactInfo> result = new HashMap<String, ContactInfo>();

        for (String lookupKey : contactKeys)
        {
            // Cancellation is checked once per key, so a cancelled run stops early with a partial
            // map.
            if (isCancelled())
                break;

            // Passing -1 leaves out the raw contact filter in loadContactByLookup, so only the
            // lookup key selects rows.
            ContactInfo ci = resolver.loadContactByLookup(lookupKey, -1L);

            if (ci == null)
            {
                // try to find the contact through another lookup
                Uri uri = resolver.lookupContactUri(context, lookupKey);

                if (uri != null)
                {
                    uri = resolver.getDataUri(uri);

                    ci = resolver.loadContactFromUri(uri, true);

                    // Stored under the original key, not the resolved URI, so callers can match
                    // each result to the key they asked for.
                    result.put(lookupKey, ci);
                }
                else
                {
                    result.put(lookupKey, null);
                }
            }
            else
            {
                result.put(lookupKey, ci);
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Map<String, ContactInfo> results)
    {
        deliverResults(results);
    }

    protected void deliverResults(Map<String, ContactInfo> results)
    {
        // don't deliver anything if the fetch was cancelled or found nothing
        if (isCancelled() || results.isEmpty())
            return;

        listener.onContactUpdatesRetrieved(results);
    }
}
