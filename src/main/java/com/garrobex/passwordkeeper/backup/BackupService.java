/*
 * Runs a scheduled backup job that copies the app's database files into a device-specific folder
 * in the Drive app folder. onStartJob hands the work to a background thread, which connects the
 * Drive client and then chains the steps: delete the old remote backup, create the folder, and
 * upload each file. Each Drive step is asynchronous, so the worker thread blocks on a fresh
 * CountDownLatch until that step's callback counts it down. The callbacks pass their results back
 * through shared fields such as recordDirty, folderCreated, folderId, uploadResult and
 * failureCount. The job is finished with a reschedule request whenever any step fails.
 */
package com.garrobex.passwordkeeper.backup;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrobex.data.RecordManager;
import com.garrobex.dataimport.ExportSettings;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.backup.BackupManager.BackupStatus;
import com.garrobex.passwordkeeper.util.PKUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

public class BackupService extends JobService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Built on first use in runBackup and then reused, so every later run connects and disconnects
     * the same client.
     */
    private GoogleApiClient driveClient;
    private boolean folderCreated;
    /**
     * Counts failed uploads for the current uploadFiles pass. It is raised by both upload
     * callbacks and by copyFile.
     */
    private int failureCount;
    private CountDownLatch folderLatch;
    private CountDownLatch connectLatch;
    private CountDownLatch fileLatch;
    private DriveId folderId;
    /**
     * Set by the connection callbacks and read by runBackup once connectLatch opens. Only
     * onConnected leaves it true, so here it means the connection succeeded.
     */
    private boolean recordDirty;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Returning true tells the job scheduler that work continues on another thread and that
        // jobFinished will be called later. Returning false ends the job at once.
        boolean asyncComplete = false;

        if (!BackupManager.isBackupEnabled(this)) {
            // Backups are disabled, return immediately.
        } else {
            // The backup blocks on latches while it waits for Drive callbacks, so it runs on its
            // own thread rather than the thread that calls onStartJob.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runBackup(params);
                }
            }).start();
            asyncComplete = true;
        }

        return asyncComplete;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to reschedule a job that is stopped early.
        return false;
    }

    private void runBackup(final JobParameters params) {
        // The setting is checked again because it can change between scheduling and the start of
        // this thread. In that case the status is broadcast and jobFinished is never called.
        if (!BackupManager.isBackupEnabled(this)) {
            BackupManager.broadcastStatus(this, BackupStatus.BACKUP_OFF);
        } else {
            BackupManager.broadcastStatus(this, BackupStatus.BACKUP_PROGRESS);
            if (driveClient == null) {
                driveClient = new GoogleApiClient.Builder(this)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_APPFOLDER)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }

            // Wait for the client to be ready before moving on.
            connectLatch = new CountDownLatch(1);
            // The latch must exist before driveClient.connect() because each of the three
            // connection callbacks counts it down. Those callbacks also overwrite recordDirty, and
            // only onConnected leaves it true.
            recordDirty = true;
            driveClient.connect();
            try {
                // If the wait is interrupted, the code goes on with recordDirty as it stands. That
                // value is true unless a failure callback has already run.
                connectLatch.await();
            } catch (InterruptedException e) {
            }

            try {
                if (recordDirty) {
                    Log.v("BackupService", "Record dirty, back up now");

                    // The last backup time is recorded before the upload runs, so it is updated
                    // even when the backup then fails.
                    BackupManager.updateLastBackupTime(getApplicationContext());

                    // The second argument to jobFinished asks for a reschedule, so a failed backup
                    // or a failed connection is retried later by the scheduler.
                    if (finishBackup()) {
                        jobFinished(params, false);
                    } else {
                        jobFinished(params, true);
                    }
                } else {
                    jobFinished(params, true);
                }
            } finally {
                // Runs even if the backup throws, so every driveClient.connect() in this method is
                // followed by driveClient.disconnect().
                driveClient.disconnect();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("BackupService", "API client connected.");
        recordDirty = true;
        // The latch is counted down last, so runBackup only sees the flag after it has been set.
        connectLatch.countDown();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("BackupService", "GoogleApiClient connection suspended");
        BackupManager.broadcastStatus(this, BackupStatus.BACKUP_ERROR);
        recordDirty = false;
        connectLatch.countDown();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        BackupManager.logConnectionResult("BackupService", "onConnectionFailed", connectionResult);
        BackupManager.broadcastStatus(this, BackupStatus.BACKUP_ERROR);
        recordDirty = false;
        // The latch is counted down before the logging and the notification, so runBackup may
        // already be moving on while this method finishes. A notification is shown whether or not
        // the failure has a resolution.
        connectLatch.countDown();

        if (!connectionResult.hasResolution()) {
            Log.e("BackupService", "No resolution");
        } else {
            Log.e("BackupService", "onConnectionFailed - has resolution: " +
                    connectionResult.getErrorMessage() + "(" + connectionResult.getErrorCode() + ")");
        }

        BackupManager.showNotification(this);
    }

    /**
     * Returns true only when all three steps succeed. On success the "dirty_record" preference is
     * cleared and BACKUP_COMPLETE is broadcast; otherwise BACKUP_ERROR is broadcast.
     */
    private boolean finishBackup() {
        boolean success = false;

        // The && operator short-circuits, so the steps run in order and stop at the first failure.
        // For example, if the remote delete fails, no folder is created and no file is uploaded.
        if (BackupManager.deleteRemoteBackup(this, driveClient, "BackupService") && createBackupFolder() && uploadFiles()) {
            success = true;
        }

        // Update the UI status that the backup has finished.
        if (!success) {
            BackupManager.broadcastStatus(this, BackupStatus.BACKUP_ERROR);
        } else {
            BackupManager.cancelNotification(this);
            // Set the dirty record flag to false now that the data has been stored.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("dirty_record", false);
            editor.apply();

            BackupManager.broadcastStatus(this, BackupManager.BackupStatus.BACKUP_COMPLETE);
        }

        return success;
    }

    /**
     * Creates the folder under the app folder, using the device GUID as its title and the friendly
     * name as its description. It then blocks until folderCreatedCallback reports back.
     */
    private boolean createBackupFolder() {
        // Set before the call so that the value comes only from the callback. The one exception is
        // an interrupted wait, which forces it to false.
        folderCreated = true;
        folderLatch = new CountDownLatch(1);
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setDescription(BackupManager.getFriendlyName(this))
                .setTitle(BackupManager.getDeviceGuid(this))
                .build();

        Drive.DriveApi.getAppFolder(driveClient).createFolder(driveClient, changeSet).setResultCallback(folderCreatedCallback);

        try {
            folderLatch.await();
        } catch (InterruptedException e) {
            folderCreated = false;
        }

        return folderCreated;
    }

    /**
     * Stores folderId for uploadFile to use. It counts down in finally, so the waiting thread is
     * released even if reading the result throws.
     */
    ResultCallback<DriveFolder.DriveFolderResult> folderCreatedCallback = new ResultCallback<DriveFolder.DriveFolderResult>() {
        @Override
        public void onResult(DriveFolder.DriveFolderResult result) {
            try {
                Status status = result.getStatus();
                folderCreated = status.isSuccess();

                if (folderCreated) {
                    folderId = result.getDriveFolder().getDriveId();
                    if (folderId == null) {
                        Log.e("BackupService", "Unable to get drive ID");
                    } else {
                        Log.d("BackupService", "Created a folder: " + result.getDriveFolder().getDriveId());
                    }
                } else {
                    BackupManager.logStatusResult("BackupService", "folderCreatedCallback", status);
                }
            } finally {
                folderLatch.countDown();
            }
        }
    };

    /**
     * failureCount is reset on every pass. Files are uploaded one after another because each
     * uploadFile call blocks. An empty file array uploads nothing and returns true.
     */
    private boolean uploadFiles() {
        failureCount = 0;
        PKApplication app = (PKApplication) getApplicationContext();
        ExportSettings exportSettings = app.createSettingsState();

        final File[] files = RecordManager.getInstance(this).getDatabaseFiles(this, exportSettings);
        for (File file : files) {
            uploadFile(file);
        }

        if (failureCount > 0) {
            Log.e("BackupService", "Unload failures: " + failureCount);
        }

        return failureCount == 0;
    }

    /**
     * Written by the callback and read on the worker thread after fileLatch opens, because an
     * anonymous callback cannot return a value to the waiting method.
     */
    DriveApi.DriveContentsResult uploadResult;

    /**
     * Actually upload the file, which involves filling a buffer with data from the
     * file using the DriveContents object.
     */
    private void uploadFile(File file) {
        // The upload has two asynchronous stages, new contents and then file creation. Each stage
        // gets its own latch.
        fileLatch = new CountDownLatch(1);
        Drive.DriveApi.newDriveContents(driveClient).setResultCallback(
                new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        uploadResult = result;
                        Status status = result.getStatus();
                        if (!status.isSuccess()) {
                            BackupManager.logStatusResult("BackupService", "uploadFile", status);
                            failureCount++;
                        }
                        fileLatch.countDown();
                    }
                });

        try {
            fileLatch.await();
        } catch (InterruptedException e) {
        }
        // A failure here has already been counted by the callback, so this file is skipped and the
        // loop moves on to the next file.
        if (!uploadResult.getStatus().isSuccess()) {
            return;
        }

        String filename = file.getName();

        // Copy the file into the new drive contents.
        long len = file.length();
        Log.d("BackupService", "Attempting to upload file: " + filename + ", length=" + len);
        DriveContents contents = uploadResult.getDriveContents();
        // Takes a snapshot of the counter so that a failure inside copyFile can be detected. For
        // example, if the counter is 2 before the copy and 3 after it, the copy failed and the
        // contents are discarded rather than turned into a file.
        int failuresBefore = failureCount;
        copyFile(contents.getOutputStream(), file);
        if (failureCount > failuresBefore) {
            contents.discard(driveClient);
            return;
        }

        // Create the file...
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setDescription(BackupManager.getFriendlyName(this))
                .setTitle(filename)
                .setMimeType("*/*")
                .setStarred(false)
                .build();

        // To open the folder you need a DriveFolder...
        DriveFolder folder = folderId.asDriveFolder();

        // A new latch is needed because the first one has already reached zero. Waiting on it
        // again would return at once, before createFile had reported.
        fileLatch = new CountDownLatch(1);
        folder.createFile(driveClient, changeSet, contents).setResultCallback(createFileCallback);
        try {
            fileLatch.await();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Every path, including both early returns, ends in the finally block, so uploadFile's wait is
     * always released. A failure only raises failureCount.
     */
    private final ResultCallback<DriveFolder.DriveFileResult> createFileCallback =
            new ResultCallback<DriveFolder.DriveFileResult>() {
                @Override
                public void onResult(DriveFolder.DriveFileResult result) {
                    Status status = null;
                    try {
                        status = result.getStatus();
                        if (!status.isSuccess()) {
                            BackupManager.logStatusResult("BackupService", "createFileCallback", status);
                            ++failureCount;
                            if (!PKUtil.isNetworkConnected(BackupService.this)) {
                                return;
                            }

                            Log.v("BackupService", "An error occurred while creating the backup folder. Please try again.");
                            return;
                        }

                        Log.v("BackupService", "Created a file with content: " + result.getDriveFile().getDriveId());
                    } finally {
                        fileLatch.countDown();
                    }
                }
            };

    /**
     * Copies the file one byte per read into the Drive output stream and adds one to failureCount
     * on any open, read or write error. On success both streams are closed and set to null, so the
     * finally block only closes what an exception left open.
     */
    private void copyFile(OutputStream out, File f) {
        FileInputStream fr = null;
        try {
            fr = new FileInputStream(f);
            byte[] buffer = new byte[1];

            while (fr.read(buffer) != -1) {
                out.write(buffer);
            }

            fr.close();
            fr = null;
            out.close();
            out = null;
        } catch (FileNotFoundException e) {
            Log.e("BackupService", e.getMessage());
            failureCount++;
        } catch (IOException e) {
            e.printStackTrace();
            failureCount++;
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

    }
}
