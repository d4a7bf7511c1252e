/*
 * Header row holding one letter, the upper-cased first character of the titles grouped under it in
 * RecordDataStore.
 */
package com.garrobex.passwordkeeper.list;

class HeaderItem extends ListItem {
	private Character letter;

	public HeaderItem(Character letter) {
		super(ListItem.TYPE_HEADER);

		this.letter = letter;
	}

	public String getText() {
		return letter.toString();
	}

	@Override
	public String toString() {
		return getText();
	}
}
