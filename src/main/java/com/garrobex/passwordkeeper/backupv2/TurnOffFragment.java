package com.garrobex.passwordkeeper.backupv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrobex.passwordkeeper.R;

/**
 * The dialog asking to turn cloud backup off, which deletes the backups. In error mode
 * (the storage can't be reached) it offers to sign in again, or to turn backup off keeping them.
 */
public class TurnOffFragment extends DialogFragment {

    public interface Listener {
        /** Called when the dialog has gone, whatever was chosen. */
        void onTurnOffDismissed();

        /** Called if the user chose to sign in again. */
        void onEnableDriveConfirmed(DialogFragment dialog);

        /** Called if backup is to be turned off; isError: in error mode. */
        void onDisableConfirmed(DialogFragment dialog, boolean isError);
    }

    /**
     * Not saved with the instance state; the host sets it again after a recreation.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the dialog in error mode. Must be called before the dialog is shown. */
    public void setErrorMode() {
        Bundle args = new Bundle();
        args.putBoolean("error", true);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final boolean error = getArguments() != null && getArguments().getBoolean("error");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.remove_account_title);
        if (error) {
            builder.setMessage(R.string.remove_account_wrecked_message)
                    .setPositiveButton(R.string.remove_account_fix_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                listener.onEnableDriveConfirmed(TurnOffFragment.this);
                            }
                        }
                    })
                    .setNegativeButton(R.string.remove_account_turn_off_button, new TurnOffListener(true));
        } else {
            builder.setMessage(R.string.backup_turn_off_message)
                    .setPositiveButton(R.string.remove_account_turn_off_button, new TurnOffListener(false))
                    .setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onTurnOffDismissed();
        }
    }

    private class TurnOffListener implements DialogInterface.OnClickListener {
        private final boolean isError;

        TurnOffListener(boolean isError) {
            this.isError = isError;
        }

        public void onClick(DialogInterface dialog, int id) {
            if (listener != null) {
                listener.onDisableConfirmed(TurnOffFragment.this, isError);
            }
        }
    }
}
