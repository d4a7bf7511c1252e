/*
 * Wraps the Room database of backup collections, documents and label records with small helpers
 * that each make one or more DAO calls in turn, and builds that database under the provider
 * authority. Timestamps come from the wall clock in milliseconds. No method here opens a
 * transaction, so each DAO call stands on its own.
 */
package com.garrobex.arch.backup;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;
import android.util.Pair;

public abstract class BackupDatabase extends RoomDatabase {
    public abstract BackupDao dao();

    /**
     * Stores the caller-supplied identifier as is and returns it unchanged; no identifier is
     * generated here.
     */
    public String createCollection(String identifier, String strategy, String displayName) {
        CollectionEntity collection = new CollectionEntity();

        collection.identifier = identifier;
        collection.displayName = displayName;
        collection.strategy = strategy;
        collection.createdDate = System.currentTimeMillis();

        dao().insert(collection);

        return collection.identifier;
    }

    public Pair<String, Integer> createDocument(String collectionId, String mimeType, String displayName) {
        final CollectionEntity collection = dao().getCollection(collectionId);
        if (collection == null) {
            throw new IllegalArgumentException("Collection not found: " + collectionId);
        }

        // An existing document with the same collection, mime type and display name is reused, so
        // repeated calls with equal arguments return one identifier instead of adding rows.
        DocumentEntity document = dao().getDocument(collectionId, mimeType, displayName);
        if (document == null) {
            document = new DocumentEntity();
            document.collectionId = collectionId;
            document.identifier = BackupDocuments.newIdentifier();
            document.mimeType = mimeType;
            document.displayName = displayName;
            document.createdDate = System.currentTimeMillis();

            dao().insert(document);
        }

        // The generation in the returned pair is always 0, for new and reused documents alike.
        return new Pair<>(document.identifier, 0);
    }

    public boolean updateCollectionDisplayName(String collectionId, String displayName) {
        final CollectionEntity collection = dao().getCollection(collectionId);
        if (collection != null) {
            collection.displayName = displayName;
            dao().update(collection);
            return true;
        }
        return false;
    }

    public void label(String collectionId, int status) {
        // Record the collection label activity.
        CollectionLabelEntity label = new CollectionLabelEntity();
        label.collectionId = collectionId;
        label.recordedDate = System.currentTimeMillis();
        label.status = status;

        dao().insert(label);
    }

    public String[] deleteCollection(String collectionId) {
        final String[] resources = dao().getDocumentIdentifiers(collectionId);
        dao().clearCollection(collectionId);
        // Return the document identifiers that were read before the collection was cleared.
        return resources;
    }

    /**
     * The authority doubles as the database file name. Main-thread queries are allowed, and a
     * schema version change with no migration drops and recreates every table, losing the stored
     * rows.
     */
    public static BackupDatabase create(final Context context, final String authority) {
        final RoomDatabase.Builder<BackupDatabase> builder;

        builder = Room.databaseBuilder(context, BackupDatabase.class, authority);
        builder.allowMainThreadQueries();
        builder.fallbackToDestructiveMigration();

        return builder.build();
    }
}
