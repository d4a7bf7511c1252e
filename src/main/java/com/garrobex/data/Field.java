package com.garrobex.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

/**
 * A field of a record, holding a name, a value, a type and, for some types, a list of subfields.
 */
public class Field {

    /**
     * -1 marks a field that is not yet stored; the Cursor constructor reads the real id from the
     * id column.
     */
    private long                     id;
    private String                   name;
    private String                   value;
    private FieldType                type;
    /**
     * null means no subfields. Only setSubfields and addSubfield create a list, and both throw for
     * types that cannot hold subfields.
     */
    private List<RecordField>        subfields        = null;
    private List<Long>               deletedSubfieldIds = null;   // if non-NULL, should be subset of subfields in DB

    /**
     * Copy constructor.
     *
     * @param other the object to copy
     */
    public Field(Field other) {
        // type must be set before setSubfields, which throws for types that cannot hold
        // subfields.
        id = other.id;
        name = other.name;
        value = other.value;
        type = other.type;
        if (FieldType.supportsSubfields(type)) {
            // this.subfields is still null here, so setSubfields queues nothing for deletion. The
            // pending deletions are therefore copied separately below.
            setSubfields(other.copy());
            if (other.deletedSubfieldIds != null) {
                if (deletedSubfieldIds == null) deletedSubfieldIds = new ArrayList<Long>();
                for (Long id : other.deletedSubfieldIds) {
                    deletedSubfieldIds.add(id);
                }
            }
        }
    }

    /**
     * Basic constructor for the class, for initialising all the fields.
     *
     * @param name the field name
     * @param value the field value
     * @param type the new field type
     */
    public Field(String name, String value, FieldType type) {

        id = -1;
        this.name = name;
        this.value = value;
        this.type = type;
    }

    /**
     * Constructor for building from a {@code Cursor}.
     *
     * @param c the {@code Cursor} we're building from
     * @param m the {@code RecordManager} that can be contacted for loading subfields.
     */
    public Field(Cursor c, RecordManager m) throws SubfieldLoadException {

        // The cursor must expose id, name, value and type columns. type holds a FieldType ordinal,
        // and an unknown ordinal throws IllegalStateException.
        id = c.getLong(c.getColumnIndex("id"));
        name = c.getString(c.getColumnIndex("name"));
        value = c.getString(c.getColumnIndex("value"));
        type = typeFromIndex(c.getInt(c.getColumnIndex("type")));
        if (FieldType.supportsSubfields(type)) {
            // A SubfieldLoadException reaches the caller, as for the record's own fields.
            setSubfields(m.getSubfieldsForField(id));
        }
    }

    /**
     * Basic constructor for initialising the field type.
     *
     * @param type the type of the new field
     */
    public Field(FieldType type) {
        this(null, null, type);
    }

    /**
     * Basic constructor for initialising the field value and type.
     *
     * @param value the field value
     * @param type the type of the new field
     */
    public Field(String value, FieldType type) {
        this(null, value, type);
    }


    /* Equality check */
    public boolean sameAs(Field other) {

        // Compares id, name, value, type and subfields but not deletedSubfieldIds. A null list
        // never equals an empty one.
        boolean sameId = id == other.id;
        boolean sameName = StringUtils.equalsNullSafe(name, other.name);
        boolean sameValue = StringUtils.equalsNullSafe(value, other.value);
        boolean sameType = type == other.type;
        if (sameId && sameName && sameValue && sameType) {
            if (subfields == null && other.subfields == null) {
                return true;
            } else if (subfields != null && other.subfields != null) {
                // Order is ignored: the lists match when sizes agree and each subfield here has an
                // equalsFields match in the other list.
                if (subfields.size() == other.subfields.size()) {
                    // there's probably a more efficient (hashed?) way to do this
                    for (RecordField subfield : subfields) {
                        boolean found = false;
                        for (RecordField otherSubfield : other.subfields) {
                            if (subfield.equalsFields(otherSubfield)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /* Getters and Setters */

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return <code>true</code> if and only if the internal <code>value</code> string is not
     *         <code>null</code> and contains the specified <code>search</code> string.
     * @see String#contains(CharSequence)
     */
    public boolean valueContains(String search) {
        // A null search or a null value gives false rather than an exception.
        return (null == search || null == value) ? false : this.value.contains(search);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FieldType getType() {
        return type;
    }

    /** @return the first subfield of the requested type, or <code>null</code> if none found */
    public RecordField getSubfield(FieldType requestedType) {
        if (subfields == null) {
            return null;
        }
        for (RecordField subfield : subfields) {
            if (subfield.getType() == requestedType) {
                // Returns a copy, so changes to the result do not reach this field.
                return subfield.copy();
            }
        }
        return null;
    }

    /**
     * @return copies of the internal {@link RecordField}s of any type, or <code>null</code> if
     *         this {@link Field} object contains no subfields
     */
    public List<RecordField> copy() {
        return collectSubfields(null, true);
    }

    /**
     * @return copies of the internal {@link RecordField}s of the specified
     *         <code>desiredType</code>, or <code>null</code> if this {@link Field} object
     *         contains no subfields
     */
    public List<RecordField> getSubfieldsOfType(FieldType desiredType) {
        return collectSubfields(desiredType, true);
    }


    /*
     * Some care was taken here to try and avoid a copy where possible: without makeCopy the
     * internal list itself is returned, unfiltered.
     */
    public List<RecordField> collectSubfields(FieldType desiredType, boolean makeCopy) {

        List<RecordField> result = null;

        if (subfields == null) {
            // no op - result already null
        } else if (!makeCopy) {
            // Without a copy, the internal list itself is returned and desiredType is ignored.
            // Changes to that list change this field.
            result = subfields;
        } else {
            // With a copy, a filter that matches nothing gives an empty list, not null. null still
            // means there are no subfields at all.
            result = new ArrayList<RecordField>();
            for (RecordField subfield : subfields) {

                if (null != desiredType && subfield.getType() != desiredType) {
                    continue;
                }

                result.add(subfield.copy());
            }
        }

        return result;
    }

    /**
     * @return the number of subfields of the desired type
     */
    public int countSubfields(FieldType desiredType) {

        int count = 0;

        if (subfields != null) {
            // A null type counts every subfield.
            if (desiredType == null) {
                count = subfields.size();
            } else {
                for (RecordField subfield : subfields) {
                    if (subfield.getType() == desiredType) {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    /**
     * @param subfield the subfield to add to the {@link Field} object.
     */
    public void addSubfield(RecordField subfield) {

        // Throws for any type outside FieldType.supportsSubfields, e.g. TITLE.
        if (!FieldType.supportsSubfields(type)) {
            throw new RuntimeException("Invalid request to add subfield on type not supporting " +
                    "subfields!");
        }

        if (subfields == null) {
            subfields = new ArrayList<RecordField>();
        }

        // Stores a copy, so later changes to the caller's object are not seen here.
        subfields.add(subfield.copy());       // copying seems like a good idea
    }

    /**
     * @param subfields the list of subfields to set on the {@link Field} object.
     */
    public void setSubfields(List<RecordField> subfields) {

        if (!FieldType.supportsSubfields(type)) {
            throw new RuntimeException("Invalid request to set subfields on type not supporting " +
                    "subfields!");
        }

        // null empties the field. Every subfield with an id other than -1 is queued in
        // deletedSubfieldIds.
        if (subfields == null) {
        // caller is signalling that the subfields set is now empty

            if (this.subfields != null) {
            // internal subfield list is non-empty

                // set for deletion in the database
                if (this.deletedSubfieldIds == null) {
                    this.deletedSubfieldIds = new ArrayList<Long>();
                }
                for (RecordField s : this.subfields) {
                    if (s.getId() != -1) {
                        this.deletedSubfieldIds.add(s.getId());
                    }
                }

                // now clear the subfield list
                this.subfields = null;
            }
            // else nothing to do

        } else { // subfields != null

            // there should probably be some checking here for ensuring exact equality, if we've got
            // the same IDs in the internal subfield list as we're been given . . . for stability
            // (and to avoid DB manipulation when not necessary)

            // first, check if any of the subfields we've got in our internal list aren't present in
            // the subfield set we've been given, which would signify that they've been deleted and
            // should be noted going to the DB.
            if (this.subfields != null) {

                for (RecordField s : this.subfields) {
                    long thisId = s.getId();
                    // Only subfields with an id other than -1 are queued, and only when that id is
                    // absent from the new list. E.g. old ids 4 and 7 with new ids 7 and -1 queue
                    // 4.
                    if (-1 != thisId) {
                        // ID has been set -> subfield has come from a DB fetch -> needs capturing

                        // search for a subfield with the same ID in our newly-received set
                        boolean foundIt = false;
                        for (RecordField otherS : subfields) {
                            if (otherS.getId() == thisId) {
                                foundIt = true;
                                break;
                            }
                        }
                        if (!foundIt) {
                        // our subfield has been omitted from the new set -> set for deletion
                            if (this.deletedSubfieldIds == null) {
                                this.deletedSubfieldIds = new ArrayList<Long>();
                            }
                            this.deletedSubfieldIds.add(thisId);
                        }
                    }
                }

                // now prepare our internal subfield set for the potentially-new contents
                this.subfields.clear();

            } else { // this.subfields == null
                this.subfields = new ArrayList<RecordField>();
            }

            // build our new set of subfields from the ones we've received
            List<RecordField> newFields = new ArrayList<RecordField>();
            for (RecordField s : subfields) {
                // The stored list holds copies, so the caller's objects stay separate from this
                // field.
                newFields.add(s.copy());
            }
            // now direct OUR field of interest to point at our fresh new list of fields
            this.subfields = newFields;
        }
    }

    /**
     * @return the list of subfield IDs marked for removal from the database, or
     *         <code>null</code> if none have been marked
     */
    public List<Long> getDeletedSubfieldIds() {
        return deletedSubfieldIds;
    }

    /**
     * Sets all subfield IDs to {@code -1}.
     */
    public void resetSubfieldIds() {
        // After this, every subfield carries the -1 marker, so setSubfields queues none of them
        // for deletion.
        if (subfields != null) {
            for (RecordField field: subfields) {
                field.setId(-1);
            }
        }
    }

    /**
     * @return true if the internal list of subfields contains at least one subfield of the
     *         specified type, else false
     */
    public boolean hasSubfield(FieldType type) {
        if (subfields != null) {
            for (RecordField subfield : subfields) {
                if (subfield.getType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return the {@link FieldType} with the specified ordinal */
    public static FieldType typeFromIndex(int type) {
        try {
            // Decodes a stored ordinal, so the order of the FieldType constants must not change;
            // e.g. 11 is LIST. A negative index also lands in the catch.
            return FieldType.values()[type];
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("Field", "Unknown field type from DB: " + type);
            throw new IllegalStateException("Unknown field type - consider DB version update");
        }
    }

    /**
     * @return the ordinal of the specified {@link FieldType} value
     */
    public static int toOrdinal(FieldType type) { return type.ordinal(); }

    /**
     * @return <code>true</code> if there is no lasting value that would be saved by this field.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isEmpty() {

        // For LIST the value is ignored; only a LIST_CHECK_BOX subfield makes the field non-empty.
        if (type == FieldType.LIST) {
        // list fields with no items defined have a NULL value, just like almost all fields

            return !this.hasSubfield(FieldType.LIST_CHECK_BOX);
        }

        if (value == null || value.length() == 0) {
        // all other fields that can store a value will have no value if their value string is
        // null or ''

            if (type == FieldType.SECURITY_QUESTION) {
            // special handling for security question type (this field type is the name; the value
            // is the answer) - if the name is set, then the answer doesn't matter because the field
            // represents a known pair.

                return !(name != null && name.length() > 0);
            }

            return true;
        }

        return false;
    }
}
