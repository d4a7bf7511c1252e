package com.garrobex.arch.backup;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.UUID;

/**
 * The client side of BackupProvider: the content URIs it matches and its backup:* calls.
 * <ul>
 * <li>collection: the collections of the active storage; its type is the storage's type</li>
 * <li>collection/ID and collection/ID/documents: a collection and its documents</li>
 * <li>document/ID and document/ID/GENERATION: a document's content</li>
 * <li>label: the statuses recorded for the collections</li>
 * </ul>
 */
public final class BackupDocuments {

    private static final String EXTRA_COLLECTION_ID = "com.garrobex.arch.backup.extra.COLLECTION_ID";
    private static final String EXTRA_DOCUMENT_ID = "com.garrobex.arch.backup.extra.DOCUMENT_ID";
    private static final String EXTRA_DISPLAY_NAME = "com.garrobex.arch.backup.extra.DISPLAY_NAME";
    private static final String EXTRA_RESULT = "android.intent.extra.RETURN_RESULT";

    private BackupDocuments() {
    }

    private static Uri.Builder base(String authority) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority);
    }

    /** The whole storage: a change notified here reaches every URI of the provider. */
    public static Uri buildStorageUri(String authority) {
        return base(authority).build();
    }

    /** Notified when activating a storage failed. */
    public static Uri buildActivationFailedUri(String authority) {
        return base(authority).appendPath("activation_failed").build();
    }

    /** The collections of the active storage; its type is null while no storage is active. */
    public static Uri getBackupUri(String authority) {
        return base(authority).appendPath("collection").build();
    }

    public static Uri getLabelUri(String authority) {
        return base(authority).appendPath("label").build();
    }

    private static Uri collectionUri(String authority, String collectionId) {
        return base(authority).appendPath("collection").appendPath(collectionId).build();
    }

    /** The documents of a collection (columns document_id, display_name, mime_type, ...). */
    public static Uri getDocumentsUri(String authority, String collectionId) {
        return collectionUri(authority, collectionId).buildUpon().appendPath("documents").build();
    }

    /** The content of a document. */
    public static Uri getDocumentUri(String authority, String documentId) {
        return base(authority).appendPath("document").appendPath(documentId).build();
    }

    /** The id of a collection/ID or collection/ID/documents URI. */
    public static String getCollectionId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** The id of a document/ID or document/ID/GENERATION URI. */
    public static String getDocumentId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** The generation of a document/ID/GENERATION URI. */
    public static int getGeneration(Uri uri) {
        return Integer.parseInt(uri.getPathSegments().get(2));
    }

    /** The id a collection/ID or document/ID URI names. */
    public static String getIdFromUri(Uri uri) {
        return uri.getLastPathSegment();
    }

    /** A new id for a repository or a document: a random UUID, 36 characters. */
    public static String newIdentifier() {
        return UUID.randomUUID().toString();
    }

    private static Bundle call(ContentResolver resolver, String authority, String method, Bundle extras) {
        return resolver.call(getBackupUri(authority), method, null, extras);
    }

    private static boolean result(Bundle result) {
        return result != null && result.getBoolean(EXTRA_RESULT);
    }

    /**
     * Activates the storage that a setup activity's result names (an ACTIVATE_STORAGE intent whose
     * component is the storage class); true once it is active.
     */
    public static boolean attach(ContentResolver resolver, String authority, Intent data) {
        final Bundle extras = new Bundle();
        extras.putParcelable(Intent.EXTRA_INTENT, data);
        return result(call(resolver, authority, "backup:activate", extras));
    }

    /** Deactivates the active storage; with deleteData, its backups are deleted too. */
    public static void detach(ContentResolver resolver, String authority, boolean deleteData) {
        final Bundle extras = new Bundle();
        extras.putBoolean("com.garrobex.arch.backup.extra.DELETE_DATA", deleteData);
        call(resolver, authority, "backup:deactivate", extras);
    }

    /** Records a status for a collection (0: backed up). */
    public static void setCollectionStatus(ContentResolver resolver, String authority, String collectionId, int status) {
        final Bundle extras = new Bundle();
        extras.putString(EXTRA_COLLECTION_ID, collectionId);
        extras.putInt("com.garrobex.arch.backup.extra.STATUS", status);
        call(resolver, authority, "backup:label", extras);
    }

    /** Creates a collection; returns its URI, or null when it could not be created. */
    public static Uri createCollectionUri(ContentResolver resolver, String authority, String strategy, String displayName) {
        final Bundle extras = new Bundle();
        extras.putString("com.garrobex.arch.backup.extra.STRATEGY", strategy);
        extras.putString(EXTRA_DISPLAY_NAME, displayName);
        final Bundle result = call(resolver, authority, "backup:createCollection", extras);
        final String collectionId = result != null ? result.getString(EXTRA_COLLECTION_ID) : null;
        return collectionId != null ? collectionUri(authority, collectionId) : null;
    }

    public static boolean renameCollection(ContentResolver resolver, String authority, String collectionId, String displayName) {
        final Bundle extras = new Bundle();
        extras.putString(EXTRA_COLLECTION_ID, collectionId);
        extras.putString(EXTRA_DISPLAY_NAME, displayName);
        return result(call(resolver, authority, "backup:updateCollectionDisplayName", extras));
    }

    /** Deletes a collection and its documents. */
    public static boolean deleteCollection(ContentResolver resolver, String authority, String collectionId) {
        final Bundle extras = new Bundle();
        extras.putString(EXTRA_COLLECTION_ID, collectionId);
        return result(call(resolver, authority, "backup:deleteCollection", extras));
    }

    /** The URI of an existing collection, or null. */
    public static Uri findCollectionUri(ContentResolver resolver, String authority, String collectionId) {
        final Uri uri = collectionUri(authority, collectionId);
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? uri : null;
        }
    }

    /** Creates a document in a collection, or finds the one of that type and name; null on failure. */
    public static Uri createDocumentUri(ContentResolver resolver, String authority, String collectionId, String mimeType, String displayName) {
        final Bundle extras = new Bundle();
        extras.putString(EXTRA_COLLECTION_ID, collectionId);
        extras.putString("com.garrobex.arch.backup.extra.MIME_TYPE", mimeType);
        extras.putString(EXTRA_DISPLAY_NAME, displayName);
        final Bundle result = call(resolver, authority, "backup:createDocument", extras);
        final String documentId = result != null ? result.getString(EXTRA_DOCUMENT_ID) : null;
        return documentId != null ? getDocumentUri(authority, documentId) : null;
    }

    /** The URI of the collection's document of that type and name, or null. */
    public static Uri findDocumentUri(ContentResolver resolver, String authority, String collectionId, String mimeType, String displayName) {
        try (Cursor cursor = resolver.query(getDocumentsUri(authority, collectionId), new String[]{"document_id"},
                "mime_type = ? AND display_name = ?", new String[]{mimeType, displayName}, null)) {
            return cursor != null && cursor.moveToFirst() ? getDocumentUri(authority, cursor.getString(0)) : null;
        }
    }
}
