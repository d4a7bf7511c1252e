/*
 * Shows one checklist item, made of a check box and its text, in a list where the text is either
 * editable or read-only. bind loads a CheckBoxSubfield into the views, and save writes the visible
 * text and the check state back to it. Ticking the box also updates the subfield and tells the
 * ListItemListener right away. Checked items are shown struck through in the secondary text
 * colour. When the item can be moved, a move handle starts a drag through the same listener.
 */
package com.garrobex.passwordkeeper.fields;

import android.graphics.Paint;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.data.CheckBoxSubfield;
import com.garrobex.data.RecordField;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.component.NonIdleEditText;
import com.garrobex.passwordkeeper.util.PKUtil;

/**
 * provide a reference to the views for editing other fields
 */
class EditFieldViewHolder extends FieldViewHolder {
    private CheckBox checkBox;
    private NonIdleEditText editText;
    private TextView readOnlyText;
    private CheckBoxSubfield subfield;
    private boolean readOnly;
    private ListItemListener itemListener;

    public void setListener(ListItemListener listener) {
        itemListener = listener;
    }

    /**
     * readOnly is fixed for the life of this holder and decides which of the two text views the
     * other methods read from and style.
     */
    public EditFieldViewHolder(final ViewGroup parent, boolean readOnly, boolean movable) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.check_box_edit_layout, parent, false));
        PKUtil.applyItemBackground(itemView, R.id.left_side_fields);
        checkBox = (CheckBox) itemView.findViewById(R.id.checkbox_id);
        editText = (NonIdleEditText) itemView.findViewById(R.id.edit_id);
        readOnlyText = (TextView) itemView.findViewById(R.id.read_only_id);
        this.readOnly = readOnly;

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Copies from whichever text view is in use. Returning false leaves the long click
                // unconsumed.
                TextView source = EditFieldViewHolder.this.readOnly ? readOnlyText : editText;
                showCopyDialog(source.getText().toString(), parent.getContext(), false, true);
                return false;
            }
        });

        ImageView moveButton = (ImageView) itemView.findViewById(R.id.move_item_id);
        if (readOnly || !movable) {
            // INVISIBLE rather than GONE keeps the handle's space in the layout, so rows stay
            // aligned.
            moveButton.setVisibility(View.INVISIBLE);
        } else {
            moveButton.setVisibility(View.VISIBLE);
            moveButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // This fires on every touch event on the handle, not only on press. Returning
                    // false lets the event carry on.
                    if (itemListener != null)
                        itemListener.onStartDrag(EditFieldViewHolder.this);
                    return false;
                }
            });
        }
    }

    @Override
    public void save() {
        // Does nothing before the first bind, when no subfield is attached yet.
        if (subfield != null) {
            if (readOnly) {
                subfield.setText(readOnlyText.getText().toString());
            } else {
                subfield.setText(editText.getText().toString());
            }
            subfield.setChecked(checkBox.isChecked());
        }
    }

    @Override
    public void applyInputType() {
        if (editText != null) {
            PKUtil.applyInputType(editText.getContext(), editText, InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
    }

    public void bind(RecordField recordField) {
        if (!(recordField instanceof CheckBoxSubfield)) {
            throw new IllegalArgumentException("Subfield must be an instance of ListCheckBoxSubfield");
        }

        // The old listener is removed before setChecked so that restoring the state of a recycled
        // holder does not write into the subfield or notify the listener.
        checkBox.setOnCheckedChangeListener(null);
        subfield = (CheckBoxSubfield) recordField;
        checkBox.setChecked(subfield.isChecked());
        setStrikethrough(subfield.isChecked());
        if (readOnly) {
            readOnlyText.setVisibility(View.VISIBLE);
            editText.setVisibility(View.INVISIBLE);
            readOnlyText.setText(subfield.getText());
        } else {
            readOnlyText.setVisibility(View.INVISIBLE);
            editText.setVisibility(View.VISIBLE);
            editText.setText(subfield.getText());
            PKUtil.applyInputType(editText.getContext(), editText, InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        }

        // Set a reasonable CheckBox change listener.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The subfield is only updated when a listener is set, but the strike-through is
                // applied either way.
                if (itemListener != null) {
                    subfield.setChecked(isChecked);

                    if (readOnly) {
                        subfield.setText(readOnlyText.getText().toString());
                    } else {
                        subfield.setText(editText.getText().toString());
                    }

                    itemListener.onFieldSelected(subfield, isChecked);
                }

                setStrikethrough(isChecked);
            }
        });
    }

    /**
     * Styles only the text view that is in use. OR-ing the flag turns strike-through on, and
     * AND-ing its complement turns it off, so all other paint flags are kept.
     */
    private void setStrikethrough(boolean isChecked) {
        if (readOnly) {
            if (isChecked) {
                // Strike out text.
                readOnlyText.setPaintFlags(readOnlyText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                readOnlyText.setTextColor(PKUtil.getThemeColor(readOnlyText.getContext(), android.R.attr.textColorSecondary));
            } else {
                // Remove strike out.
                readOnlyText.setPaintFlags(readOnlyText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                readOnlyText.setTextColor(PKUtil.getThemeColor(readOnlyText.getContext(), android.R.attr.textColorPrimary));
            }
        } else if (isChecked) {
            // Strike out text.
            editText.setPaintFlags(editText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            editText.setTextColor(PKUtil.getThemeColor(editText.getContext(), android.R.attr.textColorSecondary));
        } else {
            // Remove strike out.
            editText.setPaintFlags(editText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            editText.setTextColor(PKUtil.getThemeColor(editText.getContext(), android.R.attr.textColorPrimary));
        }
    }
}
