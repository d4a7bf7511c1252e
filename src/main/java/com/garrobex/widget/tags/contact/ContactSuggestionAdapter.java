/*
 * Supplies the rows of a contact autocomplete dropdown. Its Filter sends the typed text to the
 * ContactSearcher and turns the matches into the item list. When the ContactsHelper source has
 * display names, it also appends one RemoteSearchData row for the same text, and publishResults
 * then swaps that list in and notifies observers. getView builds a ContactListItem, a
 * RemoteSearchLookupItem or a plain TextView for each row, reusing a recycled view only when it
 * already has the matching class. A true value from onValueChanged makes each later filtering pass
 * reload the source's display names first, until a false value arrives.
 */
package com.garrobex.widget.tags.contact;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.garrobex.widget.tags.R;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchData;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchLookupItem;
import com.garrobex.widget.tags.internal.lookup.ContactsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that produces the Contact suggestion view.
 * This instantiates the {@link ContactListItem} views for contacts.
 */
public class ContactSuggestionAdapter extends BaseAdapter implements Filterable, StateListener {
    /**
     * Holds ContactTag and RemoteSearchData entries, plus any other object, which is shown by its
     * toString text; publishResults replaces the whole list rather than editing it in place.
     */
    private List<Object> items;
    private CharSequence query;
    private ContactSearcher searcher;
    /**
     * Set from onValueChanged and read by performFiltering on the filter's worker thread; while it
     * is true, each pass reloads the source's display names before searching.
     */
    private boolean refreshPending;
    private Context context;

    public ContactSuggestionAdapter(final Context context, final ContactSearcher searcher) {
        this.context = context;
        this.searcher = searcher;
    }

    public void setRemoteEnabled(final boolean enabled) {
        this.remoteEnabled = enabled;
    }

    public boolean isRemoteEnabled() {
        return remoteEnabled;
    }

    /**
     * Only changes the text theme of RemoteSearchLookupItem rows; whether such a row is added at
     * all depends on source.hasDisplayNames(), not on this flag.
     */
    private boolean remoteEnabled;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever a new filter result is published.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        final Object entry = getItem(position);
        // ContactTag rows and any other objects share the TextViewItem type; only RemoteSearchData
        // rows get a type of their own.
        return (entry instanceof ContactTag)
                ? ViewType.TextViewItem.ordinal()
                : entry instanceof RemoteSearchData
                    ? ViewType.RemoteSearchDataItem.ordinal()
                    : ViewType.TextViewItem.ordinal();
    }

    enum ViewType {
        TextViewItem,
        ContactItem,
        RemoteSearchDataItem
    }

    protected Context getContext() {
        return context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        final Object entry = getItem(position);
        if (entry instanceof ContactTag) {
            final ContactTag contact = (ContactTag) entry;
            ContactListItem contactListItem;
            if (convertView != null && convertView instanceof ContactListItem) {
                contactListItem = (ContactListItem) convertView;
                // A recycled item may have had its title hidden for an earlier position, so
                // visibility is reset before the duplicate check below.
                contactListItem.setTitleVisibility(View.VISIBLE);
                result = contactListItem;
            } else {
                result = contactListItem = new ContactListItem(parent.getContext());
            }
            // Among consecutive equal tags, only the first shows a title; for example, matches A,
            // A, B hide the title at position 1 only.
            if (position > 0) {
                final Object previousEntry = getItem(position - 1);
                if (previousEntry instanceof ContactTag && contact.equals((ContactTag) previousEntry)) {
                    contactListItem.setTitleVisibility(View.GONE);
                }
            }

            contactListItem.setContact(contact);
        } else if (entry instanceof RemoteSearchData) {
            final RemoteSearchData searchData = (RemoteSearchData)entry;
            RemoteSearchLookupItem remoteSearchLookupItem;
            if (convertView != null && convertView instanceof RemoteSearchLookupItem) {
                remoteSearchLookupItem = (RemoteSearchLookupItem)convertView;
                result = remoteSearchLookupItem;
            } else {
                result = remoteSearchLookupItem = new RemoteSearchLookupItem(parent.getContext());
            }
            // The margins and hidden description are applied on every bind, whether the view is
            // reused or new, so both paths end up with the same layout.
            final int horizontalMargin = parent.getContext().getResources().getDimensionPixelSize(R.dimen.tags_completions_margins);
            remoteSearchLookupItem.setTitleMargins(horizontalMargin, 0, horizontalMargin, 0);
            remoteSearchLookupItem.setDescriptionVisibility(View.GONE);
            remoteSearchLookupItem.setData(searchData);

            if (isRemoteEnabled()) {
                remoteSearchLookupItem.applyDarkTextTheme();
            }
        } else {
            TextView tv;
            if (convertView != null && convertView instanceof TextView) {
                tv = (TextView) convertView;
                result = tv;
            } else {
                result = tv = new TextView(parent.getContext());
            }
            // Any other entry is shown by its toString text in a bare TextView.
            tv.setText(entry.toString());
        }
        return result;
    }

    public void setSource(final ContactsHelper contactsSource) {
        this.source = contactsSource;
    }

    private ContactsHelper source;

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter. Android's Filter runs performFiltering on a worker
        // thread and publishResults on the UI thread, so items is only replaced on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (refreshPending) {
                    refreshSource();
                }
                // A null searcher or an empty constraint yields an empty list with count 0, which
                // empties the dropdown rather than keeping the old rows.
                if (searcher != null && !TextUtils.isEmpty(constraint)) {
                    final List<ContactTag> contactTags = searcher.search(constraint.toString());
                    final ArrayList<Object> resultsList = new ArrayList<>(contactTags.size());
                    for (final ContactTag contact : contactTags) {
                        resultsList.add(contact);
                    }

                    // The remote row always goes last, after every local match; for example, three
                    // matches for "an" give four rows, and the fourth is a RemoteSearchData for
                    // "an".
                    if (source.hasDisplayNames()) {
                        resultsList.add(new RemoteSearchData(constraint.toString(), source));
                    }
                    results.count = resultsList.size();
                    results.values = resultsList;
                } else {
                    results.values = new ArrayList<>(0);
                    results.count = 0;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                query = constraint;
                items = (List<Object>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Does nothing until setSource has supplied a helper.
     */
    public void refreshSource() {
        if (source != null) {
            source.reloadDisplayNames();
        }
    }

    @Override
    public void onValueChanged(final boolean newValue) {
        // Only stores the flag; the reload itself waits for the next performFiltering call.
        refreshPending = newValue;
    }


    /**
     * Supplies the local matches; the result must not be null, because performFiltering reads its
     * size.
     */
    protected interface ContactSearcher {
        List<ContactTag> search(final String query);
    }
}
