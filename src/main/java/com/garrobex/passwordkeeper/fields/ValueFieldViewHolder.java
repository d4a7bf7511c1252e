/*
 * Displays one field read-only as label, value, type icon and, for secret types, a visibility
 * toggle. bind picks the icon and behaviour by field type: websites report clicks to the listener,
 * notes become multi-line, and passwords and security questions start masked or shown according to
 * the FieldEntry's visibility flag. updateVisibility switches between the real value and a fixed
 * mask, save stores the current toggle state back into the FieldEntry, and a long press calls
 * showCopyDialog with the value.
 */
package com.garrobex.passwordkeeper.fields;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.data.Field;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.FieldHelper;
import com.garrobex.passwordkeeper.util.PKUtil;

public class ValueFieldViewHolder extends FieldViewHolder {

    private ImageView typeImage;
    private ImageView visibilityButton;
    private TextView labelText;
    private TextView valueText;
    /**
     * True only for PASSWORD and SECURITY_QUESTION; it decides whether the value is masked and the
     * toggle is wired.
     */
    private boolean secret = false;
    /**
     * Always true for non-secret types; for secret ones it follows the toggle.
     */
    private boolean valueVisible;
    /**
     * Set by bind; save does nothing while it is still null.
     */
    private Field fieldData;
    private FieldEntry itemData;

    public ValueFieldViewHolder(final ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_field_layout,
                parent, false));
        PKUtil.applyItemBackground(itemView, R.id.list_root);
        typeImage = (ImageView)itemView.findViewById(R.id.type_image_id);
        labelText = (TextView)itemView.findViewById(R.id.label_text_id);
        valueText = (TextView)itemView.findViewById(R.id.value_text_id);
        visibilityButton = (ImageView)itemView.findViewById(R.id.right_image_id);

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The current secret and visibility flags are read at press time; returning false
                // leaves the long click unconsumed.
                showCopyDialog(itemData.getFieldValue(), parent.getContext(), secret, valueVisible);
                return false;
            }
        });
    }

    @Override
    public void save() {
        if (fieldData != null) {
            itemData.setVisible(valueVisible);
        }
    }

    @Override
    public void bind(final FieldItem fieldData) {
        if (!(fieldData instanceof FieldEntry)) {
            throw new IllegalArgumentException("FieldData must be an instance of FieldItemData object");
        }
        itemData = (FieldEntry) fieldData;
        // Reset on every bind because the holder may have shown another field before.
        valueVisible = false;
        this.fieldData = ((FieldEntry)fieldData).getField();
        String label = this.fieldData.getName();
        if (label == null || label.length() == 0) {
            labelText.setText(FieldHelper.getFieldLabelRes(this.fieldData.getType()));
        }
        else {
            labelText.setText(label);
        }

        secret = false;
        // Cleared first so a recycled holder that showed a website does not keep its click handler
        // for other types.
        itemView.setOnClickListener(null);
        int icon;
        switch (this.fieldData.getType()) {
            case USERNAME:
                icon = R.attr.usernameIcon;
                break;

            case WEBSITE:
                icon = R.attr.websiteIcon;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the displayed text together with the field id to the listener.
                        notifyListener(valueText.getText().toString());
                    }

                    private void notifyListener(final String website) {
                        if (listener != null) {
                            listener.onWebsiteClicked(ValueFieldViewHolder.this.fieldData.getId(), website);
                        }
                    }
                });
                break;

            case PASSWORD:
                icon = R.attr.passwordIcon;
                secret = true;
                break;

            case NOTE:
                icon = R.attr.notesIcon;
                valueText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                valueText.setSingleLine(false);
                // Notes get a wrap-content height so several lines can show.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(layoutParams);
                break;

            case SECURITY_QUESTION:
                icon = R.attr.securityQuestionIcon;
                secret = true;
                break;

            case CUSTOM:
                icon = R.attr.customIcon;
                secret = false;
                break;

            case APP_PACKAGE_NAME:
                icon = R.attr.packageNameIcon;
                secret = false;
                break;

            default:
                throw new IllegalStateException("Unknown type");
        }

        // Secret values start from the stored visibility flag and can be toggled by tapping the
        // button.
        if (secret) {
            valueVisible = itemData.isVisible();
            updateVisibility();
            visibilityButton.setClickable(true);
            visibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    valueVisible = !valueVisible;
                    updateVisibility();
                }
            });
        }
        else {
            // Non-secret values are always shown as plain text in the default typeface.
            valueText.setTypeface(Typeface.DEFAULT);
            valueVisible = true;
            valueText.setText(this.fieldData.getValue());
        }

        typeImage.setImageDrawable(PKUtil.getThemeDrawable(itemView.getContext(), icon));
    }

    /**
     * Updates the visibility state of the field
     */
    private void updateVisibility() {
        Context context = visibilityButton.getContext();
        visibilityButton.setImageResource(PKUtil.getVisibilityIconRes(
                context, valueVisible));
        visibilityButton.setContentDescription(
                valueVisible ? context.getString(R.string.turn_visibility_off) : context.getString(R.string.turn_visibility_on));

        if (valueVisible) {
            // The visible form uses the visible-password input type and shows the real value.
            valueText.setText(fieldData.getValue());
            valueText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            valueText.setSingleLine(false);
        }
        else {
            // The mask has a fixed length, independent of the value's length.
            valueText.setText("********");
            valueText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            valueText.setSingleLine(false);
        }

        // The typeface is set last because changing the input type above can change it.
        valueText.setTypeface(PKUtil.getRegularTypeface(itemView.getContext()));
    }
}
