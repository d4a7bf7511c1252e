/*
 * Base list entry holding a view type and an id taken from a static counter that increases by one
 * with each construction, starting at zero.
 */
package com.garrobex.passwordkeeper.list;

/**
 * Represents an item in the list view
 */
public class ListItem {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    private static long nextId = 0;
    private long itemId;
    private int viewType;

    protected ListItem(int viewType) {
        this.itemId = nextId++;
        this.viewType = viewType;
    }

    public long getItemId() {
        return itemId;
    }

    public int getViewType() {
        return viewType;
    }
}
