package com.garrobex.passwordkeeper.fields;

import android.support.v7.widget.RecyclerView;

import com.garrobex.data.CheckBoxSubfield;

/**
 * Callbacks from list subfield rows: checkbox selection, a drag started from the move button,
 * and reordering or removal of items.
 */
public interface ListItemListener {

    public void onFieldSelected(CheckBoxSubfield field, boolean selected);
    public void onStartDrag(RecyclerView.ViewHolder viewHolder);
    public void onListChanged();
}
