/*
 * Inflates the header layout and shows the letter of a bound HeaderItem in its text view; headers
 * have no selected look, so selection state is ignored.
 */
package com.garrobex.passwordkeeper.list;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.util.PKUtil;

class HeaderViewHolder extends ListItemBase {

	private TextView headerTextView;

	public HeaderViewHolder(ViewGroup parent) {
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false));

		headerTextView = (TextView) itemView.findViewById(R.id.header_text);

		PKUtil.applyItemBackground(itemView, R.id.list_root);
	}

	@Override
	public void bind(ListItem item) {
		// Binding any other item type leaves the last text in place.
		if (item instanceof HeaderItem) {
			headerTextView.setText(((HeaderItem) item).getText());
		}
	}

	@Override
	public void setSelectedState(boolean selected) {
		// header nop
	}
}
