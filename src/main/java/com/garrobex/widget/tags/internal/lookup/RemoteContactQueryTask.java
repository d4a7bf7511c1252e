/*
 * Runs a list of remote directory queries on a background thread and turns each row into a
 * ContactTag carrying one email or phone item. The merged list goes to the listener on the main
 * thread. queryRemote runs each query in order, and loadRemoteContacts merges the per-query lists,
 * moving results that are a single tag without a value to the front. Cancellation cuts the current
 * query short, and AsyncTask then skips onPostExecute, so nothing is delivered.
 */
package com.garrobex.widget.tags.internal.lookup;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.garrobex.widget.tags.contact.ContactTag;
import com.garrobex.widget.tags.contact.ContactTag.ContactInfo;
import com.garrobex.widget.tags.contact.ContactTag.ContactSummaryItem;
import com.garrobex.widget.tags.contact.ContactTag.EmailAddress;
import com.garrobex.widget.tags.internal.ProfileAccessor;

import java.util.ArrayList;
import java.util.List;

public class RemoteContactQueryTask extends AsyncTask<Void, Void, List<ContactTag>>
{
    private Context context;
    private ContactsHelper helper;
    private OnRemoteContactsRetrievedListener listener;
    private List<RemoteQuery> queries;

    public interface OnRemoteContactsRetrievedListener
    {
        public void onRemoteContactsRetrieved(List<ContactTag> tags);
    }

    public RemoteContactQueryTask(Context context, ContactsHelper helper, List<RemoteQuery> queries,
                                  OnRemoteContactsRetrievedListener listener)
    {
        this.context = context;
        this.helper = helper;
        this.queries = queries;
        this.listener = listener;
    }

    @Override
    protected List<ContactTag> doInBackground(Void... params)
    {
        return loadRemoteContacts(params);
    }

    @Override
    protected void onPostExecute(List<ContactTag> results)
    {
        deliverResults(results);
    }

    protected List<ContactTag> loadRemoteContacts(Void... params)
    {
        List<ContactTag> results = new ArrayList<ContactTag>();
        // Holds the directory of the last single-empty result that was inserted, so a run of such
        // results from one directory is inserted once. Queries on directories 5 (one empty tag), 5
        // (one empty tag) and 7 (three tags) give [empty from 5, three from 7]. A later
        // single-empty result from directory 8 would go in front of that.
        long currentDirectoryId = -1;

        for (RemoteQuery query : queries)
        {
            List<ContactTag> tempResults = queryRemote(query);

            if (isSingleEmptyResult(tempResults) &&
                    currentDirectoryId != query.getDirectoryId())
            {
                currentDirectoryId = query.getDirectoryId();

                // insert the empty result into the results
                results.addAll(0, tempResults);
            }
            else if (!isSingleEmptyResult(tempResults))
            {
                // Lists with zero tags also land here and add nothing.
                results.addAll(tempResults);
            }
        }

        return results;
    }

    protected List<ContactTag> queryRemote(RemoteQuery query)
    {
        ContactCollector collector = new ContactCollector();

        Cursor cursor = null;

        try
        {
            // Uses helper.getProfile, so a helper without a set profile queries the current one.
            cursor = ProfileAccessor.getInstance().queryProfile(context, helper.getProfile(), query.getUri(),
                    RemoteQuery.getProjection(), null, null, null);

            if (cursor == null)
                return collector.getContacts();

            int displayNameIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            int lookupColIndex = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
            int data1Index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
            int data2Index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2);
            int data3Index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA3);
            int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID);

            if (cursor.getCount() > 0)
            {
                collector.reserve(cursor.getCount() + 1);

                while (cursor.moveToNext())
                {
                    // On cancel, the tags built so far are returned, and the finally block still
                    // closes the cursor.
                    if (isCancelled())
                        return collector.getContacts();

                    ContactInfo ci = new ContactInfo();

                    // The negative thumbnail, contact id and timestamp indexes mean remote tags
                    // get no photo and no setLookupKey call. The directory id becomes the
                    // contact's id.
                    helper.fillContact(cursor, lookupColIndex, displayNameIndex,
                            -1, -1, -1, query.getDirectoryId(), ci);

                    // create the data item based on the query type
                    if (query.getType() == RemoteQuery.QueryType.EMAIL)
                    {
                        EmailAddress email = helper.readEmail(cursor, data1Index, data2Index, data3Index, idIndex);
                        ci.getEmailAddresses().add(email);
                    }
                    else if (query.getType() == RemoteQuery.QueryType.PHONE)
                    {
                        ContactSummaryItem phone = helper.readPhone(cursor, data1Index, data2Index, data3Index);
                        ci.getPhoneNumbers().add(phone);
                    }
                    else
                    {
                        // A null or unknown query type throws here and fails the whole task.
                        throw new UnsupportedOperationException("Unsupported RemoteQueryType");
                    }

                    ContactTag tag = new ContactTag(ci);
                    ci.setSource(helper);

                    // A tag without a value gets a comment naming its directory when that name is
                    // cached, so directory Corporate with label Support gives "Corporate:
                    // Support". Otherwise the comment is the label alone.
                    if (!tag.hasValue())
                    {
                        String directoryName = helper.getDisplayName(query.getDirectoryId());

                        if (directoryName != null)
                        {
                            tag.setComment(directoryName + ": " + tag.getLabel());
                        }
                        else
                        {
                            tag.setComment(tag.getLabel());
                        }
                    }

                    collector.add(tag);
                }
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return collector.getContacts();
    }

    protected void deliverResults(List<ContactTag> results)
    {
        // Runs on the main thread, and only after a run that was not cancelled.
        listener.onRemoteContactsRetrieved(results);
    }

    /**
     * Returns whether the result set contains only 1 empty entry.
     */
    public static boolean isSingleEmptyResult(List<ContactTag> results)
    {
        return results.size() == 1 && !results.get(0).hasValue();
    }
}
