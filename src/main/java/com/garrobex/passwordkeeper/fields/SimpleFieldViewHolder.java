/*
 * Row holder for plain text fields of type TITLE, CUSTOM, WEBSITE or NOTE, with an editable value,
 * a hint taken from the field's name or its default label, and a type icon. bind sets up the
 * editor for each type and installs a text watcher. save trims the text and writes it, or null,
 * back to the Field. applyInputType re-applies the input type only for the styled types: title,
 * custom and note.
 */
package com.garrobex.passwordkeeper.fields;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrobex.data.FieldType;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.FieldHelper;
import com.garrobex.passwordkeeper.component.NonIdleEditText;
import com.garrobex.passwordkeeper.util.PKUtil;

/**
 * Simple viewholder to display values.
 */
class SimpleFieldViewHolder extends FieldViewHolder {
    private NonIdleEditText valueText;
    private ImageView typeImage;
    private FieldEntry entry;
    /**
     * Value passed to PKUtil.applyInputType: 0 for title and custom, multi-line for notes.
     */
    private int inputType;
    /**
     * True for title, custom and note. Website rows keep the input type set directly in bind, and
     * applyInputType skips them.
     */
    private boolean styled;
    /**
     * Watcher added by the last bind, removed before the next one adds its own.
     */
    private TextWatcher watcher;

    public SimpleFieldViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_field_simple_layout, parent, false));
        PKUtil.applyItemBackground(itemView,R.id.left_side_fields);
        typeImage = (ImageView) itemView.findViewById(R.id.type_image_id);
        valueText = (NonIdleEditText) itemView.findViewById(R.id.value_text_id);
    }

    @Override
    public void save() {
        if (field != null) {
            String value = valueText.getText().toString().trim();
            // Blank or whitespace-only text is stored as null, and an empty name is turned into
            // null.
            if(value.length()==0){
                value = null;
            }
            field.setValue(value);
            String name = field.getName();
            if ((name!=null) && (name.length()==0)){
                field.setName(null);
            }
        }
    }

    @Override
    public void focus() {
        if(null!=valueText){
            valueText.requestFocus();
        }
    }

    @Override
    public void applyInputType() {
        if((null != valueText) && (styled)) {
            PKUtil.applyInputType(valueText.getContext(), valueText, inputType);
        }
    }

    @Override
    public void bind(FieldItem fieldItem) {
        if (!(fieldItem instanceof FieldEntry)) {
            throw new IllegalArgumentException("FieldData must be an instance of FieldItemData object");
        }
        entry = (FieldEntry) fieldItem;
        field = entry.getField();
        String name = field.getName();
        if ((name != null) && (name.length() != 0)) {
            valueText.setHint(name);
        } else {
            valueText.setHint(FieldHelper.getFieldLabelRes(field.getType()));
        }
        styled = false;
        inputType=0;
        int iconID = 0;
        switch (field.getType()) {
            case TITLE:
                iconID=R.attr.titleIcon;
                styled = true;
                valueText.setTypeface(Typeface.SANS_SERIF);
                break;
            case CUSTOM:
                iconID=R.attr.customIcon;
                styled = true;
                valueText.setTypeface(Typeface.SANS_SERIF);
                break;
            case WEBSITE:
                iconID = R.attr.websiteIcon;
                // text input with the URI variation for web addresses
                valueText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
            case NOTE:
                iconID=R.attr.notesIcon;
                styled = true;
                inputType=InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                valueText.setSingleLine(false);
                valueText.setTypeface(Typeface.SANS_SERIF);
                // the item fills the parent's width and wraps its content's height
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(params);
                break;
            default:
                // Any other field type ends here, so the adapter must send only these four types
                // to this holder.
                throw new IllegalStateException("unknown type");
        }
        if(styled) {
            PKUtil.applyInputType(valueText.getContext(), valueText, inputType);
        }
        // Removing the old watcher keeps watchers from piling up on a reused view and stops it
        // from reacting to the new text.
        if (watcher != null) {
            valueText.removeTextChangedListener(watcher);
        }
        // The text is set before the new watcher is added, so a stored website value is not
        // altered when it is shown.
        valueText.setText(field.getValue());
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(field.getType()==FieldType.WEBSITE) {
                    // we only need to listen for spaces
                    int i = s.length();
                    if(i == 0) return;

                    // Only the last character is checked. A space typed at the end becomes a dot,
                    // so "example " turns into "example.". The replace runs this method again,
                    // which then sees the dot and stops. Spaces elsewhere in the text stay.
                    if(s.charAt(i-1) == ' ') {
                        // we really don't want spaces in our websites
                        // let's replace that space with a dot
                        s.replace(i-1, i, ".");
                    }
                }
            }
        };
        valueText.addTextChangedListener(watcher);

        typeImage.setImageDrawable(PKUtil.getThemeDrawable(itemView.getContext(),iconID));
    }
}
