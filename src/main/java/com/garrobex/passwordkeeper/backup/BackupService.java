package com.garrobex.passwordkeeper.backup;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrobex.data.RecordManager;
import com.garrobex.data.ExportSettings;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.backup.BackupManager.BackupStatus;
import com.garrobex.passwordkeeper.util.PKUtil;
import com.google.android.gms.common.a_2;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.api.j;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.b;
import com.google.android.gms.drive.k;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

public class BackupService extends JobService
        implements e.b, e.c {
    private e driveClient;
    private boolean folderCreated;
    private int failureCount;
    private CountDownLatch folderLatch;
    private CountDownLatch connectLatch;
    private CountDownLatch fileLatch;
    private DriveId folderId;
    private boolean recordDirty;

    /**
     * Returns true only when a worker thread was started. In that case the job stays active until
     * runBackup calls jobFinished. When backups are off, returning false ends the job at once.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        boolean asyncComplete = false;

        if (!BackupManager.isBackupEnabled(this)) {
            // Backups are disabled, return immediately.
        } else {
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
        // Returning false asks the scheduler not to reschedule a job that is stopped before it
        // calls jobFinished.
        return false;
    }

    /**
     * Runs on the worker thread and blocks on latches, so it must not run on the main thread. The
     * enabled setting is checked again because it may have changed since onStartJob.
     */
    private void runBackup(final JobParameters params) {
        if (!BackupManager.isBackupEnabled(this)) {
            BackupManager.broadcastStatus(this, BackupStatus.BACKUP_OFF);
        } else {
            BackupManager.broadcastStatus(this, BackupStatus.BACKUP_PROGRESS);
            if (driveClient == null) {
                driveClient = new e.a(this)
                        .a(com.google.android.gms.drive.a.d)
                        .a(com.google.android.gms.drive.a.c)
                        .a((e.b) this)
                        .a((e.c) this)
                        .b();
            }

            // Wait for the client to be ready before moving on.
            connectLatch = new CountDownLatch(1);
            // The latch must exist before driveClient.e() because each of the three connection
            // callbacks counts it down. Those callbacks also overwrite recordDirty, and only
            // a(Bundle) leaves it true.
            recordDirty = true;
            driveClient.e();
            try {
                connectLatch.await();
            } catch (InterruptedException e) {
            }

            try {
                // False here means the connection failed or was suspended. Passing true to
                // jobFinished asks the scheduler to run the job again later.
                if (recordDirty) {
                    Log.v("BackupService", "Record dirty, back up now");

                    BackupManager.updateLastBackupTime(getApplicationContext());

                    if (finishBackup()) {
                        jobFinished(params, false);
                    } else {
                        jobFinished(params, true);
                    }
                } else {
                    jobFinished(params, true);
                }
            } finally {
                // Runs even if the backup throws, so every driveClient.e() in this method is
                // followed by driveClient.g().
                driveClient.g();
            }
        }
    }

    @Override
    public void a(Bundle bundle) {
        Log.i("BackupService", "API client connected.");
        recordDirty = true;
        connectLatch.countDown();
    }

    @Override
    public void a(int i) {
        Log.i("BackupService", "GoogleApiClient connection suspended");
        BackupManager.broadcastStatus(this, BackupStatus.BACKUP_ERROR);
        recordDirty = false;
        connectLatch.countDown();
    }

    @Override
    public void a(a_2 connectionResult) {
        BackupManager.logConnectionResult("BackupService", "onConnectionFailed", connectionResult);
        BackupManager.broadcastStatus(this, BackupStatus.BACKUP_ERROR);
        recordDirty = false;
        connectLatch.countDown();

        if (!connectionResult.a()) {
            Log.e("BackupService", "No resolution");
        } else {
            Log.e("BackupService", "onConnectionFailed - has resolution: " +
                    connectionResult.e() + "(" + connectionResult.c() + ")");
        }

        BackupManager.showNotification(this);
    }

    /**
     * The && chain stops at the first step that fails. No folder is made if the remote delete
     * fails, and no files are uploaded without a folder. dirty_record is cleared only when all
     * three steps succeed.
     */
    private boolean finishBackup() {
        boolean success = false;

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

    private boolean createBackupFolder() {
        // Stays true until folderCreatedCallback stores the real status. An interrupt while
        // waiting counts as a failure.
        folderCreated = true;
        folderLatch = new CountDownLatch(1);
        k changeSet = new k.a()
                .a(BackupManager.getFriendlyName(this))
                .c(BackupManager.getDeviceGuid(this))
                .a();

        com.google.android.gms.drive.a.e.b(driveClient).a(driveClient, changeSet).a(folderCreatedCallback);

        try {
            folderLatch.await();
        } catch (InterruptedException e) {
            folderCreated = false;
        }

        return folderCreated;
    }

    j<com.google.android.gms.drive.e.b> folderCreatedCallback = new j<com.google.android.gms.drive.e.b>() {
        @Override
        public void a(com.google.android.gms.drive.e.b result) {
            try {
                Status status = result.b();
                folderCreated = status.d();

                if (folderCreated) {
                    // uploadFile later opens the folder through this id.
                    folderId = result.a().a();
                    if (folderId == null) {
                        Log.e("BackupService", "Unable to get drive ID");
                    } else {
                        Log.d("BackupService", "Created a folder: " + result.a().a());
                    }
                } else {
                    BackupManager.logStatusResult("BackupService", "folderCreatedCallback", status);
                }
            } finally {
                // Counted down in finally so that createBackupFolder is released even if reading
                // the result throws.
                folderLatch.countDown();
            }
        }
    };

    private boolean uploadFiles() {
        // Reset on every run. Both upload callbacks add to it, and a single failure fails the
        // whole backup.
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
     * Written by the callback in uploadFile and read on the worker thread only after fileLatch is
     * released.
     */
    b.a uploadResult;

    /**
     * Actually upload the file, which involves filling a buffer with data from the
     * file using the DriveContents object.
     */
    private void uploadFile(File file) {
        // First wait: the callback stores uploadResult, which the copy below reads.
        fileLatch = new CountDownLatch(1);
        com.google.android.gms.drive.a.e.a(driveClient).a(
                new j<b.a>() {
                    @Override
                    public void a(b.a result) {
                        uploadResult = result;
                        Status status = result.b();
                        if (!status.d()) {
                            BackupManager.logStatusResult("BackupService", "uploadFile", status);
                            failureCount++;
                        } else {
                            fileLatch.countDown();
                        }
                    }
                });

        try {
            fileLatch.await();
        } catch (InterruptedException e) {
        }

        String filename = file.getName();

        // Copy the file into the new drive contents.
        long len = file.length();
        Log.d("BackupService", "Attempting to upload file: " + filename + ", length=" + len);
        com.google.android.gms.drive.c contents = uploadResult.c();
        copyFile(contents.c(), file);

        // Create the file...
        k changeSet = new k.a()
                .a(BackupManager.getFriendlyName(this))
                .c(filename)
                .b("*/*")
                .a(false)
                .a();

        // To open the folder you need a DriveFolder...
        com.google.android.gms.drive.e folder = folderId.b();

        // A new latch is needed because the first one is already at zero and would not block.
        fileLatch = new CountDownLatch(1);
        folder.a(driveClient, changeSet, contents).a(createFileCallback);
        try {
            fileLatch.await();
        } catch (InterruptedException e) {
        }
    }

    private final j<com.google.android.gms.drive.e.a> createFileCallback =
            new j<com.google.android.gms.drive.e.a>() {
                @Override
                public void a(com.google.android.gms.drive.e.a result) {
                    Status status = null;
                    try {
                        status = result.b();
                        if (!status.d()) {
                            BackupManager.logStatusResult("BackupService", "createFileCallback", status);
                            ++failureCount;
                            if (!PKUtil.isNetworkConnected(BackupService.this)) {
                                return;
                            }

                            Log.v("BackupService", "An error occurred while creating the backup folder. Please try again.");
                            return;
                        }

                        Log.v("BackupService", "Created a file with content: " + result.a().a());
                    } finally {
                        // Released on every path, including the early failure returns, so
                        // uploadFile can go on to the next file.
                        fileLatch.countDown();
                    }
                }
            };

    private void copyFile(OutputStream out, File f) {
        try {
            FileInputStream fr = new FileInputStream(f);
            byte[] buffer = new byte[1];

            // read returns -1 at end of file. With a one-byte buffer, each write copies exactly
            // the byte just read.
            while (fr.read(buffer) != -1) {
                out.write(buffer);
            }

            fr.close();
            // This also closes the stream passed in, so nothing more can be written to those
            // contents afterwards.
            out.close();
        } catch (FileNotFoundException e) {
            Log.e("BackupService", e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
