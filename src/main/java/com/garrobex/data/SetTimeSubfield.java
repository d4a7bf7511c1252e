package com.garrobex.data;

import android.content.ContentValues;

import net.sqlcipher.Cursor;

/**
 * Some subfield, which is a sub entity of a {@link Field}. Only some types of {@link Field}s
 * contain subfields, as defined by the type's allowance of containing subfields.
 *
 * @see FieldType#supportsSubfields(FieldType)
 */
public class SetTimeSubfield extends RecordField {

    private long timestamp;

    /**
     * @param timestamp the time the password was set
     */
    public SetTimeSubfield(long timestamp) {
        super(FieldType.PASSWORD_SET_TIME);

        this.timestamp = timestamp;
    }

    public SetTimeSubfield(Cursor c) {
        super(c);

        // Only iVal is read; fillContentValues writes the timestamp back to the same column.
        timestamp = c.getLong(c.getColumnIndex("iVal"));
    }

    @Override
    protected RecordField newEmpty() {
        // Returns a new object carrying the same timestamp.
        return new SetTimeSubfield(timestamp);
    }

    @Override
    protected boolean valueEquals(RecordField other) {
        if (other instanceof SetTimeSubfield) {
            SetTimeSubfield otherTyped = (SetTimeSubfield) other;
            // Equal only to another SetTimeSubfield with the same timestamp.
            return this.timestamp == otherTyped.timestamp;
        }
        return false;
    }

    /** @return the timestamp representing the set time */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void fillContentValues(ContentValues values) {
        values.put("iVal", timestamp);
    }
}
