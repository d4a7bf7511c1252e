package com.garrobex.passwordkeeper.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrobex.passwordkeeper.R;
import com.google.android.gms.drive.DriveId;

import java.util.ArrayList;

/**
 * The dialog fragment listing the cloud backups, so the user can choose the one to restore
 */
public class RestoreFolderDialog extends DialogFragment {

    /**
     * The listener interface
     */
    public interface RestoreFolderListener {
        /**
         * Called if the dialog was cancelled
         *
         * @param dialog the dialog shown
         */
        void onRestoreCancelled(DialogFragment dialog);

        /**
         * Called if a backup was chosen
         *
         * @param dialog       the dialog shown
         * @param driveId      the folder of the chosen backup
         * @param friendlyName the device name of the chosen backup
         */
        void onFolderChosen(DialogFragment dialog, DriveId driveId, String friendlyName);
    }

    /**
     * Not saved with the instance state, so it is null after the fragment is recreated until set
     * again; all handlers check for null.
     */
    RestoreFolderListener listener;

    /**
     * Assigns the listener
     *
     * @param listener the listener
     */
    public void setListener(final RestoreFolderListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the backups to list. Must be called before the dialog is shown.
     *
     * @param descriptions  the labels shown
     * @param folders       the backup folders, in the same order
     * @param friendlyNames the device names, in the same order
     */
    public void setFolders(final ArrayList<String> descriptions, final ArrayList<DriveId> folders,
                           final ArrayList<String> friendlyNames) {
        Bundle args = new Bundle();
        args.putStringArrayList("descriptions", descriptions);
        args.putParcelableArrayList("folders", folders);
        args.putStringArrayList("friendly_names", friendlyNames);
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
        final ArrayList<DriveId> folders = getArguments().getParcelableArrayList("folders");
        final ArrayList<String> friendlyNames = getArguments().getStringArrayList("friendly_names");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.restore_backup_title)
                .setItems(descriptions.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onFolderChosen(RestoreFolderDialog.this, folders.get(which),
                                    friendlyNames.get(which));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onRestoreCancelled(RestoreFolderDialog.this);
                        }
                    }
                });

        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onRestoreCancelled(this);
        }
    }
}
