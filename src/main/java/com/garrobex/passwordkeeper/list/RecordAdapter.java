/*
 * Adapts the items of the application's RecordDataStore to a BBListView: item count, view types,
 * ids and header positions are all read from the store by position. A ListDataObserver, registered
 * as the store's listener, turns the store's removal and insertion events into the matching notify
 * calls. Holders are built per view type and kept in a list while bound, so setViewMode can push a
 * new filter mode to visible rows, and are dropped from that list when recycled. Record actions
 * such as delete, favourite and copy field go to the store keyed by getItemId.
 */
package com.garrobex.passwordkeeper.list;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.widget.listview.BBListView;

import java.util.ArrayList;

/**
 * RecordAdapter provides the view holders for the items of the backend RecordDataStore to the list view.
 */
public class RecordAdapter extends BBListView.Adapter {

    private BBListView listView;
        /**
     * Inner class used to forward change notifications from the backend RecordDataStore to the adapter
     */
    private class ListDataObserver implements RecordDataStore.ItemListener {

        @Override
        public void onItemRemoved(int position) {
            notifyItemRemoved(position);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart,itemCount);
        }

        @Override
        public void onItemInserted(int position) {
            notifyItemInserted(position);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart,itemCount);
        }

    }

    private ListDataObserver observer;
    private RecordDataStore dataStore;
    private FilterType viewMode;
    private Activity activity;
    /**
     * Holders added by bindHolder and removed by detachHolder, so setViewMode can reach rows that
     * are currently shown.
     */
    ArrayList<ListItemBase> holders = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        detachHolder((ListItemBase) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ListItemBase) holder, position);
    }

    public RecordAdapter(Activity activity) {
        viewMode = FilterType.NONE; // need to set this before constructing view holders
        this.activity = activity;
        // The store comes from the application object, so every adapter built from the same
        // application reads the same data.
        dataStore = ((PKApplication)((PKApplication) activity.getApplicationContext())).getDataStore();
        observer = new ListDataObserver();
        dataStore.setListener(observer);
    }

    /**
     * Reattaches the same observer after unregisterObserver has cleared it.
     */
    public void registerObserver() {
        dataStore.setListener(observer);
    }

    /**
     * Clears the store's listener, so store changes no longer reach this adapter's notify calls
     * until registerObserver is called again.
     */
    public void unregisterObserver() {
        dataStore.setListener(null);
    }

    @Override
    public boolean isHeader(int position) {
        // Every letter header is a header, and each is also sticky.
        return getItemViewType(position) == ListItem.TYPE_HEADER;
    }

    @Override
    public boolean isStickyHeader(int position) {
        return isHeader(position);
    }

    @Override
    public int getHeaderPosition(int position) {
        // Delegates to the store's getRecordPosition to find the header that applies to a given
        // row.
        return dataStore.getRecordPosition(position);
    }

    @Override
    public int getItemCount() {
        return dataStore.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from ListItem and are unique among items created in this process.
        return dataStore.getItem(position).getItemId();
    }

    public boolean isFavorite(int position) {
        ListItem item = dataStore.getItem(position);
        if (item instanceof RecordItem) {
            return ((RecordItem)item).getRecord().isFavorite();
        } else {
            return false;
        }
    }

    public boolean hasPassword(int position) {
        ListItem item = dataStore.getItem(position);
        if (item instanceof RecordItem) {
            String pwd = ((RecordItem)item).getRecord().getFieldValue(FieldType.PASSWORD);
            // A null or empty password both count as having no password, and header rows always
            // return false.
            return(pwd != null && pwd.length() > 0);
        } else {
            return false;
        }
    }

    public boolean hasUsername(int position) {
        ListItem item = dataStore.getItem(position);
        if (item instanceof RecordItem) {
            String username = ((RecordItem)item).getRecord().getFieldValue(FieldType.USERNAME);
            return(username != null && username.length() > 0);
        } else {
            return false;
        }
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = dataStore.getItem(position);
        // A position where the store has no item yields -1, which is not TYPE_HEADER, so isHeader
        // is false and createHolder builds a record holder for it.
        return (item != null) ? item.getViewType() : -1;
    }

    public void deleteItem(int position) {
        dataStore.deleteRecord(getItemId(position));
    }

    public void setItemFlag(int position, boolean setFlag) {
        dataStore.setRecordFavourite(getItemId(position), setFlag);
    }

    public void copyItemField(int position, FieldType field) {
        dataStore.copyRecordField(getItemId(position), field);
    }

    public Record getRecord(int position) {
        ListItem item = dataStore.getItem(position);
        if (item instanceof RecordItem) {
            return ((RecordItem) item).getRecord();
        } else {
            return null;
        }
    }
    public String getRecordId(int position) {
        Record record = getRecord(position);
        // Gives the record id as a decimal string, for example 42 becomes "42", and gives null for
        // header rows.
        return record != null ? Long.valueOf(record.getId()).toString() : null;
    }

    public ListItemBase createHolder(ViewGroup parent, int viewType) {
        ListItemBase holder;
        if (viewType == ListItem.TYPE_HEADER) {
            holder = new HeaderViewHolder(parent);
       } else {
            RecordListItemHolder itemHolder = new RecordListItemHolder(parent);
            itemHolder.setMode(viewMode);
            holder = itemHolder;
        }
        return holder;
    }


    public void bindHolder(ListItemBase holder, int position) {
        holders.add(holder);
        // The mode is applied again on each bind because a recycled holder is removed from holders
        // and so misses any setViewMode call made while it was off screen.
        if (holder instanceof RecordListItemHolder) {
            ((RecordListItemHolder)holder).setMode(viewMode);
        }
        holder.bind(dataStore.getItem(position));
    }

    public void detachHolder(ListItemBase holder) {
        holders.remove(holder);
        // Clears the selection so that a recycled holder does not show it again when it is bound
        // to another row.
        holder.setSelectedState(false);
    }

    @Override
    public void onAttachedToListView(BBListView listView) {
        // A second attach fails until onDetachedFromListView clears the field, after which a new
        // attach is allowed.
        if (this.listView != null) {
            throw new IllegalStateException("RecordAdapter only supports being attached to one list view");
        }
        this.listView = listView;
    }

    @Override
    public void onDetachedFromListView(BBListView listView) {
        this.listView = null;
    }

    /**
     * Holders built or bound later read viewMode in createHolder or bindHolder, while holders
     * already bound are updated here right away.
     */
    public void setViewMode(FilterType newMode) {
        viewMode = newMode;
        for (ListItemBase holder : holders) {
            if (holder instanceof RecordListItemHolder) {
                ((RecordListItemHolder)holder).setMode(newMode);
            }
        }
    }


}
