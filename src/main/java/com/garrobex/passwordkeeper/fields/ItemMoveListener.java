package com.garrobex.passwordkeeper.fields;

/**
 * Interface for a component that supports move and remove actions on items in a list
 */
public interface ItemMoveListener {

    /**
     * Notification that an item was moved.
     * @param fromPosition Position the item was at prior to move
     * @param toPosition Position the Item was moved to
     */
    public void onItemMoved (int fromPosition, int toPosition);

    /**
     * Notification that an item was removed starting at position.
     * @param position Position that the removal starts at.
     */
    public void onItemRemoved (int position);

}
