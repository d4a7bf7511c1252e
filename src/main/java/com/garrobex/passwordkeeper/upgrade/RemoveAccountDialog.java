package com.garrobex.passwordkeeper.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrobex.passwordkeeper.R;
import com.google.android.gms.drive.DriveFolder;

/**
 * The dialog fragment asking how to turn off cloud backup. When the backup account can't be
 * reached it offers to sign in again instead.
 */
public class RemoveAccountDialog extends DialogFragment {

    /**
     * The listener interface
     */
    public interface RemoveAccountListener {
        /**
         * Called if backup is to be turned off
         *
         * @param dialog    the dialog shown
         * @param keepFiles true if the backup files are to be kept
         */
        void onTurnOff(DialogFragment dialog, boolean keepFiles);

        /**
         * Called if the dialog was cancelled
         *
         * @param dialog the dialog shown
         */
        void onCancelled(DialogFragment dialog);

        /**
         * Called if the user chose to sign in again
         *
         * @param dialog the dialog shown
         */
        void onFix(DialogFragment dialog);
    }

    /**
     * Not saved with the instance state, so it is null after the fragment is recreated until set
     * again; all handlers check for null.
     */
    RemoveAccountListener listener;

    /**
     * Assigns the listener
     *
     * @param listener the listener
     */
    public void setListener(final RemoveAccountListener listener) {
        this.listener = listener;
    }

    /**
     * Sets what the dialog offers. Must be called before the dialog is shown.
     *
     * @param wrecked true if the backup account can't be reached
     * @param folder  the backup folder, or null if the backup files can't be reached
     */
    public void setState(final boolean wrecked, final DriveFolder folder) {
        Bundle args = new Bundle();
        args.putBoolean("wrecked", wrecked);
        args.putBoolean("has_folder", folder != null);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        // no activity, so there is nothing to show
        if (context == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.remove_account_title);

        if (getArguments().getBoolean("wrecked")) {
            builder.setMessage(R.string.remove_account_wrecked_message)
                    .setPositiveButton(R.string.remove_account_fix_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                listener.onFix(RemoveAccountDialog.this);
                            }
                        }
                    })
                    .setNegativeButton(R.string.remove_account_turn_off_button, new TurnOffListener(true));
        } else {
            // The backup can only be deleted while its folder can be reached.
            if (getArguments().getBoolean("has_folder")) {
                builder.setMessage(R.string.remove_account_message)
                        .setPositiveButton(R.string.remove_account_delete_button, new TurnOffListener(false));
            } else {
                builder.setMessage(R.string.remove_account_keep_message);
            }
            builder.setNeutralButton(R.string.remove_account_keep_button, new TurnOffListener(true))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                listener.onCancelled(RemoveAccountDialog.this);
                            }
                        }
                    });
        }

        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled(this);
        }
    }

    private class TurnOffListener implements DialogInterface.OnClickListener {
        private final boolean keepFiles;

        TurnOffListener(final boolean keepFiles) {
            this.keepFiles = keepFiles;
        }

        public void onClick(DialogInterface dialog, int id) {
            if (listener != null) {
                listener.onTurnOff(RemoveAccountDialog.this, keepFiles);
            }
        }
    }
}
