/*
 * Forwards every Adapter call to the wrapped adapter, so a subclass overrides only the methods for
 * the rows it changes.
 */
package com.garrobex.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Adapter that passes every call on to the adapter it wraps; subclasses change single rows.
 */
public class WrapperAdapter extends BaseAdapter {
    private final Adapter adapter;

    public WrapperAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The observer is registered both here and on the wrapped adapter, so it hears this
        // adapter's own notifyDataSetChanged and the wrapped adapter's changes; unregister mirrors
        // both steps.
        super.registerDataSetObserver(observer);
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // A plain Adapter has no enabled state, so unless it is a ListAdapter every row counts as
        // enabled.
        return !(adapter instanceof ListAdapter) || ((ListAdapter) adapter).areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return !(adapter instanceof ListAdapter) || ((ListAdapter) adapter).isEnabled(position);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed through unchanged, so recycled views go back to the wrapped
        // adapter as it made them.
        return adapter.getView(position, convertView, parent);
    }
}
