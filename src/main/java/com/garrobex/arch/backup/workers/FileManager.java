/*
 * Two WorkManager workers copy one file between a local path and a document in backup storage, and
 * both use the shared stream-copy helper. Each reads the authority, collection ID, file URI,
 * display name and MIME type from its input data. BackupWorker creates a new document and writes
 * the local file into it. RestoreWorker finds the matching document and writes its content to the
 * local path. On success both output the same authority and collection ID, so a later worker in a
 * chain can keep using that collection; an exception or an unopenable descriptor ends in failure.
 */
package com.garrobex.arch.backup.workers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garrobex.arch.backup.BackupDocuments;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileManager {
    /**
     * Copies the content of an input stream to an output stream.
     *
     * @param in         input stream to copy from
     * @param out        output stream to copy to
     * @param bufferSize internal buffer size in bytes
     * @throws IOException when reading or writing fails
     */
    private static void copyStream(InputStream in, OutputStream out, int bufferSize)
            throws IOException {
        // The copy streams in fixed chunks and never holds the whole file in memory.
        byte[] buffer = new byte[bufferSize];
        int size;
        // A blocking read into a non-empty buffer returns at least one byte or -1 at end of
        // stream, so the loop ends at end of input. A bufferSize of 0 would make read return 0 and
        // copy nothing; both callers pass 8192.
        while((size = in.read(buffer)) > 0) {
            out.write(buffer, 0, size);
        }
    }

    /**
     * Backs up a file by copying its content to a URI. For restore the file and the URI are swapped.
     */
    public static class BackupWorker extends Worker {
        public BackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            try {
                String authority = getInputData().getString("com.garrobex.arch.backup.extra.AUTHORITY");
                String collectionId = getInputData().getString("com.garrobex.arch.backup.extra.COLLECTION_ID");
                // Only the path part of this URI is used below. If the extra is missing, Uri.parse
                // throws a NullPointerException, which the outer catch turns into failure.
                Uri fileUri = Uri.parse(getInputData().getString("com.garrobex.arch.backup.extra.URI"));
                String displayName = getInputData().getString("com.garrobex.arch.backup.extra.DISPLAY_NAME");
                String mimeType = getInputData().getString("com.garrobex.arch.backup.extra.MIME_TYPE");

                // The local file is opened before the document is created. A missing source file
                // throws FileNotFoundException here, so no empty document is left in the
                // collection.
                try(InputStream in = new FileInputStream(new File(fileUri.getPath()))) {
                    Uri documentUri = BackupDocuments.createDocumentUri(resolver, authority,
                            collectionId, mimeType, displayName);
                    if(documentUri == null) {
                        Log.e("Backup", "Unable to open file (backup) with display name:" +
                                displayName);
                        return Result.failure();
                    }
                    // This descriptor is opened for writing only and is handed to the
                    // AutoCloseOutputStream below, which closes it when the stream closes.
                    ParcelFileDescriptor parcelFd = resolver.openFileDescriptor(documentUri, "w");
                    if(parcelFd == null) {
                        Log.e("Backup", "Unable to open file (backup) with " +
                                "documentUri:" + documentUri +
                                " with display name:" +
                                displayName);
                        return Result.failure();
                    }
                    // The try-with-resources blocks close the output stream before the input
                    // stream, so the document is closed before the local file.
                    try(OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(parcelFd)) {
                        copyStream(in, out, 8192);
                    }
                }

                // Only the collection details are passed on, not the new document's URI.
                Data.Builder builder = new Data.Builder();
                builder.putString("com.garrobex.arch.backup.extra.AUTHORITY", authority);
                builder.putString("com.garrobex.arch.backup.extra.COLLECTION_ID", collectionId);
                return Result.success(builder.build());
            } catch(Exception e) {
                Log.e("Backup", "Worker failed to backup file", e);
            }

            // Reached only after an exception, because every other path inside the try returns.
            return Result.failure();
        }
    }

    /**
     * Restores a file by copying its content from a URI. For backup the file and the URI are swapped.
     */
    public static class RestoreWorker extends Worker {
        public RestoreWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            try {
                String authority = getInputData().getString("com.garrobex.arch.backup.extra.AUTHORITY");
                String collectionId = getInputData().getString("com.garrobex.arch.backup.extra.COLLECTION_ID");
                Uri fileUri = Uri.parse(getInputData().getString("com.garrobex.arch.backup.extra.URI"));
                String displayName = getInputData().getString("com.garrobex.arch.backup.extra.DISPLAY_NAME");
                String mimeType = getInputData().getString("com.garrobex.arch.backup.extra.MIME_TYPE");
                Uri documentUri = BackupDocuments.findDocumentUri(resolver, authority, collectionId,
                        mimeType, displayName);
                // A missing document still counts as success. In that case no local file is
                // written and the local file stays unchanged.
                if(documentUri == null) {
                    // A missing restore file is not treated as a failure.
                    Log.i("Backup", "Unable to find restore file: displayName=" +
                            displayName);
                } else {
                    ParcelFileDescriptor parcelFd = resolver.openFileDescriptor(documentUri, "r");
                    if(parcelFd == null) {
                        Log.e("Backup", "Unable to open file (restore) " +
                                "with documentUri:" + documentUri +
                                " with display name:" +
                                displayName);
                        return Result.failure();
                    }
                    try(InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(parcelFd);
                        OutputStream out = new FileOutputStream(fileUri.getPath())) {
                        copyStream(in, out, 8192);
                    }
                }
                Data.Builder builder = new Data.Builder();
                builder.putString("com.garrobex.arch.backup.extra.AUTHORITY", authority);
                builder.putString("com.garrobex.arch.backup.extra.COLLECTION_ID", collectionId);
                return Result.success(builder.build());
            } catch(Exception e) {
                Log.e("Backup", "Worker failed to restore file", e);
            }

            // Reached only when an exception was caught above.
            return Result.failure();
        }

    }
}
