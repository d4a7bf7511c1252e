/*
 * Shows one remote search as a list. Row 0 is a header with the query, a delete button and an
 * error state, and row n after it shows result n - 1. The view listens to its RemoteSearchData
 * through a SearchResultsListener and refreshes the adapter when results arrive; setData moves
 * that listener from the old data item to the new one. Taps on contact rows, unless the view is
 * read-only, go to an OnRemoteContactClickedListener. refresh also calls that listener with null
 * whenever the raw result list has exactly one entry.
 */
package com.garrobex.widget.tags.contact.remotesearch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garrobex.widget.tags.R;
import com.garrobex.widget.tags.TagWarningView;
import com.garrobex.widget.tags.contact.ContactListItem;
import com.garrobex.widget.tags.contact.ContactTag;

public class RemoteSearchExpandedArea extends ListView
{
    private BaseAdapter adapter;
    private RemoteSearchData data;
    /**
     * When true, the header hides its delete button and taps on rows are ignored.
     */
    private boolean readOnly = false;

    private OnRemoteContactClickedListener remoteContactClickedListener;
    private View.OnClickListener onDeleteClickListener;

    interface OnRemoteContactClickedListener
    {
        public void onRemoteContactClicked(ContactTag contact);
    }

    public RemoteSearchExpandedArea(Context context)
    {
        this(context, null);
    }

    public RemoteSearchExpandedArea(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        adapter = new ResultsAdapter();

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only contact rows react, because header and warning rows are other view classes.
                // A tap here calls the listener without a null check, so it must be set before the
                // view is used in editable mode.
                if (view instanceof ContactListItem && !isReadOnly()) {
                    ContactTag contact = ((ContactListItem)view).getContact();
                    remoteContactClickedListener.onRemoteContactClicked(contact);
                }
            }
        });

        setAdapter(adapter);
        setDivider(null);
        setDividerHeight(0);
    }

    public RemoteSearchData getData()
    {
        return data;
    }

    public void setData(RemoteSearchData value)
    {
        // Setting the same instance again does nothing, so no extra refresh runs.
        if (value != this.data) {
            if (this.data != null) {
                // Detaching the old data keeps its later results from refreshing this view.
                this.data.setResultsListener(null);
            }

            this.data = value;

            if (this.data != null) {
                this.data.setResultsListener(new RemoteSearchData.SearchResultsListener() {
                    @Override
                    public void onResultsChanged() {
                        refresh();
                    }
                });
            }

            refresh();
        }
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        // Only a real change refreshes, which rebinds the header's delete button.
        if (readOnly != this.readOnly) {
            this.readOnly = readOnly;
            this.refresh();
        }
    }

    public View.OnClickListener getOnDeleteClickListener()
    {
        return onDeleteClickListener;
    }

    public void setOnDeleteClickListener(View.OnClickListener onDeleteClickListener)
    {
        this.onDeleteClickListener = onDeleteClickListener;
    }

    public void setOnRemoteContactClickedListener(OnRemoteContactClickedListener listener)
    {
        this.remoteContactClickedListener = listener;
    }

    /**
     * Runs after the data, the read-only state or the results change.
     */
    private void refresh()
    {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (data != null && data.getResults() != null) {
            // The check uses the raw list size, so a lone special item also triggers it; the
            // listener receives null rather than a contact.
            if (data.getResults().size() == 1) {
                if (this.remoteContactClickedListener != null) {
                    this.remoteContactClickedListener.onRemoteContactClicked(null);
                }
            }
        }
    }

    private class ResultsAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            // No data gives no rows, data with null results gives only the header, and otherwise
            // there is one header plus one row per result; three results give 4 rows.
            return
                    data == null ? 0 :
                            data.getResults() == null ? 1 :
                                    data.getResults().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Rows are bound straight from data in getView, so items and ids are not used.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (data == null) {
                return null;
            }

            if (position == 0) {
                RemoteSearchHeader header;
                // Reuse requires the exact header class, so a recycled row of another type is
                // never rebound as a header.
                if (convertView != null && convertView.getClass() == RemoteSearchHeader.class) {
                    header = (RemoteSearchHeader)convertView;
                }
                else {
                    header = new RemoteSearchHeader(parent.getContext());
                }

                header.setTitle(String.format(
                            getContext().getResources().getString(R.string.tags_remote_search_header),
                            data.getQuery()));

                // In read-only mode the click listener is removed as well as hidden.
                if (isReadOnly()) {
                    header.getDeleteImageView().setVisibility(View.GONE);
                    header.getDeleteImageView().setOnClickListener(null);
                } else {
                    header.getDeleteImageView().setVisibility(View.VISIBLE);
                    header.getDeleteImageView().setOnClickListener(getOnDeleteClickListener());
                }

                header.getLeftImageView().setVisibility(View.VISIBLE);

                header.setDescriptionVisibility(View.GONE);
                // getResultCount skips entries without a value. While results are still null the
                // search is in progress, not failed.
                header.setIsSearchError(data.hasResults() && data.getResultCount() == 0);
                return header;
            }

            // an entry without a value but with a comment is shown as a warning
            ContactTag specialEntry = data.getResults().get(position - 1);
            // An entry with neither value nor comment falls through and is shown as a contact row.
            if (!specialEntry.hasValue() && specialEntry.hasComment()) {
                TagWarningView warningView;
                if (convertView != null && convertView.getClass() == TagWarningView.class) {
                    warningView = (TagWarningView)convertView;
                }
                else {
                    warningView = new TagWarningView(parent.getContext(),
                            R.layout.tags_internal_warning_details_item);
                }

                warningView.setState(3);
                warningView.setInternalWarningText(
                        specialEntry.getCommentText());
                return warningView;
            }

            ContactListItem contactView;

            // Any ContactListItem may be reused here, unlike the exact-class checks used for the
            // other row types.
            if (convertView != null && convertView instanceof ContactListItem) {
                contactView = (ContactListItem)convertView;
            } else {
                contactView = new ContactListItem(parent.getContext());
            }

            contactView.setContact(data.getResults().get(position - 1));

            // The description comes from the first email address label, or else from the first
            // phone number label.
            if (contactView.getContact().getEmailAddresses().size() > 0) {
                contactView.setDescription(contactView.getContact().getEmailAddresses().get(0).getLabel());
            } else if (contactView.getContact().getPhoneNumbers().size() >0) {
                contactView.setDescription(contactView.getContact().getPhoneNumbers().get(0).getLabel());
            }

            contactView.getLeftImageView().setVisibility(View.VISIBLE);
            return contactView;
        }
    }
}
