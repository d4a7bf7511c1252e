package com.garrobex.data;

import net.sqlcipher.Cursor;

/**
 * Creates record subfields of the right subclass from database rows.
 */
public final class RecordFieldFactory {

    /**
     * Creates a subfield of the correct type from a cursor.
     * @param cursor the cursor representing the database row to convert to a RecordField.
     * @return a subclass of RecordField, or null for an unsupported type.
     */
    public static RecordField create(Cursor cursor) {
        RecordField created = null;
        // typeOf throws for an unknown ordinal, so null comes back only for known types without a
        // subclass here.
        FieldType fieldType = RecordField.typeOf(cursor.getInt(cursor.getColumnIndex("type")));
        switch (fieldType) {
            case HISTORICAL_PASSWORD:
                created = new HistoricalPasswordSubfield(cursor);
                break;
            case PASSWORD_SET_TIME:
                created = new SetTimeSubfield(cursor);
                break;
            case LIST_CHECK_BOX:
                created = new CheckBoxSubfield(cursor);
                break;
            // Any other type yields null, which callers must handle.
            default:
                break;
        }
        return created;
    }

}
