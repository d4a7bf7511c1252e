package com.garrobex.passwordkeeper.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrobex.passwordkeeper.R;

/**
 * The dialog fragment asking to confirm the deletion of the selected records
 */
public class DeleteRecordsDialog extends DialogFragment {

    /**
     * The listener interface
     */
    public interface DeleteRecordsListener {
        /**
         * Called if the delete button was pressed
         */
        void onConfirm();

        /**
         * Called if the dialog was cancelled
         */
        void onCancel();
    }

    /**
     * Not saved with the instance state, so it is null after the fragment is recreated until set
     * again.
     */
    DeleteRecordsListener listener;

    /**
     * Assigns the listener
     *
     * @param listener the listener
     */
    public void setListener(final DeleteRecordsListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        // no activity, so there is nothing to show
        if (context == null) {
            return null;
        }

        int numRecords = getArguments().getInt("num_records");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getQuantityString(
                R.plurals.delete_records_message, numRecords, numRecords))
                .setPositiveButton(R.string.delete_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }
}
