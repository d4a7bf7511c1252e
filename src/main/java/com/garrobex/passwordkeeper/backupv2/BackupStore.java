package com.garrobex.passwordkeeper.backupv2;

import android.content.Context;
import android.database.Cursor;

import com.garrobex.arch.backup.BackupDocuments;

import java.util.ArrayList;
import java.util.List;

/**
 * The backups of the active backup storage, through the backup provider. Its calls may reach the
 * network, so they are made off the main thread.
 */
public class BackupStore {

    public interface RestoreCallback {
        /**
         * Called on the main thread when a restore has ended.
         *
         * @param newID  the id of the restored backup
         * @param type   the type of the backup storage
         * @param status BACKUP_COMPLETE when the backup was restored, else BACKUP_ERROR
         */
        void onRestoreComplete(String newID, String type, BackupHelper.BackupStatus status);
    }

    private static BackupStore instance;

    private final Context context;

    private BackupStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BackupStore get(Context context) {
        if (instance == null) {
            instance = new BackupStore(context);
        }
        return instance;
    }

    /** The backups, newest first; none while no storage is active. */
    public List<BackupEntry> getBackups() {
        List<BackupEntry> entries = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(BackupDocuments.getBackupUri(BackupHelper.AUTHORITY),
                new String[]{"collection_id", "display_name", "created_date"}, null, null, "created_date DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                entries.add(new BackupEntry(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
            }
        }
        return entries;
    }

    /** Deletes a backup and its documents. */
    public boolean delete(String id) {
        return BackupDocuments.deleteCollection(context.getContentResolver(), BackupHelper.AUTHORITY, id);
    }
}
