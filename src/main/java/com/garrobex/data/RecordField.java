package com.garrobex.data;

import android.content.ContentValues;

import net.sqlcipher.Cursor;

/**
 * Base class for the subfields of a record's fields.
 */
public abstract class RecordField {
    private long id;
    private FieldType type;

    protected RecordField(FieldType type) {
        super();
        // -1 marks a subfield not yet stored.
        this.id = -1;
        this.type = type;
    }

    protected RecordField(Cursor cursor) {
        super();
        id = cursor.getLong(cursor.getColumnIndex("id"));
        // The type column holds the FieldType ordinal.
        type = typeOf(cursor.getInt(cursor.getColumnIndex("type")));
    }

    /**
     * Produces a duplicate of the subfield for another part of the UI that might modify its
     * values without changing those in the original copy.
     *
     * @return a mirror of the RecordField.
     */
    public RecordField copy() {
        // newEmpty supplies the subclass instance. The id and type are set here on the private
        // fields, which subclasses cannot reach.
        RecordField copy = newEmpty();
        copy.id = id;
        copy.type = type;
        return copy;
    }

    /**
     * Used internally to get a new, empty RecordField. Subclasses should copy all data not
     * copied in copy, or it will be lost for the new copy.
     */
    protected abstract RecordField newEmpty();

    /**
     * Fills the values of this subfield that are to be stored in the database.
     *
     * @param values the map of values
     */
    public abstract void fillContentValues(ContentValues values);

    /**
     * Compares the values of this subfield to those of another one.
     *
     * @param other another field to compare to.
     *
     * @return true if the fields are equal in all values.
     */
    protected abstract boolean valueEquals(RecordField other);

    /**
     * Compares IDs, types, and field values. Does not attempt to compare nulls; this
     * should be performed only when both fields are certain to be non-null.
     *
     * @param other another field to compare to.
     *
     * @return true if the fields are equal in ID, type, and all values.
     */
    public boolean equalsFields(RecordField other) {
        // other must not be null. The ID must match too, so an unsaved copy never equals its
        // stored original.
        return this.id == other.id && this.type == other.type && valueEquals(other);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public FieldType getType() {
        return type;
    }

    public static FieldType typeOf(int type) {
        // An out-of-range value throws ArrayIndexOutOfBoundsException. Stored values depend on
        // FieldType keeping its constant order.
        return FieldType.values()[type];
    }

    public static int toOrdinal(FieldType fieldType) {
        // Inverse of typeOf; this is the value stored in the type column.
        return fieldType.ordinal();
    }

}
