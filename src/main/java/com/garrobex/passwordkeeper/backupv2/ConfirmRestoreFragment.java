package com.garrobex.passwordkeeper.backupv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrobex.passwordkeeper.R;

/**
 * The dialog asking to confirm the restore of the chosen backup.
 */
public class ConfirmRestoreFragment extends DialogFragment {

    public interface Listener {
        /** Called if the restore was confirmed. */
        void performRestore(BackupEntry entry);
    }

    /**
     * Not saved with the instance state; the host sets it again after a recreation.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The backup to restore. Must be called before the dialog is shown. */
    public void setEntry(BackupEntry entry) {
        Bundle args = new Bundle();
        args.putSerializable("entry", entry);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BackupEntry entry = (BackupEntry) getArguments().getSerializable("entry");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pref_restore_title)
                .setMessage(getString(R.string.backup_confirm_restore_message, entry.displayName))
                .setPositiveButton(R.string.pref_restore_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.performRestore(entry);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
