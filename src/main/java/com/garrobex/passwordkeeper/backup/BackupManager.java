package com.garrobex.passwordkeeper.backup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.util.MutableBoolean;

import com.garrobex.data.SecureRandomUtils;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.util.LockPolicy;
import com.garrobex.passwordkeeper.util.PKUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.util.concurrent.CountDownLatch;

/**
 * BackupManager wraps the JobScheduler backup service and provides
 * some common methods and helpers for use by the front end.
 */

public class BackupManager {
    /**
     * Extra key under which broadcastStatus puts the BackupStatus on intents sent with
     * BROADCAST_ACTION.
     */
    public static final String STATUS_TAG = "com.garrobex.passwordkeeper.STATUS";
    public static final String BROADCAST_ACTION = "com.garrobex.passwordkeeper.BROADCAST";

    /**
     * Set to true by every scheduleBackup call. When no state is cached, getBackupStatus reads it
     * to choose between pending and complete.
     */
    public static final String PREF_DIRTY_RECORD = "dirty_record";

    /**
     * Once a GUID is stored under this key it is reused. Renaming the key would make getDeviceGuid
     * create a new GUID, and deleteRemoteBackup would then look for a different folder.
     */
    private static final String PREF_GUID = "guid";

    /**
     * The backup status is stored in the application object, and changes to it are sent out via a local
     * broadcast which any listeners can pick up.
     */
    public enum BackupStatus {BACKUP_ERROR, BACKUP_PENDING, BACKUP_COMPLETE, BACKUP_PROGRESS, BACKUP_OFF}

    /**
     * Built once and kept for the life of the process. buildNotification only replaces its content
     * intent on later calls.
     */
    private static NotificationCompat.Builder notificationBuilder;

    /**
     * Check if we can actually do a backup.
     *
     * @param context the context to use
     * @return true if a backup is possible (and the policy allows it)
     */
    public static boolean canBackup(Context context) {
        // Unlike isBackupEnabled, this ignores the backup preference and the account flag, so it
        // only says whether backup could be turned on.
        if (PKUtil.isGoogleServicesDisabled(context)) {
            return false;
        }
        if (LockPolicy.isCloudBackupRestricted()) {
            return false;
        }
        return true;
    }

    /**
     * Check if a backup is possible. This checks if services are available, and if backups are enabled
     *
     * @param context the context to use
     * @return true if backups are available
     */
    public static boolean isBackupEnabled(Context context) {
        // The preference flags are checked first because they are plain reads. Both default to
        // false, so nothing is enabled until both have been stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = prefs.getBoolean("pref_backup", false);
        boolean hasAccount = prefs.getBoolean("has_google_account", false);

        // if the backup isn't enabled or there is no account don't bother checking any other state
        if (!enabled || !hasAccount) {
            return false;
        }
        if (PKUtil.isGoogleServicesDisabled(context)) {
            return false;
        }
        if (LockPolicy.isCloudBackupRestricted()) {
            return false;
        }
        return true;
    }

    /**
     * Schedule a backup
     *
     * @param context            the context to use
     * @param withoutMinimumTime true if the backup is scheduled to run now
     */
    public static void scheduleBackup(Context context, boolean withoutMinimumTime) {
        // if backup is not enabled, don't schedule anything
        if (!isBackupEnabled(context)) {
            return;
        }
        ComponentName serviceName = new ComponentName(context, BackupService.class);
        // The job id is always 1. Scheduling again with the same id replaces the pending job, so
        // repeated calls leave at most one backup job.
        JobInfo.Builder builder = new JobInfo.Builder(1, serviceName);
        // A persisted job survives a reboot; the platform requires the RECEIVE_BOOT_COMPLETED
        // permission for this.
        builder.setPersisted(true);

        // unless the backup should run right away, wait at least a minute before running it
        if (!withoutMinimumTime) {
            // 60000 ms is one minute. Each new call replaces the job and restarts the delay, so a
            // burst of edits leads to a single run.
            builder.setMinimumLatency(60000L);
        }

        // type of network required depends on whether we save data only on unmetered networks or
        // not
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // If this preference was never written, any network is allowed.
        if (sharedPrefs.getBoolean("unmetered_only", false)) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        } else {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(builder.build());

        // mark that the database is in need of backing up
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(PREF_DIRTY_RECORD, true);
        editor.apply();

        broadcastStatus(context, BackupStatus.BACKUP_PENDING);
    }

    /**
     * Enable or disable backups depending on the given status
     *
     * @param context the context to use
     * @param status  true to enable backups.
     */
    public static void setBackupScheduled(Context context, boolean status) {
        // scheduleBackup does nothing unless isBackupEnabled already holds, so the backup
        // preferences must be saved before calling with true.
        if (status) {
            scheduleBackup(context, false);
        } else {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                // cancelAll removes every job of this app, not only the backup job with id 1.
                scheduler.cancelAll();
            }
            // BACKUP_OFF is broadcast even when no job was pending.
            broadcastStatus(context, BackupStatus.BACKUP_OFF);
        }
    }

    /**
     * Send a broadcast to any listeners about the backupstate
     *
     * @param context the context to use
     * @param status  the updated BackupStatus of the backup
     */
    static void broadcastStatus(Context context, BackupStatus status) {
        // The state is cached before the broadcast goes out, so a receiver that calls
        // getBackupStatus sees the new value.
        Context app = context.getApplicationContext();
        // With any other application class nothing is cached and only the broadcast is sent.
        if (app instanceof PKApplication) {
            (((PKApplication) app)).setBackupState(status);
        }

        Intent intent = new Intent(BROADCAST_ACTION);
        // BackupStatus is an enum and therefore Serializable, which lets it travel as an intent
        // extra.
        intent.putExtra(STATUS_TAG, status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Get the current backup state
     *
     * @param context the context to use
     * @return the current BackupStatus
     */
    public static BackupStatus getBackupStatus(Context context) {
        // Returns the cached state. If none is cached yet, the state is derived from the
        // preferences and then cached.
        BackupStatus status;
        Context app = context.getApplicationContext();
        if (app instanceof PKApplication) {
            status = ((PKApplication) app).getBackupState();
            // no status known yet: derive it from the preferences and, if a backup is
            // still pending, schedule it
            if (status == null) {
                if (isBackupEnabled(context)) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // any pending record means that we're not complete
                    if (sharedPrefs.getBoolean(BackupManager.PREF_DIRTY_RECORD, false)) {
                        status = BackupStatus.BACKUP_PENDING;
                        // Reading the status here can reschedule a pending backup, again with the
                        // one-minute delay.
                        scheduleBackup(context, false);
                    } else {
                        status = BackupStatus.BACKUP_COMPLETE;
                    }
                } else {
                    status = BackupStatus.BACKUP_OFF;
                }
                (((PKApplication) app)).setBackupState(status);
            }
        } else {
            // Without the PKApplication object there is nowhere to keep the state, so an error is
            // reported instead.
            status = BackupStatus.BACKUP_ERROR;
        }
        return status;
    }


    // helper methods to deal with errors from Google Drive Service
    public static void logStatusResult(String tag, String errOn, Status status) {
        Log.e(tag, "Status result: " + errOn + ", error msg: " + status.getStatusMessage() +
                ", has res: " + status.hasResolution() + ", code: " + status.getStatusCode());
    }

    public static void logConnectionResult(String tag, String errOn, ConnectionResult result) {
        Log.e(tag, "Connection result: " + errOn +
                ", error: " + result.toString());
    }

    // Helper method that returns the right icon depending on the status
    public static Drawable getStatusIcon(Context context, BackupStatus status, boolean displayError) {
        // BACKUP_COMPLETE keeps this initial icon in both themes.
        int iconId = R.drawable.ic_pk_cloud_done_blue_24dp;
        boolean animate = false;
        boolean dark = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_dark_theme", false);
        // Only the dark theme sets animate, for pending, progress and off. In the light theme
        // displayError has no effect.
        if (dark) {
            switch (status) {
                case BACKUP_COMPLETE:
                    break;
                case BACKUP_PENDING:
                    iconId = R.drawable.ic_pk_cloud_pending_white_24dp;
                    animate = true;
                    break;
                case BACKUP_PROGRESS:
                    iconId = R.drawable.ic_pk_cloud_progress_white_24dp;
                    animate = true;
                    break;
                case BACKUP_ERROR:
                    iconId = R.drawable.ic_pk_cloud_mark_red_24dp;
                    break;
                default:
                    iconId = R.drawable.ic_pk_cloud_disabled_white_24dp;
                    animate = true;
                    break;
            }

        } else {
            switch (status) {
                case BACKUP_COMPLETE:
                    break;
                case BACKUP_PENDING:
                    iconId = R.drawable.ic_pk_cloud_pending_grey_24dp;
                    break;
                case BACKUP_PROGRESS:
                    iconId = R.drawable.ic_pk_cloud_progress_grey_24dp;
                    break;
                case BACKUP_ERROR:
                    iconId = R.drawable.ic_pk_cloud_mark_red_24dp;
                    break;
                default:
                    iconId = R.drawable.ic_pk_cloud_disabled_grey_24dp;
                    break;
            }
        }
        Drawable icon = context.getDrawable(iconId);
        // Alpha 127 of 255 draws the icon at about half opacity.
        if (displayError && animate) {
            icon.setAlpha(127);
        }
        return icon;
    }

    private static NotificationCompat.Builder buildNotification(Context context) {
        if (notificationBuilder == null) {
            notificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.notification_backup_title))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setSmallIcon(R.drawable.ic_pk_cloud_mark_red_notification_24dp)
                    .setContentText(context.getString(R.string.notification_backup_text));

        }
        // The intent is rebuilt on every call. With request code 0 and FLAG_UPDATE_CURRENT, an
        // existing matching PendingIntent gets these extras.
        Intent intent = PKUtil.createSettingsIntent(context, CloudSetupFragment.class.getName());
        // NEW_TASK is needed to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("com.garrobex.passwordkeeper.EXTRA_RESOLVE_ERROR_NOTIFICATION", true);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(resultPendingIntent);
        return notificationBuilder;

    }

    public static void showNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is shared with cancelNotification. Showing again replaces the notification that is
        // already posted.
        nm.notify(1, buildNotification(context).build());
    }

    public static void cancelNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1);
    }

    // This method generates or retrieves a device GUID which it uses for
    // identifying the file of records backed up on this device.
    /**
     * Return a unique GUID for this device. The GUID is generated randomly
     * on first call and cached in the shared preferences for later use.
     *
     * @param context the context to use
     * @return the device GUID
     */
    public static String getDeviceGuid(Context context) {
        // Changing the byte count only affects devices that have not stored a GUID yet.
        final int NUM_BYTES = 8;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceGuid = prefs.getString(PREF_GUID, null);
        // A GUID is generated only when none is stored. After that the same value is returned on
        // every call and names this device's remote backup folder.
        if (deviceGuid == null) {
            deviceGuid = SecureRandomUtils.randomHex(NUM_BYTES);
            prefs.edit().putString(PREF_GUID, deviceGuid).apply();
        }
        return deviceGuid;
    }

    /**
     * Update the last backup time to current time
     *
     * @param context the context to use
     */

    public static void updateLastBackupTime(Context context) {
        // Stored as milliseconds since the epoch.
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putLong("last_backup_time_long", System.currentTimeMillis()).
                apply();
    }

    /**
     * Return a user friendly name for this phone to be displayed in the backup file.
     *
     * @param context the context to use
     */
    public static String getFriendlyName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String friendlyName = prefs.getString("pref_backup_friendly_name", null);
        // if no name has yet been declared generate one and add it to the prefs for future lookups
        if (friendlyName == null) {
            friendlyName = getDefaultDeviceName();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pref_backup_friendly_name", friendlyName);
            editor.apply();
        }
        return friendlyName;
    }

    public static void setFriendlyName(Context context, String friendlyName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_backup_friendly_name", friendlyName);
        editor.apply();
    }

    /**
     * Generate a default string name which can be used to tag a device in the Google Drive user
     * interface.
     */
    private static String getDefaultDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. For example, manufacturer "Google" with model "Pixel" gives
        // "Google Pixel", while a model that already starts with "Google" is used alone.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        // Null or empty input gives "" rather than throwing.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character changes; for example, "motorola" becomes "Motorola".
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Convenience function to delete the backup on Google Drive for this device
     *
     * @param context         the context to use
     * @param googleApiClient The connection to Google Drive
     * @param tag             Used for logging
     * @return true if successful
     */
    public static boolean deleteRemoteBackup(Context context, GoogleApiClient googleApiClient, final String tag) {
        // This creates and stores a GUID if the device has none yet.
        String deviceGuid = BackupManager.getDeviceGuid(context);
        return deleteBackupFolder(googleApiClient, tag, deviceGuid);
    }


    /**
     * Delete the backup folder on Google Drive with the given GUID
     *
     * @param googleApiClient Connection to use
     * @param tag             Used for logging
     * @param deviceGuid      The GUID to use to find the backup folder
     * @return true if successful
     */
    public static boolean deleteBackupFolder(final GoogleApiClient googleApiClient, final String tag, final String deviceGuid) {

        // The query answers through a callback, and the latch makes this method block until
        // onResult has run. The calling thread waits here.
        final CountDownLatch latch = new CountDownLatch(1);
        // Starts true, then is overwritten with the query status, or set to false if the wait is
        // interrupted.
        final MutableBoolean success = new MutableBoolean(true);
        Filter filter = Filters.and(
                Filters.eq(SearchableField.TITLE, deviceGuid),
                Filters.eq(SearchableField.TRASHED, Boolean.valueOf(false))
        );
        Query query = new Query.Builder()
                .addFilter(filter)
                .build();

        Drive.DriveApi.query(googleApiClient, query)
                .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {

                    @Override
                    public void onResult(DriveApi.MetadataBufferResult result) {
                        try {
                            Status status = result.getStatus();
                            success.value = status.isSuccess();
                            // success reflects only the query status. Removal of matching items is
                            // neither awaited nor checked.
                            if (success.value) {
                                for (Metadata item : result.getMetadataBuffer()) {
                                    String folderName = item.getTitle();
                                    Log.e(tag, "Found on server:" + folderName);
                                    // Only items whose name equals the GUID exactly are acted on.
                                    // Other results are only logged.
                                    if (folderName.equals(deviceGuid)) {
                                        Log.e(tag, "Backup file for this device found, removing");
                                        item.getDriveId().asDriveFolder().delete(googleApiClient);
                                        Log.d(tag, "Old backup folder deleted");
                                    }
                                }
                            } else {
                                BackupManager.logStatusResult(tag, "deleteBackupFolder", status);
                            }
                        } finally {
                            // Running in finally means the latch is released even if the loop
                            // throws. Otherwise latch.await would never return.
                            result.release();
                            latch.countDown();
                        }
                    }
                });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupted wait returns false at once, possibly before the callback has run.
            success.value = false;
        }
        return success.value;
    }

}
