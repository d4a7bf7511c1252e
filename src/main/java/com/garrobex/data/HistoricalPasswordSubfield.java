package com.garrobex.data;

import android.content.ContentValues;

import net.sqlcipher.Cursor;

/**
 * Some subfield, which is a sub entity of a {@link Field}. Only some types of {@link Field}s
 * contain subfields, as defined by the type's allowance of containing subfields.
 *
 * @see FieldType#supportsSubfields(FieldType)
 */
public class HistoricalPasswordSubfield extends RecordField {

    private String password;
    private long timestamp;

    /**
     * @param timestamp the timestamp stored with the password
     */
    public HistoricalPasswordSubfield(String password, long timestamp) {
        super(FieldType.HISTORICAL_PASSWORD);

        this.password = password;
        this.timestamp = timestamp;
    }

    public HistoricalPasswordSubfield(Cursor c) {
        super(c);

        // tVal holds the password and iVal the timestamp; fillContentValues writes the same two
        // columns.
        password = c.getString(c.getColumnIndex("tVal"));
        timestamp = c.getLong(c.getColumnIndex("iVal"));
    }

    @Override
    protected RecordField newEmpty() {
        // Returns a new object carrying this password and timestamp.
        return new HistoricalPasswordSubfield(password, timestamp);
    }

    @Override
    protected boolean valueEquals(RecordField other) {
        // Any other subfield class compares unequal. The password is compared null-safely and the
        // timestamp exactly.
        if (other instanceof HistoricalPasswordSubfield) {
            HistoricalPasswordSubfield otherTyped = (HistoricalPasswordSubfield) other;
            return StringUtils.equalsNullSafe(this.password, otherTyped.password) &&
                    this.timestamp == otherTyped.timestamp;
        }
        return false;
    }

    /** @return the historical password */
    public String getPassword() {
        return password;
    }

    /** @return the timestamp stored with this password */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void fillContentValues(ContentValues values) {
        values.put("tVal", password);
        values.put("iVal", timestamp);
    }
}
