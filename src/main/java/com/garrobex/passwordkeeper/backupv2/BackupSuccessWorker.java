/*
 * WorkManager job that reads a content-provider authority and collection id from its input data
 * and passes them, with status 0, to BackupDocuments.setCollectionStatus through the app's
 * ContentResolver, reporting success or failure back to WorkManager.
 */
package com.garrobex.passwordkeeper.backupv2;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garrobex.arch.backup.BackupDocuments;

public class BackupSuccessWorker extends Worker
{
    public BackupSuccessWorker(@NonNull Context appContext, @NonNull WorkerParameters params)
    {
        super(appContext, params);
    }

    @NonNull
    @Override
    public Result doWork()
    {

        ContentResolver contentResolver = getApplicationContext().getContentResolver();

        // getString returns null when the input data lacks the key, and both values go to the
        // status call unchecked.
        String authority = getInputData().getString("com.garrobex.arch.backup.extra.AUTHORITY");
        String collectionId = getInputData().getString("com.garrobex.arch.backup.extra.COLLECTION_ID");
        // Any exception from the status update is logged, and the worker returns Result.failure()
        // instead of throwing.
        try
        {
            BackupDocuments.setCollectionStatus(contentResolver, authority, collectionId, 0);
        }
        catch(Exception e)
        {
            Log.e("Backup", "Failed to label the backup successful", e);
            return Result.failure();
        }

        // Reached only when the status call returned without throwing.
        return Result.success();
    }
}
