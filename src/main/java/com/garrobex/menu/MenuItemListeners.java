/*
 * Fans one menu-item click or view click out to every listener in its lists, and also keeps a list
 * of MenuEntry.SubItem callbacks. MenuItemRepository attaches one shared instance to each entry it
 * returns and copies its menu-item listeners onto those entries.
 */
package com.garrobex.menu;

import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Register onClick or OnMenuItemClickListener, when clicked or selected, each one
 * listeners will received the callback.
 */
public class MenuItemListeners implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        MenuEntry.SubItem {

    /**
     * The constructor replaces all three lists with empty ones, so none is null once the object
     * exists.
     */
    private ArrayList<MenuItem.OnMenuItemClickListener> menuItemClickListeners = null;
    private ArrayList<View.OnClickListener> clickListeners = null;
    private ArrayList<MenuEntry.SubItem> callbacks = null;

    public MenuItemListeners() {
        menuItemClickListeners = new ArrayList<MenuItem.OnMenuItemClickListener>();
        clickListeners = new ArrayList<View.OnClickListener>();
        callbacks = new ArrayList<MenuEntry.SubItem>();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Listeners run in the order they were added, and their return values are ignored.
        for (MenuItem.OnMenuItemClickListener listener :menuItemClickListeners) {
            listener.onMenuItemClick(item);
        }

        // Returns false whatever the listeners returned.
        return false;
    }

    @Override
    public void onClick(View v) {
        for (View.OnClickListener listener: clickListeners) {
            listener.onClick(v);
        }
    }

    public void addCallback(MenuEntry.SubItem item) {
        callbacks.add(item);
    }

    /**
     * addAll keeps duplicates, so a listener added twice is called twice for each click.
     */
    public void addMenuItemClickListeners(List<MenuItem.OnMenuItemClickListener> listeners){
        menuItemClickListeners.addAll(listeners);
    }

    public void addClickListeners(List<View.OnClickListener> listeners){
        clickListeners.addAll(listeners);
    }

    /**
     * Returns the internal list itself, not a copy, so changes made through it affect later
     * dispatch.
     */
    public List<MenuItem.OnMenuItemClickListener> getMenuItemClickListeners() {
        return menuItemClickListeners;
    }

    public List<MenuEntry.SubItem> getCallbacks() {
        return callbacks;
    }

    /**
     * Only the callback list is emptied; both listener lists stay as they are.
     */
    public void clearCallbacks() {
        callbacks.clear();
    }
}
