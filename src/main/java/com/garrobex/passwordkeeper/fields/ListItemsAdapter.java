/*
 * Shows a list field's subfields in a RecyclerView, one EditFieldViewHolder per subfield, with
 * adding, removing and drag reordering. It keeps its own list, copied from the constructor
 * argument. It tracks bound holders so that saveAll and blurAll reach the rows on screen. Every
 * move or removal is reported to the ListItemListener.
 */
package com.garrobex.passwordkeeper.fields;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import com.garrobex.data.RecordField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListItemsAdapter extends RecyclerView.Adapter implements ItemMoveListener {

    /**
     * The adapter's own list. Callers' lists are copied into it, but getItems returns this list
     * itself, so changes made through it bypass adapter notifications.
     */
    private List<RecordField> items = new ArrayList<>();
    private ArrayList<EditFieldViewHolder> viewHolders;
    private boolean showPassword;
    private boolean editable;
    private ListItemListener listener;

    public ListItemsAdapter(List<RecordField> items, boolean showPassword, boolean editable) {
        if (null != items) {
            this.items.addAll(items);
        }
        viewHolders = new ArrayList<>();
        this.showPassword = showPassword;
        this.editable = editable;
    }

    // Sets a listener for field selections
    public void setListener(ListItemListener listener) {
        this.listener = listener;
    }

    public List<RecordField> getItems() {
        return items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemViewHolder(viewGroup, i);
    }


    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        recycleViewHolder((EditFieldViewHolder) viewHolder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((EditFieldViewHolder) viewHolder, i);
    }


    public void recycleViewHolder(EditFieldViewHolder holder) {
        holder.save();
        viewHolders.remove(holder);
    }

    public void bindViewHolder(EditFieldViewHolder holder, int position) {
        viewHolders.add(holder);
        // Set before bind so the listener is in place while the row binds. A listener set later
        // only reaches rows bound afterwards.
        holder.setListener(listener);
        holder.bind(items.get(position));
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends the items and redraws everything instead of reporting the inserted range.
     */
    public void addItems(List<RecordField> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addItemAtTop(RecordField item) {
        items.add(0, item);
        notifyItemInserted(0);
    }

    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * Finds the first match with equals, and an item that is not present is ignored.
     */
    public void removeItem(RecordField recordField) {
        int index = items.indexOf(recordField);
        if (index != -1) {
            onItemRemoved(index);
        }
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Moves by adjacent swaps so the items in between shift by one. Example: moving from 1 to
        // 3 swaps (1,2) and then (2,3), so the item at 1 ends at 3 and the old items 2 and 3 move
        // to 1 and 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        if (listener != null) {
            listener.onListChanged();
        }

    }

    @Override
    public void onItemRemoved(int position) {
        //Simply remove an item
        items.remove(position);
        notifyItemRemoved(position);
        if (listener != null) {
            listener.onListChanged();
        }
    }

    public void saveAll() {
        Log.d("ListItemsAdapter", "Saving");
        for (EditFieldViewHolder holder : viewHolders) {
            holder.save();
        }
    }


    public EditFieldViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // There is only one row kind, so the view type is ignored.
        return new EditFieldViewHolder(parent, showPassword, editable);
    }

    public void blurAll() {
        for (EditFieldViewHolder holder : viewHolders) {
            holder.applyInputType();
        }
    }

}
