package com.garrobex.passwordkeeper.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrobex.passwordkeeper.R;

import java.util.ArrayList;

/**
 * The dialog fragment listing the cloud backups, so the user can select the ones to delete
 */
public class ManageBackupDialog extends DialogFragment {

    /**
     * The listener interface
     */
    public interface ManageBackupListener {
        /**
         * Called if the dialog was cancelled
         *
         * @param dialog the dialog shown
         */
        void onManageCancelled(DialogFragment dialog);

        /**
         * Called if the delete button was pressed
         *
         * @param dialog          the dialog shown
         * @param selectedFolders the folder names of the selected backups; may be empty
         */
        void onDeleteConfirmed(DialogFragment dialog, ArrayList<String> selectedFolders);
    }

    /**
     * Not saved with the instance state, so it is null after the fragment is recreated until set
     * again; all handlers check for null.
     */
    ManageBackupListener listener;

    private boolean[] checked;

    /**
     * Assigns the listener
     *
     * @param listener the listener
     */
    public void setListener(final ManageBackupListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the backups to list. Must be called before the dialog is shown.
     *
     * @param descriptions the labels shown
     * @param folderNames  the folder names, in the same order
     */
    public void setBackups(final ArrayList<String> descriptions, final ArrayList<String> folderNames) {
        Bundle args = new Bundle();
        args.putStringArrayList("descriptions", descriptions);
        args.putStringArrayList("folder_names", folderNames);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        // no activity, so there is nothing to show
        if (context == null) {
            return null;
        }

        final ArrayList<String> descriptions = getArguments().getStringArrayList("descriptions");
        final ArrayList<String> folderNames = getArguments().getStringArrayList("folder_names");
        checked = savedInstanceState != null ? savedInstanceState.getBooleanArray("checked") : null;
        if (checked == null) {
            checked = new boolean[descriptions.size()];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.manage_backups_title)
                .setMultiChoiceItems(descriptions.toArray(new String[0]), checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checked[which] = isChecked;
                            }
                        })
                .setPositiveButton(R.string.manage_backups_delete_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ArrayList<String> selectedFolders = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                selectedFolders.add(folderNames.get(i));
                            }
                        }
                        if (listener != null) {
                            listener.onDeleteConfirmed(ManageBackupDialog.this, selectedFolders);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onManageCancelled(ManageBackupDialog.this);
                        }
                    }
                });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray("checked", checked);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onManageCancelled(this);
        }
    }
}
