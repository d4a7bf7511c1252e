package com.garrobex.passwordkeeper.backupv2;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garrobex.arch.backup.BackupDocuments;
import com.garrobex.arch.backup.storage.drive.GoogleDriveStorageSetupActivity;
import com.garrobex.data.RecordManager;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.backup.BackupManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers of the backup settings screen for the backup provider (authority AUTHORITY) and its
 * Google Drive storage.
 */
public class BackupHelper {

    public static final String AUTHORITY = "com.garrobex.passwordkeeper.backup";

    /**
     * OFF: no storage is active. UNKNOWN: active, no backup status recorded yet. COMPLETE or ERROR:
     * the status last recorded for a backup.
     */
    public enum BackupStatus {BACKUP_OFF, BACKUP_UNKNOWN, BACKUP_COMPLETE, BACKUP_ERROR}

    private static boolean isAttached(Context context) {
        return context.getContentResolver().getType(BackupDocuments.getBackupUri(AUTHORITY)) != null;
    }

    /** Gives this device a backup name when it has none. */
    public static void initBackup(Context context) {
        BackupManager.getFriendlyName(context);
    }

    /** Forgets the time of the last backup, which belongs to the storage used before. */
    public static void clearBackupState(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("last_backup_time_long").apply();
    }

    /** Sends the current status to the listeners of the backup status broadcast. */
    public static void notifyBackupChanged(Context context) {
        Intent intent = new Intent("com.garrobex.security.vault.BROADCAST");
        intent.putExtra("com.garrobex.security.vault.STATUS", getBackupStatus(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** The status the storage last recorded for a backup (BackupSuccessWorker records 0). */
    public static BackupStatus getBackupStatus(Context context) {
        if (!isAttached(context)) {
            return BackupStatus.BACKUP_OFF;
        }
        try (Cursor cursor = context.getContentResolver().query(BackupDocuments.getLabelUri(AUTHORITY),
                new String[]{"status", "last_accessed"}, null, null, "last_accessed DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return BackupStatus.BACKUP_UNKNOWN;
            }
            return cursor.getInt(0) == 0 ? BackupStatus.BACKUP_COMPLETE : BackupStatus.BACKUP_ERROR;
        }
    }

    /** Opened from the backup error notification: the notification goes. */
    public static void resolveError(Activity activity) {
        BackupManager.cancelNotification(activity);
    }

    /** Shows the backups where they are kept: Google Drive. */
    public static void openBackupStatus(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://drive.google.com/"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Signs in to Google Drive; the fragment gets the result: the storage's activation intent, or
     * one of the setup activity's failure codes.
     */
    public static void startSignIn(Activity activity, Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(activity, GoogleDriveStorageSetupActivity.class), requestCode);
    }

    /** Lets the user choose the account whose backups are listed next. */
    public static void startChooser(Activity activity, Fragment fragment, int requestCode) {
        startSignIn(activity, fragment, requestCode);
    }

    /** 1 while the user may choose the networks backups use (backup is on), else 0. */
    public static int getNetworkPolicy(Context context) {
        return isAttached(context) ? 1 : 0;
    }

    public static Drawable getStatusIcon(Context context, BackupStatus status, boolean displayError) {
        BackupManager.BackupStatus shown;
        switch (status) {
            case BACKUP_COMPLETE:
                shown = BackupManager.BackupStatus.BACKUP_COMPLETE;
                break;
            case BACKUP_ERROR:
                shown = BackupManager.BackupStatus.BACKUP_ERROR;
                break;
            case BACKUP_UNKNOWN:
                shown = BackupManager.BackupStatus.BACKUP_PENDING;
                break;
            default:
                shown = BackupManager.BackupStatus.BACKUP_OFF;
                break;
        }
        return BackupManager.getStatusIcon(context, shown, displayError);
    }

    public static String getStatusText(Context context, BackupStatus status) {
        switch (status) {
            case BACKUP_COMPLETE:
                return context.getString(R.string.backup_status_message_complete);
            case BACKUP_ERROR:
                return context.getString(R.string.backup_status_message_failed);
            case BACKUP_UNKNOWN:
                return context.getString(R.string.backup_status_message_unknown);
            default:
                return context.getString(R.string.backup_status_message_off);
        }
    }

    /** The restore icon, ready to be tinted. */
    public static Drawable getDriveIcon(Context context) {
        return context.getDrawable(R.drawable.ic_pk_cloud_restore_white_24dp).mutate();
    }

    /**
     * Restores a backup in the background: its documents go into the restore folder, and when they
     * make a vault and the device has none yet, the vault is restored from them.
     */
    public static void restoreBackup(final Context context, final BackupEntry entry, final BackupStore.RestoreCallback callback) {
        new AsyncTask<Void, Void, BackupStatus>() {
            @Override
            protected BackupStatus doInBackground(Void... params) {
                boolean restored = false;
                try {
                    restored = restore(context, entry.id);
                } catch (IOException e) {
                    Log.e("BackupHelper", "Restore failed", e);
                }
                RecordManager.cleanupRestoreFolder(context);
                return restored ? BackupStatus.BACKUP_COMPLETE : BackupStatus.BACKUP_ERROR;
            }

            @Override
            protected void onPostExecute(BackupStatus status) {
                String type = context.getContentResolver().getType(BackupDocuments.getBackupUri(AUTHORITY));
                callback.onRestoreComplete(entry.id, type, status);
            }
        }.execute();
    }

    private static boolean restore(Context context, String collectionId) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(BackupDocuments.getDocumentsUri(AUTHORITY, collectionId),
                new String[]{"document_id", "display_name"}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Only the file name counts, so a document lands in the restore folder itself.
                File file = RecordManager.getRestoreFile(context, new File(cursor.getString(1)).getName());
                if (file == null) {
                    return false;
                }
                try (InputStream in = resolver.openInputStream(BackupDocuments.getDocumentUri(AUTHORITY, cursor.getString(0)));
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int size;
                    while ((size = in.read(buffer)) > 0) {
                        out.write(buffer, 0, size);
                    }
                }
            }
        }
        // An existing vault is not overwritten.
        if (RecordManager.getDefaultInstance().databaseExists() || !RecordManager.verifyRestoreFolder(context)) {
            return false;
        }
        return RecordManager.restoreBackup(context);
    }
}
