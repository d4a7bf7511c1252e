package com.garrobex.passwordkeeper.fields;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Provides a callback for RecyclerView to configure drag and swipe
 *
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemMoveListener adapter;
    private boolean longPressDragEnabled;
    private boolean swipeEnabled;

    /**
     * Both flags are fixed at construction, and isLongPressDragEnabled() and
     * isItemViewSwipeEnabled() return them unchanged.
     */
    public ItemTouchCallback(ItemMoveListener adapter, boolean longPressDragEnabled, boolean swipeEnabled) {
        this.adapter = adapter;
        this.longPressDragEnabled = longPressDragEnabled;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // up | down, start | end
        return makeMovementFlags(3, 48);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Forwards both adapter positions to the adapter and always returns true.
        adapter.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // direction is not used, so every swipe is handled the same way.
        adapter.onItemRemoved(viewHolder.getAdapterPosition());
    }
}
