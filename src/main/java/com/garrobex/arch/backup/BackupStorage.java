package com.garrobex.arch.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import java.io.FileNotFoundException;
import java.util.regex.Pattern;

/**
 * A backup storage back-end that BackupProvider activates and forwards its calls to. A subclass has
 * a (Context, String, Bundle) constructor, through which the provider creates it by its class name.
 */
public abstract class BackupStorage {

    /**
     * A repository id: a UUID string of 36 characters, as BackupDocuments.newIdentifier makes.
     */
    protected static final Pattern REPOSITORY_ID_PATTERN =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    private final Context context;
    private final String authority;

    /**
     * @param context   the provider's context
     * @param authority the authority the provider is published under
     * @param extras    the extras of the activation intent, or null when the provider reactivates
     *                  the storage it had
     */
    protected BackupStorage(Context context, String authority, Bundle extras) {
        this.context = context;
        this.authority = authority;
    }

    public Context getContext() {
        return context;
    }

    public String getAuthority() {
        return authority;
    }

    /** Activates the storage for the repository; false when it can't be reached. */
    public abstract boolean activate(String repositoryId) throws FileNotFoundException;

    public abstract boolean containsCollection(String collectionId) throws FileNotFoundException;

    /** Creates a collection and returns its id. */
    public abstract String createCollection(String strategy, String displayName) throws FileNotFoundException;

    /** Creates a document, or finds the one of that type and name, and returns its id and generation. */
    public abstract Pair<String, Integer> createDocument(String collectionId, String mimeType, String displayName) throws FileNotFoundException;

    /** Deactivates the storage; with remove, its backups are deleted too. */
    public abstract void deactivate(boolean remove);

    public abstract boolean deleteCollection(String collectionId) throws FileNotFoundException;

    public abstract boolean deleteRepositoryForCollection(String collectionId) throws FileNotFoundException;

    /** The MIME type of the storage itself. */
    public abstract String getType();

    /** The MIME type of a document. */
    public abstract String getType(String documentId) throws FileNotFoundException;

    /** Records a status for a collection. */
    public abstract void label(String collectionId, int status) throws FileNotFoundException;

    /** Opens a document for reading ("r") or writing ("w"). */
    public abstract ParcelFileDescriptor openDocument(String documentId, int generation, String mode) throws FileNotFoundException;

    public abstract Cursor queryCollection(String collectionId, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws FileNotFoundException;

    /** One cursor for each repository the storage holds. */
    public abstract Cursor[] queryCollections(String[] projection, String selection, String[] selectionArgs, String sortOrder);

    public abstract Cursor queryDocument(String documentId, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws FileNotFoundException;

    public abstract Cursor queryDocuments(String collectionId, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws FileNotFoundException;

    /** One cursor for each repository the storage holds. */
    public abstract Cursor[] queryLabels(String[] projection, String selection, String[] selectionArgs, String sortOrder);

    public abstract boolean updateCollectionDisplayName(String collectionId, String displayName) throws FileNotFoundException;
}
