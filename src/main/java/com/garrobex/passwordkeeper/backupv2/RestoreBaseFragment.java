package com.garrobex.passwordkeeper.backupv2;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base of the dialogs listing the backups. The list is loaded in the background (the storage may
 * reach the network); with no backup the dialog goes and the listener hears of it.
 */
public abstract class RestoreBaseFragment extends DialogFragment {

    public interface Listener {
        /** Called when the dialog has gone, whatever was chosen. */
        void onRestoreDismissed(DialogFragment dialog);

        /** Called if the dialog was cancelled. */
        void onRestoreCancelled(DialogFragment dialog);

        /** Called if there is no backup to list. */
        void onNoBackupsFound(DialogFragment dialog);
    }

    /**
     * Not saved with the instance state; the host sets it again after a recreation.
     */
    protected Listener listener;

    /** The backups listed, in the order of the list. */
    protected final List<BackupEntry> entries = new ArrayList<>();

    private ArrayAdapter<String> adapter;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A list of the backups, filled once they are loaded. */
    protected ListView createList(Context context, int itemLayout) {
        adapter = new ArrayAdapter<>(context, itemLayout);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        new LoadTask(context).execute();
        return list;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onRestoreCancelled(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onRestoreDismissed(this);
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, List<BackupEntry>> {
        private final Context context;

        LoadTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected List<BackupEntry> doInBackground(Void... params) {
            return BackupStore.get(context).getBackups();
        }

        @Override
        protected void onPostExecute(List<BackupEntry> backups) {
            if (!isAdded()) {
                return;
            }
            if (backups.isEmpty()) {
                // The load can end after the host saved its state, when the app went to the back.
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onNoBackupsFound(RestoreBaseFragment.this);
                }
                return;
            }
            entries.addAll(backups);
            // Each backup shows its name, and below it the time it was made.
            SimpleDateFormat format = new SimpleDateFormat();
            for (BackupEntry entry : backups) {
                adapter.add(entry.displayName + "\n" + format.format(new Date(entry.createdDate)));
            }
        }
    }
}
