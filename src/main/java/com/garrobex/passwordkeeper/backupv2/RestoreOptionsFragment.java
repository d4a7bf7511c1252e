/*
 * This dialog builds a multiple-choice list on the list that RestoreBaseFragment fills in the
 * background. When the delete button is pressed, it maps the checked positions back to backups
 * through the base class's entries, which share the list's order. The dialog only reports the
 * selection to the Callback; the deleting is up to the host. Cancel goes to the base Listener,
 * which also hears of dismissal and of an empty list.
 */
package com.garrobex.passwordkeeper.backupv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import com.garrobex.passwordkeeper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog listing the backups, so the user can select the ones to delete.
 */
public class RestoreOptionsFragment extends RestoreBaseFragment {

    public interface Callback {
        /** Called if the delete button was pressed, with the selected backups; may be empty. */
        void onManageBackupsSelected(DialogFragment dialog, List<BackupEntry> entries);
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
        // createList also starts loading the backups, so entries stays empty until that load ends.
        final ListView list = createList(getActivity(), android.R.layout.simple_list_item_multiple_choice);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.manage_backups_title)
                .setView(list)
                .setPositiveButton(R.string.manage_backups_delete_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        List<BackupEntry> selected = new ArrayList<>();
                        SparseBooleanArray checked = list.getCheckedItemPositions();
                        // The loop is bounded by the loaded backups, and checked.get gives false
                        // for positions never ticked. With three backups and only the second
                        // ticked, selected holds just that one; pressed before the load ends, it
                        // is empty.
                        for (int i = 0; i < entries.size(); i++) {
                            if (checked.get(i)) {
                                selected.add(entries.get(i));
                            }
                        }
                        if (callback != null) {
                            callback.onManageBackupsSelected(RestoreOptionsFragment.this, selected);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onRestoreCancelled(RestoreOptionsFragment.this);
                        }
                    }
                })
                .create();
    }
}
