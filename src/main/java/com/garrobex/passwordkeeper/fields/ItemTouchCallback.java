package com.garrobex.passwordkeeper.fields;

import android.support.v7.widget.RecyclerView;

/**
 * Provides a callback for RecyclerView to configure drag and swipe
 *
 */
public class ItemTouchCallback extends android.support.v7.widget.a.a.a_2 {

    private final ItemMoveListener adapter;
    private boolean longPressDragEnabled;
    private boolean swipeEnabled;

    /**
     * Both flags are fixed at construction, and a() and b() return them unchanged.
     */
    public ItemTouchCallback(ItemMoveListener adapter, boolean longPressDragEnabled, boolean swipeEnabled) {
        this.adapter = adapter;
        this.longPressDragEnabled = longPressDragEnabled;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean a() {
        return longPressDragEnabled;
    }

    @Override
    public boolean b() {
        return swipeEnabled;
    }

    @Override
    public int a(RecyclerView recyclerView, RecyclerView.w viewHolder) {
        // up | down, start | end
        return b(3, 48);
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.w source, RecyclerView.w target) {
        // Forwards source.f() and target.f() to the adapter and always returns true.
        adapter.onItemMove(source.f(), target.f());
        return true;
    }

    @Override
    public void a(RecyclerView.w viewHolder, int direction) {
        // direction is not used, so every swipe is handled the same way.
        adapter.onItemSwiped(viewHolder.f());
    }
}
