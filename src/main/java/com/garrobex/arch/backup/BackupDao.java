package com.garrobex.arch.backup;

import android.database.Cursor;

/**
 * Data access for a BackupDatabase. The query methods take the provider's projection, selection,
 * selection arguments and sort order, limited to the collection or document named first.
 */
public interface BackupDao {
    void insert(CollectionEntity collection);

    void insert(DocumentEntity document);

    void insert(CollectionLabelEntity label);

    void update(CollectionEntity collection);

    CollectionEntity getCollection(String collectionId);

    DocumentEntity getDocument(String documentId);

    DocumentEntity getDocument(String collectionId, String mimeType, String displayName);

    String[] getDocumentIdentifiers(String collectionId);

    /** Deletes the collection; its documents and labels go with it (foreign keys cascade). */
    void clearCollection(String collectionId);

    String getDocumentType(String documentId);

    boolean containsCollection(String collectionId);

    boolean containsDocument(String documentId);

    Cursor queryCollection(String collectionId, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    Cursor queryCollections(String[] projection, String selection, String[] selectionArgs, String sortOrder);

    Cursor queryDocument(String documentId, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    Cursor queryDocuments(String collectionId, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    Cursor queryLabels(String[] projection, String selection, String[] selectionArgs, String sortOrder);
}
