/*
 * Holds one remote contact search as a selectable tag: the query text, and the result list once a
 * RemoteContactQueryTask delivers it through searchListener. Results stay null while the search is
 * running, and an explicit flag keeps that null through parceling. On delivery the item deselects
 * itself, notifies its observers and the view's SearchResultsListener, and then selects a lone
 * result that has a value. selectContact resolves that contact and hands it to the
 * ContactSelectionListener. Entries without a value are special items and are left out of the
 * result count.
 */
package com.garrobex.widget.tags.contact.remotesearch;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.garrobex.widget.tags.R;
import com.garrobex.widget.tags.SelectableTag;
import com.garrobex.widget.tags.contact.ContactTag;
import com.garrobex.widget.tags.internal.lookup.ContactsHelper;
import com.garrobex.widget.tags.internal.lookup.RemoteContactQueryTask;

import java.util.ArrayList;
import java.util.List;

public class RemoteSearchData extends SelectableTag
{
    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the same order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<RemoteSearchData> CREATOR = new Parcelable.Creator<RemoteSearchData>() {
            public RemoteSearchData createFromParcel(Parcel in) {
                return new RemoteSearchData(in);
            }

            public RemoteSearchData[] newArray(int size) {
                return new RemoteSearchData[size];
            }
    };

    interface SearchResultsListener
    {
        void onResultsChanged();
    }

    public interface ContactSelectionListener
    {
        void onContactSelected(ContactTag contact);
    }

    private ContactsHelper contactSource;
    private SearchResultsListener resultsListener;

    private String query;
    /**
     * Null means the search has not returned yet, while a list, even an empty one, means it
     * finished. Entries without a value are special items, not contacts.
     */
    private List<ContactTag> results;

    private final RemoteContactQueryTask.OnRemoteContactsRetrievedListener searchListener = new RemoteContactQueryTask.OnRemoteContactsRetrievedListener() {
        @Override
        public void onRemoteContactsRetrieved(List<ContactTag> contacts) {
            results = contacts;

            // notify the wrapper data item, which will cascade down and cause
            // the ListView to update
            deselect();
            notifyChanged();
            if (resultsListener != null) {
                resultsListener.onResultsChanged();
            }

            // a single result with a value is selected right away
            if (contacts.size() == 1) {
                // A lone result is selected only when it carries a value, so a single special item
                // stays unselected. This runs after the listeners, so views already show the
                // results.
                if (contacts.get(0).hasValue()) {
                    selectContact(contacts.get(0));
                }
            }
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public RemoteSearchData(String query, ContactsHelper contactSource)
    {
        this.query = query;
        this.contactSource = contactSource;
    }

    protected RemoteSearchData(Parcel in)
    {
        super(in);
        query = in.readString();

        // Flag 1 means a list follows and 0 means results were null, which keeps a running search
        // apart from one that finished with nothing.
        int hasResults = in.readInt();
        if (hasResults == 1) {
            this.results = new ArrayList<ContactTag>();
            in.readList(results, ContactTag.class.getClassLoader());
        }
        else {
            this.results = null;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        super.writeToParcel(parcel, i);
        parcel.writeString(query);
        // The order here must match the Parcel constructor: tag fields, then query, then flag,
        // then list.
        if (results == null) {
            parcel.writeInt(0);
        }
        else {
            parcel.writeInt(1);
            parcel.writeList(results);
        }
    }

    public String getQuery()
    {
        return query;
    }

    public boolean hasResults()
    {
        return results != null;
    }

    public void setContactSource(ContactsHelper contactSource)
    {
        this.contactSource = contactSource;
    }

    public List<ContactTag> getResults()
    {
        return results;
    }

    public int getResultCount()
    {
        // Only entries with a value are counted. For example, three results of which one is a
        // special item give 3 - 1 = 2, and null results give 0.
        int count = 0;
        if (results == null) {
            count = 0;
        }
        else {
            count = results.size();
            // do not count the special items
            for (ContactTag item : results) {
                if (!item.hasValue()) {
                    count--;
                }
            }
        }

        return count;
    }

    public void selectContact(ContactTag contact)
    {
        if (selectionListener == null) {
            Log.w("RemoteSearchData", "Selected listener isn't set; cannot select a contact");
        }
        else {
            // The contact goes through its source's resolver before delivery, so the listener
            // receives the resolved contact rather than the list entry.
            ContactTag resolvedContact = contact.getSource().getResolver().resolve(
                    contact.getData(), null);
            selectionListener.onContactSelected(resolvedContact);
        }
    }

    @Override
    public CharSequence getLabel(Context context)
    {
        String label;
        if (hasResults()) {
            int resultsSize = getResultCount();
            // The count picks the plural form and is also a format argument, after the query.
            label = context.getResources().getQuantityString(
                    R.plurals.tags_lookup_results_spoken,
                    resultsSize,
                    query,
                    resultsSize);
        }
        else {
            // While results are null, the header text formatted with the query is nested inside
            // the in-progress message.
            label = String.format(context.getString(R.string.tags_lookup_in_progress_spoken),
                    String.format(context.getString(R.string.tags_remote_search_header),
                            query));
        }

        return label;
    }

    public void setResultsListener(SearchResultsListener listener)
    {
        this.resultsListener = listener;
    }

    public void setSelectionListener(ContactSelectionListener listener)
    {
        this.selectionListener = listener;
    }

    /**
     * Set through setSelectionListener. While it is null, selectContact only logs a warning.
     */
    private ContactSelectionListener selectionListener;
}
