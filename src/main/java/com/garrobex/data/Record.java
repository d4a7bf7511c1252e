package com.garrobex.data;

import android.util.Log;

import com.garrobex.codec.ByteUtils;
import com.garrobex.codec.SubfieldOrderComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.Cursor;

/**
 * This class represents a password, note, or list record.
 */
public class Record {
    /**
     * Stays -1 until the record is stored; equals() treats -1 as "no identity", so unsaved records
     * are equal only to themselves.
     */
    private long id;
    private boolean favorite;
    private RecordType type;
    private long lastModified;
    private String uid;

    // Deep copies of the record's fields.
    private List<Field> fields = new ArrayList<Field>();
    // IDs of stored fields that were removed from the record.
    private List<Long> removedFieldIds = new ArrayList<Long>();

    // Used for sorting fields, in particular when returning a display string for a list
    // consisting only of checkboxes.
    private static SubfieldOrderComparator fieldComparator = new SubfieldOrderComparator();

    /**
     * Creates a record with the provided type, and provided fields. New Records are not
     * favorites by default, and have no ID until stored to the database. Fields are deep
     * copies added to the record, not references to pre-existing fields.
     *
     * @param type of the record.
     *
     * @param fields a list of fields for the new record. Fields changed after being
     *               added to the record will not be added.
     */
    public Record(RecordType type, List<Field> fields) {
        // Delegates with favorite set to false.
        this(false, type, fields);
    }

    /**
     * Creates a record with the provided settings. New Records have no ID until
     * stored to the database. Fields are deep copies added to the record, not
     * references to pre-existing fields.
     *
     * @param isFavorite flag to indicate a favorite. Should nearly always be false when
     *                   creating a new record.
     *
     * @param type of the record.
     *
     * @param fields a list of fields for the new record. Fields changed after being
     *               added to the record will not be added.
     */
    public Record(boolean isFavorite, RecordType type, List<Field> fields) {
        // A null uid makes the full constructor generate a fresh token, and lastModified starts at
        // -1.
        this(isFavorite, type, fields, -1, null);
    }

    /**
     * Creates a record with the provided settings. Fields are deep copies added to
     * the record, not references to pre-existing fields.
     *
     * @param isFavorite flag to indicate a favorite. Should nearly always be false when
     *                   creating a new record.
     *
     * @param type of the record.
     */
    public Record(boolean isFavorite, RecordType type, List<Field> fields, long revDate, String recordUid) {
        // The id always starts at -1, even when a uid is supplied; setId must be called after
        // storing.
        this.id = -1;
        this.favorite = isFavorite;
        this.type = type;
        this.lastModified = revDate;
        if (recordUid != null) {
            this.uid = recordUid;
        } else {
            // Every record needs a unique identification token.
            this.uid = SecureRandomUtils.randomToken();
        }
        // The field list is still empty here, so setFields records no removed IDs and only copies
        // the given fields.
        setFields(fields);
    }

    /**
     * Copy constructor. Does a deep copy of the field list, so modifying the
     * source record's fields will not change this record's fields, and
     * adding a field to this record will not be reflected in the source record.
     *
     * <em><strong>Important: Does not reset identification information!</strong></em>
     *
     *  The following are also copied from the source record:<br>
     *  - record ID<br>
     *  - UID<br>
     *  - Field deletion history<br><br>
     *
     * After using this constructor, call {@link #cloneAsNew} to create an
     * exact non-duplicate of the record, or {@link #duplicate()} to create a
     * duplicate that can be added to the same database.
     *
     * @param source a pre-existing record.
     */
    public Record(Record source) {
        this.id = source.id;
        this.favorite = source.favorite;
        this.type = source.type;
        this.lastModified = source.lastModified;
        this.uid = source.uid;
        // getFields already returns copies and setFields copies again; this record's list starts
        // empty, so no removal history is produced here.
        setFields(source.getFields());
        // Copied into this record's own list, so clearing it in cloneAsNew leaves the source's
        // history intact.
        for (Long removedFieldId : source.removedFieldIds) {
            removedFieldIds.add(removedFieldId);
        }
    }

    /**
     * Builds a record from a database row. Only a stored value of 1 counts as favorite; any other
     * integer is false.
     */
    public Record(Cursor cursor, RecordManager db) throws SubfieldLoadException {
        id = cursor.getLong(cursor.getColumnIndex("id"));
        favorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
        lastModified = cursor.getLong((cursor.getColumnIndex("lastModified")));
        uid = cursor.getString(cursor.getColumnIndex("uid"));
        try {
            // The type column holds the RecordType ordinal, so an out-of-range value is turned
            // into an IllegalStateException.
            type = RecordType.values()[cursor.getInt(cursor.getColumnIndex("type"))];
        } catch (ArrayIndexOutOfBoundsException e) {
            // If there's an array index out of bounds exception here it means we're reading
            // from an unsupported database (newer or different internal type defs).
            Log.e("Record", "Unknown record type from DB: " +
                cursor.getInt(cursor.getColumnIndex("type")));
            throw new IllegalStateException(
                    "Unknown field type - consider DB version update");
        }
        // The id must already be set, because it is the key used to load the fields. If the
        // load fails, the record cannot be built and the error reaches the caller.
        setFields(db.getFieldsForRecord(id));
    }

    /**
     * Create a copy of this Record cleared of all ID and history data.
     *
     * @return a cloned copy of the current record.
     */
    public Record cloneAsNew() {
        // The copy keeps the source's uid; only the database IDs and deletion history are cleared.
        Record duplicate = new Record(this);
        duplicate.setId(-1);
        // The copy's fields are separate objects, so resetting their IDs does not touch this
        // record's fields.
        duplicate.resetFieldIds();
        // getRemovedFieldIds returns the live list, so clearing it empties the copy's history.
        duplicate.getRemovedFieldIds().clear();
        return duplicate;
    }

    /**
     * Create a copy of this Record cleared of all ID and history data, with a new
     * unique identification token.
     *
     * @return a cloned clean copy of the current record.
     */
    public Record duplicate() {
        Record duplicate = cloneAsNew();
        // A new uid lets the duplicate be stored alongside the original.
        duplicate.uid = SecureRandomUtils.randomToken();
        return duplicate;
    }

    /**
     * Overrides the equals method so the object will be considered equal to another object if
     * both their IDs are the same and both are not -1, or if the objects are equal in
     * the normal Object way.
     *
     * This does not compare field contents.
     *
     * @param obj another object
     *
     * @return whether the records are the same.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Record)) {
            return false;
        }
        Record record = (Record) obj;
        // Both IDs must be the same and not -1. Two unsaved records with the same contents are
        // therefore not equal.
        return this.id != -1 && this.id == record.id;
    }

    @Override
    public int hashCode() {
        if (id != -1) {
            return (int) (id ^ (id >>> 32));
        }
        return System.identityHashCode(this);
    }

    /**
     * Compares all contents of this record to another one, not just IDs.
     *
     * Does not compare deletion history.
     *
     * @param record a record to compare to
     *
     * @return true if both records have the same contents.
     */
    public boolean contentEquals(Record record) {
        // record must not be null. Unlike equals, two unsaved records can match here because both
        // IDs are -1.
        if (id == record.id &&
            favorite == record.favorite &&
            type == record.type &&
            lastModified == record.lastModified &&
            uid.equals(record.uid))
        {
            // Field order is ignored. Each field of this record only needs an equal field
            // somewhere in the other record's list.
            if (fields.size() == record.fields.size()) {
                // All fields and values have to be the same.
                for (Field field : fields) {
                    boolean found = false;
                    for (Field otherField : record.fields) {
                        if (field.sameAs(otherField)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns the ID of the record in the database for the current record.
     *
     * @return a record ID. Note that IDs are not unique between versions of the
     * database - records can be added and deleted, so IDs in one version of the
     * record do not necessarily point to the same record in a different version.
     */
    public long getId() {
        return id;
    }

	public void setId(long id) {
		this.id = id;
	}

    /**
     * Returns the title of the record.
     * @return a title, or null if there is no title.
     */
    public String getTitle() {
        return getFieldValue(FieldType.TITLE);
    }

    /**
     * Returns a text field to display in lists showing this record somehow descriptive of the
     * type.
     * @param isRtl true if the display language and list separator are right-to-left
     * @param listSeparator a separator for list items, if a list is used.
     * @return a string to display to represent the record to the user, or null if the type
     * is not supported.
     */
    public String getDisplayText(boolean isRtl, String listSeparator) {
        // Stays null for an unhandled type or when the needed field is missing.
        String displayText = null;
        switch (type) {
            case PASSWORD:
                displayText = getFieldValue(FieldType.WEBSITE);
                break;
            case LIST:
                // getField returns a copy, so sorting its subfields cannot reorder the stored
                // field.
                Field listField = getField(FieldType.LIST);

                if (listField != null) {
                    List<RecordField> subfields = listField.getSubfieldsOfType(FieldType.LIST_CHECK_BOX);
                    // When subfields are found, the result is a string, possibly empty, rather
                    // than null.
                    if (subfields != null) {
                        Collections.sort(subfields, fieldComparator);
                        StringBuilder sb = new StringBuilder();
                        for (RecordField subfield : subfields) {
                            if (subfield instanceof CheckBoxSubfield) {
                                CheckBoxSubfield checkbox = (CheckBoxSubfield) subfield;
                                // The separator goes before every item except the first. For
                                // example, with "," a checked "a" and an unchecked "b" give "✓a,
                                // b".
                                if (sb.length() != 0) {
                                    if (isRtl) {
                                        // Force right-to-left.
                                        sb.append('\u200F');
                                    }
                                    sb.append(listSeparator);
                                    sb.append(' ');
                                } else if (isRtl) {
                                    // Force right-to-left.
                                    sb.append('\u200F');
                                }
                                if (isRtl) {
                                    // Force right-to-left.
                                    if (checkbox.isChecked()) {
                                        // The check mark gets its own right-to-left mark so it
                                        // stays on the reading side of the text.
                                        sb.append("\u200F\u2713");
                                    }
                                    sb.append(checkbox.getText());
                                } else {
                                    if (checkbox.isChecked()) {
                                        sb.append('\u2713');
                                    }
                                    sb.append(checkbox.getText());
                                }
                            }
                        }
                        displayText = sb.toString();
                    }
                }
                break;
            case NOTE:
            case CLIPBOARD:
                displayText = getFieldValue(FieldType.NOTE);
                if (displayText != null) {
                    // Only the first line is shown. For example, "Milk\nEggs" displays as "Milk".
                    int newPos = displayText.indexOf('\n');
                    if (newPos != -1) {
                        displayText = displayText.substring(0, newPos);
                    }
                }
                break;
            default:
                break;
        }

        return displayText;
    }

    @Override
    public String toString() {
        // Returns null when the record has no title field.
        return this.getTitle();
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean fav) {
        favorite = fav;
    }

    public RecordType getType() {
        return type;
    }

    public void setType(RecordType type) {
        this.type = type;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Returns a record's unique identification token - not its ID in a database, but a
     * unique token distinguishing it from other records in other databases.
     * @return the unique identification token of the record.
     */
    public String getUid() {
        return uid;
    }

    /**
     * Gives access to the record's fields. Because the fields might be modified
     * by the client code, to keep the record's data consistent, modifying the
     * fields retrieved with this method does not actually modify the fields
     * in the record.
     *
     * To make permanent changes to the fields, get a new copy, make
     * modifications to it, then add it to the record with {@link #setFields}
     *
     * @return a list of field copies
     */
    public List<Field> getFields() {
        return copyFields(true);
    }

    /**
     * Gets the record's fields, either as deep copies or as a reference to the list.
     *
     * @param deepCopy controls whether or not the returned value is a copy or a reference to
     *                 the list.
     *
     * @return a list of all fields on the record, in a deep copy or reference matching the
     * deepCopy parameter.
     */
    public List<Field> copyFields(boolean deepCopy) {
        List<Field> fields;

        if (!deepCopy) {
            // This branch returns the live list, so changes made through it bypass the removed-ID
            // tracking done in setFields.
            fields = this.fields;
        } else {
            fields = new ArrayList<Field>();
            for (Field field : this.fields) {
                fields.add(new Field(field));
            }
        }

        return fields;
    }

    /**
     * Reference access to the record's list of IDs of deleted fields.
     *
     * @return a reference to a list of deleted fields.
     */
    public List<Long> getRemovedFieldIds() {
        // Returns the live list, not a copy; cloneAsNew relies on this to clear the history.
        return removedFieldIds;
    }

    /**
     * Returns the data for a field of the provided type.
     * @param type the type of record field to look for.
     * @return the data in a record of the provided type.
     */
    public Field getField(FieldType type) {
        // Only the first field of the type is returned, as a copy.
        Field result = null;
        for (Field field : fields) {
            if (field.getType() == type) {
                result = new Field(field);
                break;
            }
        }
        return result;
    }

    /**
     * Checks if this record is for a given package name.
     * @param packageName a package name.
     * @return true if this record has an application field for the named package.
     */
    public boolean matchesPackage(String packageName) {
        boolean isMatch = false;
        for (Field field : fields) {
            if (field.getType() == FieldType.APP_PACKAGE_NAME) {
                // Only the first APP_PACKAGE_NAME field is checked; later ones are ignored, even
                // if this one does not match.
                isMatch = field.valueContains(packageName);
                break;
            }
        }
        return isMatch;
    }

    /**
     * Checks if this record is for a given website
     * @param url a URL with a base domain to match.
     * @return if this record has a URL that matches the base domain of the given URL, not
     * including subdomains.
     */
    public boolean matchesWebsite(String url) {
        // Unlike matchesPackage, every WEBSITE field is tried. The extracted segments are compared
        // ignoring case.
        String segment = ByteUtils.extractSegment(url);
        boolean isMatch = false;
        for (Field field : fields) {
            if (field.getType() == FieldType.WEBSITE) {
                if (segment.equalsIgnoreCase(ByteUtils.extractSegment(field.getValue()))) {
                    isMatch = true;
                    break;
                }
            }
        }
        return isMatch;
    }

    /**
     * Checks if the record has a specific type of value.
     * @param type a type of field that might be in the record's list of fields.
     * @return true if the type is found in the record's fields.
     */
    public boolean hasField(FieldType type) {
        boolean found = false;
        for (Field field : fields) {
            if (field.getType() == type) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the number of fields of a particular type in the record.
     *
     * @param type the type to look for.
     *
     * @return the number of fields with the requested type in this record.
     */
    public int countField(FieldType type) {
        int ofType = 0;
        for (Field field : fields) {
            // Counts every field of the type, not just the first.
            ofType += (field.getType() == type) ? 1 : 0;
        }
        return ofType;
    }

    /**
     * Finds the field with a particular ID in this record's list of field s.
     * @param id a field ID to look for.
     * @return the field with the given ID, or null if no such ID exists in the record.
     */
    public Field getFieldById(long id) {
        Field result = null;
        // -1 marks a field that is not stored, so it is never looked up.
        if (id != -1) {
            for (Field field : fields) {
                if (field.getId() == id) {
                    // Return a deep copy.
                    result = new Field(field);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the value of the first field in the record of the provided type.
     * @param type a field type to look for in the record.
     * @return a string containing the contents of the field, or null if there are none.
     */
    public String getFieldValue(FieldType type) {
        String fieldValue = null;
        Field field = getField(type);
        if (field != null) {
            fieldValue = field.getValue();
        }
        return fieldValue;
    }

    /**
     * Replaces the list of fields with copies of the given ones.
     *
     * IDs of stored fields that are missing from the new list are added to the list of
     * removed field IDs, so that they can be deleted from the database.
     *
     * @param newFields a list of fields to replace the current set of fields.
     */
    public void setFields(List<Field> newFields) {
        // Check if any fields with IDs were removed.
        for (Field field : fields) {
            // The old IDs must be compared before the list is replaced. Fields with -1 were never
            // stored and need no deletion.
            long fieldId = field.getId();
            if (-1 != fieldId) {
                boolean found = false;
                for (Field newField : newFields) {
                    if (newField.getId() == fieldId) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // This field was removed permanently.
                    removedFieldIds.add(fieldId);
                }
            }
        }

        // Use copies of all of the new fields - don't assume the user isn't just going to
        // make changes to fields they retrieve, after already adding them.
        fields.clear();
        List<Field> duplicates = new ArrayList<Field>();
        for (Field field : newFields) {
            // Copies keep later edits to the caller's objects from reaching the record.
            duplicates.add(new Field(field));
        }
        fields = duplicates;
    }

    /**
     * Reset the field ID information so when inserted again into the
     * database, a new set of records will be created instead of the old.
     *
     * Also wipes the fields' deletion history.
     */
    public void resetFieldIds() {
        // Acts on the live fields. The record's own removedFieldIds is left untouched; cloneAsNew
        // clears it separately.
        for (Field field : fields) {
            field.setId(-1);
            field.resetSubfieldIds();
            List<Long> deleted = field.getDeletedSubfieldIds();
            if (deleted != null) {
                deleted.clear();
            }
        }
    }

    /**
     * Check if the current record contains the given string in any of its subfields.
     *
     * @param filter a text filter to match.
     *
     * @return <true> if the record matches the search string, <false> otherwise
     */
    public boolean containsText(String filter) {
        // A null or empty filter matches every record.
        if (filter == null || filter.length() == 0) {
            return true;
        }

        // Lower-cases with the default locale. Only title, username, website and note values are
        // searched; subfields such as list check boxes are not.
        filter = filter.toLowerCase();

        for (Field field : fields) {
            FieldType type = field.getType();
            if (type == FieldType.TITLE || type == FieldType.USERNAME
                    || type == FieldType.WEBSITE || type == FieldType.NOTE) {
                if (field.getValue() != null &&
                    field.getValue().toLowerCase().contains(filter))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks to see if a field of a particular type has a subfield of a given type.
     *
     * @param fieldType the type of the field that may have a child field matching
     *               <code>subfieldType</code>
     * @param subfieldType the type being searched for within the field.
     *
     * @return true if the field of <code>fieldType</code> contains a subfield of
     * <code>subfieldType</code>.
     */
    public boolean hasFieldContaining(FieldType fieldType, FieldType subfieldType) {
        boolean result = false;
        for (Field field : fields) {
            // Only fields of fieldType are checked. The first such field that has the subfield
            // ends the search.
            if (field.getType() == fieldType && field.hasSubfield(subfieldType)) {
                result = true;
                break;
            }
        }

        return result;
    }

}
