/*
 * Row holder that shows a HeaderItem's title in an inflated header layout.
 */
package com.garrobex.passwordkeeper.fields;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.passwordkeeper.R;

class HeaderViewHolder extends FieldViewHolder {
    private TextView headerText;

    public HeaderViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false));

        headerText = (TextView) itemView.findViewById(R.id.header_text);
    }

    @Override
    public void bind(FieldItem fieldItem) {
        // Other item kinds are ignored and leave whatever text the row showed before.
        if (fieldItem instanceof HeaderItem) {
            headerText.setText(((HeaderItem) fieldItem).getTitle());
        }
    }
}
