package com.garrobex.passwordkeeper.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.passwordkeeper.FieldHelper;
import com.garrobex.passwordkeeper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog fragment offering the optional fields that can be added to a record
 */
public class SelectFieldsDialog extends DialogFragment {

    /**
     * The listener interface
     */
    public interface SelectFieldsListener {
        /**
         * Called if the add button was pressed
         *
         * @param dialogFragment the dialog shown
         * @param fields new empty fields of the chosen types, in the order offered
         */
        void onFieldsSelected(final DialogFragment dialogFragment, final List<Field> fields);

        /**
         * Called if the dialog was cancelled
         *
         * @param dialogFragment the dialog shown
         */
        void onCancelled(final DialogFragment dialogFragment);
    }

    /**
     * The field types offered; the app package field is left out when the hide_trusted argument is
     * set, as a record holds one list of linked apps.
     */
    private static final FieldType[] OPTIONAL_TYPES = {FieldType.USERNAME, FieldType.PASSWORD,
            FieldType.WEBSITE, FieldType.NOTE, FieldType.SECURITY_QUESTION, FieldType.CUSTOM,
            FieldType.APP_PACKAGE_NAME};

    /**
     * Not saved with the instance state, so it is null after the fragment is recreated until set
     * again.
     */
    SelectFieldsListener listener;

    /**
     * Assigns the listener
     *
     * @param listener the listener
     */
    public void setListener(final SelectFieldsListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        // no activity, so there is nothing to show
        if (context == null) {
            return null;
        }

        boolean hideTrusted = getArguments().getBoolean("hide_trusted", false);
        final List<FieldType> types = new ArrayList<>();
        for (FieldType type : OPTIONAL_TYPES) {
            if (!(hideTrusted && type == FieldType.APP_PACKAGE_NAME)) {
                types.add(type);
            }
        }

        CharSequence[] labels = new CharSequence[types.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = context.getString(FieldHelper.getFieldLabelRes(types.get(i)));
        }
        final boolean[] checked = new boolean[labels.length];

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_fields_title)
                .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.select_fields_add_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        List<Field> fields = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                fields.add(new Field(types.get(i)));
                            }
                        }
                        if (listener != null) {
                            listener.onFieldsSelected(SelectFieldsDialog.this, fields);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onCancelled(SelectFieldsDialog.this);
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled(this);
        }
    }
}
