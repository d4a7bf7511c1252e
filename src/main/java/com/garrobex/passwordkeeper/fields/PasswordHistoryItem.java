package com.garrobex.passwordkeeper.fields;

import com.garrobex.data.HistoricalPasswordSubfield;
import com.garrobex.data.RecordField;

public class PasswordHistoryItem extends FieldEntry {
    private RecordField subfield;
    private long timestamp;

    /**
     * type is passed to FieldEntry. timestamp is in seconds, and -1 means the creation time is
     * unknown.
     */
    public PasswordHistoryItem(RecordField subfield, int type, long timestamp) {
        super(type);

        if (subfield == null) {
            throw new IllegalArgumentException("Subfield must be non-null");
        }
        this.subfield = subfield;
        this.timestamp = timestamp;
    }

    /**
     * @return the subfield this item wraps
     */
    public RecordField getSubfield() {
        return subfield;
    }

    /**
     * @return the creation time in seconds, or -1 if unknown
     */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return subfield.toString();
    }

    @Override
    public String getFieldValue() {
        // Returns null for any subfield that is not a HistoricalPasswordSubfield.
        return (subfield instanceof HistoricalPasswordSubfield) ? ((HistoricalPasswordSubfield) subfield).getPassword() : null;
    }
}
