/*
 * Holds one Field together with its view type, its position in the store's list, an optional
 * header index and a visibility flag. Position and headerPosition stay -1 until they are set.
 */
package com.garrobex.passwordkeeper.fields;

import com.garrobex.data.Field;

/**
 * Represents an entry in the FieldDataStore for a single field. Each FieldEntry has an ID,
 * type, and Field object.
 */
class FieldEntry extends FieldItem {
    private int headerPosition = -1;
    private int position = -1;
    private Field field;
    private boolean visible=true;

    /**
     * Leaves field null, which is why getFieldValue checks for null.
     */
    protected FieldEntry(int type) {
        super(type);
    }

    public FieldEntry(Field field, int type) {
        super(type);
        if (field == null) {
            throw new IllegalArgumentException("Field must be non-null");
        }
        this.field = field;
    }

    public void setHeaderPosition(int headerPosition) {
        this.headerPosition = headerPosition;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(final int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return field.toString();
    }

    public Field getField() {
        return field;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getFieldValue(){
        return (field != null) ? field.getValue() : null;
    }
}
