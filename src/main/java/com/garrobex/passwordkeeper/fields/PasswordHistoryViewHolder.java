/*
 * Shows one entry of a password's history: a label with the time the password was in use, and the
 * password itself either shown or masked. bind checks both the item type and its subfield type,
 * and then sets the label and the visibility. The visibility state is kept in a field so that the
 * long-click copy dialog knows whether the password is currently shown. setPasswordVisible reads
 * the bound subfield, so it depends on bind having run first.
 */
package com.garrobex.passwordkeeper.fields;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.data.HistoricalPasswordSubfield;
import com.garrobex.data.RecordField;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.util.PKUtil;

/**
 * provide a reference to the views for each password history data item
 */
class PasswordHistoryViewHolder extends FieldViewHolder {
    private PasswordHistoryItem item;
    private HistoricalPasswordSubfield historicalSubfield;
    private TextView labelText;
    private TextView valueText;
    private boolean passwordVisible;

    public PasswordHistoryViewHolder(final ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_password_history_layout, parent, false));
        PKUtil.applyItemBackground(itemView, R.id.list_root);
        labelText = (TextView) itemView.findViewById(R.id.label_text_id);
        valueText = (TextView) itemView.findViewById(R.id.value_text_id);

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The copy dialog always receives the real password, together with whether it is
                // currently visible.
                showCopyDialog(item.getFieldValue(), parent.getContext(), true, passwordVisible);
                return false;
            }
        });
    }

    public void setPasswordVisible(boolean istrue) {
        applyPasswordVisibility(istrue);
    }

    public void bind(FieldItem fieldItem, boolean passwordVisible) {
        if (!(fieldItem instanceof PasswordHistoryItem)) {
            throw new IllegalArgumentException("FieldData must be an instance of PasswordHistoryItemData object");
        }
        item = (PasswordHistoryItem) fieldItem;
        RecordField subfield = item.getSubfield();
        if (!(subfield instanceof HistoricalPasswordSubfield)) {
            throw new IllegalArgumentException("FieldData must be an instance of HistoricalPasswordSubfield object");
        }

        historicalSubfield = (HistoricalPasswordSubfield) subfield;

        // Timestamps are stored in seconds and multiplied into milliseconds for formatting. For
        // example, 1500000000 becomes 1500000000000L, and the long literal keeps the product in
        // long arithmetic.
        String timeChanged = PKUtil.formatDateTime(historicalSubfield.getTimestamp() * 1000L);
        String timeCreated = PKUtil.formatDateTime(item.getTimestamp() * 1000L);
        String displayText;
        long created = item.getTimestamp();

        // A creation time of -1 means it is unknown.
        if (created != -1) {
            // The label shows the range from when the password was created to when it was
            // replaced.
            displayText = String.format("%s - %s", timeCreated, timeChanged);
        } else {
            // No creation time so just show the change time.
            displayText = timeChanged;
        }
        labelText.setText(displayText);
        applyPasswordVisibility(passwordVisible);
    }


    private void applyPasswordVisibility(boolean passwordVisible) {
        this.passwordVisible = passwordVisible;
        if (passwordVisible) {
            valueText.setText(historicalSubfield.getPassword());
            valueText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            // Mask the password with asterisks.
            valueText.setText("********");
            valueText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        // The typeface is set again after setInputType, because a password input type can switch
        // the text view to a monospace font.
        valueText.setTypeface(PKUtil.getRegularTypeface(itemView.getContext()));
    }
}
