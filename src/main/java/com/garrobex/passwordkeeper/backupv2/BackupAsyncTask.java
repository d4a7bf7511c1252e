package com.garrobex.passwordkeeper.backupv2;

import android.content.Context;
import android.os.AsyncTask;

import com.garrobex.arch.backup.BackupDocuments;

/**
 * Turns cloud backup off in the background: deactivates the backup storage, deleting its backups
 * when the parameter is true, then clears the backup state and tells the listeners.
 */
public class BackupAsyncTask extends AsyncTask<Boolean, Void, Boolean> {
    private final Context context;

    public BackupAsyncTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Boolean... deleteData) {
        BackupDocuments.detach(context.getContentResolver(), BackupHelper.AUTHORITY, deleteData[0]);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        BackupHelper.clearBackupState(context);
        BackupHelper.notifyBackupChanged(context);
    }
}
