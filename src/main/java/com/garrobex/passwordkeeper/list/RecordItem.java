/*
 * Wraps a non-null Record as a list row with two positions that RecordDataStore keeps current.
 * headerPosition is the index of the header above this row, and groupPosition is the record's
 * ordinal among all record rows. Both stay -1 until set.
 */
package com.garrobex.passwordkeeper.list;

import com.garrobex.data.Record;

class RecordItem extends ListItem {
    private int headerPosition = -1;
    private int groupPosition = -1;
    private Record record;

    public RecordItem(Record record) {
        super(ListItem.TYPE_ITEM);

        if (record == null) {
            throw new IllegalArgumentException("Record must be non-null");
        }

        this.record = record;
    }

    public int getHeaderPosition() {
        return headerPosition;
    }

    public void setHeaderPosition(int position) {
        headerPosition = position;
    }

    public int getGroupPosition() {
        return groupPosition;
    }

    public void setGroupPosition(int position) {
        groupPosition = position;
    }

    @Override
    public String toString() {
        return getRecord().toString();
    }

    public Record getRecord() {
        return record;
    }
}
