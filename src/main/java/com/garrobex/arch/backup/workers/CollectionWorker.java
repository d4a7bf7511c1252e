package com.garrobex.arch.backup.workers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garrobex.arch.backup.BackupDocuments;

/**
 * Create or update a collection in the backup storage area. Collections are essentially directories
 * supported by the abstract storage API.
 */
public class CollectionWorker extends Worker {
    public CollectionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Create a collection with the name provided in the input data of the work parameters.
     *
     * @param authority   the abstract storage backend identifier
     * @param strategy    the strategy associated a specific device's data backup
     * @param displayName the displayName of the collection
     * @return the URI of the created collection
     */
    private Uri createCollection(String authority, String strategy, String displayName) {
        return BackupDocuments.createCollectionUri(getApplicationContext().getContentResolver(),
                authority, strategy, displayName);
    }

    /**
     * Update the displayName of a collection associated with the specified documentId.
     *
     * @param authority  the abstract storage backend identifier
     * @param documentId the document ID associated with a collection
     * @param name       the displayName of the collection
     * @return success
     */
    private boolean updateCollectionName(String authority, String documentId, String name) {
        return BackupDocuments.renameCollection(getApplicationContext().getContentResolver(),
                authority, documentId, name);
    }

    /**
     * Find an existing collection by its documentId, or create one if none is found. Collections
     * are essentially directories in the context of a backup storage implementation.
     */
    @NonNull
    @Override
    public Result doWork() {
        ContentResolver resolver = getApplicationContext().getContentResolver();

        // Any of the four inputs may be absent. A null collection ID skips the lookup and always
        // creates a new collection.
        String authority = getInputData().getString("com.garrobex.arch.backup.extra.AUTHORITY");
        String collectionId = getInputData().getString("com.garrobex.arch.backup.extra.COLLECTION_ID");
        String strategy = getInputData().getString("com.garrobex.arch.backup.extra.STRATEGY");
        String displayName = getInputData().getString("com.garrobex.arch.backup.extra.DISPLAY_NAME");

        try {
            Uri collectionUri = null;
            if(collectionId != null) {
                collectionUri = BackupDocuments.findCollectionUri(resolver, authority, collectionId);
                // A found collection is reused even if the rename below fails; that failure is
                // only logged.
                if(collectionUri != null) {
                    // The collection exists, update the display name.
                    if(!updateCollectionName(authority, collectionId, displayName)) {
                        Log.e("Backup", "Failed to update collection display name");
                    }
                }
            }
            // This is also reached when a supplied ID no longer resolves, so the output ID can
            // differ from the input ID.
            if(collectionUri == null) {
                // If the collection doesn't exist, create it.
                collectionUri = createCollection(authority, strategy, displayName);
            }
            // The output reuses the input key names for authority and collection ID. A chained
            // worker that reads those keys, like the ones in FileManager, therefore gets the
            // resolved collection ID.
            if(collectionUri != null) {
                Data.Builder builder = new Data.Builder();
                builder.putString("com.garrobex.arch.backup.extra.AUTHORITY", authority);
                builder.putString("com.garrobex.arch.backup.extra.COLLECTION_ID",
                        BackupDocuments.getIdFromUri(collectionUri));
                return Result.success(builder.build());
            }
        } catch(Exception e) {
            // Any exception, including one from the content resolver calls, ends in failure rather
            // than propagating out of doWork.
            Log.e("Backup", "Failed to create or find a collection", e);
        }

        // Reached when collection creation returned null or an exception was caught.
        return Result.failure();
    }
}
