/*
 * Base row holder: subclasses fill their views from a ListItem in bind and show selection in
 * setSelectedState.
 */
package com.garrobex.passwordkeeper.list;

import android.view.View;

import com.garrobex.widget.listview.BBListView;

abstract class ListItemBase extends BBListView.ViewHolder {
    protected ListItemBase(View itemView) {
        super(itemView);
    }
    public abstract void bind(ListItem item);
    public abstract void setSelectedState(boolean isSelected);
}
