/*
 * A section header row with a title; view type 0 makes FieldAdapter use HeaderViewHolder for it.
 */
package com.garrobex.passwordkeeper.fields;

class HeaderItem extends FieldItem {
    private String title;

    public HeaderItem(String title) {
        super(0);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString () {
        return getTitle();
    }

}
