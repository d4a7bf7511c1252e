package com.garrobex.data;

import android.content.ContentValues;

import net.sqlcipher.Cursor;

/**
 * Some subfield, which is a sub entity of a {@link Field}. Only some types of {@link Field}s
 * contain subfields, as defined by the type's allowance of containing subfields.
 *
 * @see FieldType#supportsSubfields(FieldType)
 */
public class CheckBoxSubfield extends RecordField {
    private String text;
    private boolean checked;
    private int order;

    public CheckBoxSubfield(String text, boolean checked, int order) {
        super(FieldType.LIST_CHECK_BOX);

        this.text = text;
        this.checked = checked;
        this.order = order;
    }

    public CheckBoxSubfield(Cursor c) {
        super(c);

        text = c.getString(c.getColumnIndex("tVal"));
        // Any positive boolVal reads as checked; fillContentValues stores the boolean back in the
        // same column.
        checked = c.getInt(c.getColumnIndex("boolVal")) > 0;
        // text lives in tVal and order in iVal, matching fillContentValues.
        order = c.getInt(c.getColumnIndex("iVal"));
    }

    @Override
    protected RecordField newEmpty() {
        // Returns a new object carrying this text, checked flag and order.
        return new CheckBoxSubfield(text, checked, order);
    }

    @Override
    protected boolean valueEquals(RecordField other) {
        if (other instanceof CheckBoxSubfield) {
            CheckBoxSubfield otherTyped = (CheckBoxSubfield) other;
            // Text is compared null-safely; the checked flag and order must match exactly.
            return StringUtils.equalsNullSafe(this.text, otherTyped.text) &&
                    this.checked == otherTyped.checked &&
                    this.order == otherTyped.order;
        }
        return false;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public void fillContentValues(ContentValues values) {
        values.put("tVal", text);
        values.put("boolVal", checked);
        values.put("iVal", order);
    }
}
