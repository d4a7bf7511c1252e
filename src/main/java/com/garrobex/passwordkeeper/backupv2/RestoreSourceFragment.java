/*
 * This dialog is a single-choice list built on the list that RestoreBaseFragment loads. A tap
 * dismisses the dialog and hands the backup at that position to the Callback, which does the
 * restoring. Cancel reports to the base Listener.
 */
package com.garrobex.passwordkeeper.backupv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrobex.passwordkeeper.R;

/**
 * The dialog listing the backups, so the user can choose the one to restore.
 */
public class RestoreSourceFragment extends RestoreBaseFragment {

    public interface Callback {
        /** Called if a backup was chosen. */
        void onRestoreSelected(DialogFragment dialog, BackupEntry entry);
    }

    /**
     * Not saved with the instance state; the host sets it again after a recreation.
     */
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView list = createList(getActivity(), android.R.layout.simple_list_item_1);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing also leads to the base class's onRestoreDismissed, so the host hears
                // of both the dismissal and the choice.
                dismiss();
                if (callback != null) {
                    // Positions match entries because the base class adds each loaded backup to
                    // entries and to the adapter in the same order. The list has no items before
                    // the load ends, so no tap can come earlier.
                    callback.onRestoreSelected(RestoreSourceFragment.this, entries.get(position));
                }
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.restore_backup_title)
                .setView(list)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onRestoreCancelled(RestoreSourceFragment.this);
                        }
                    }
                })
                .create();
    }
}
