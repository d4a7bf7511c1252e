/*
 * Implements BackupDao on a RoomDatabase with hand-written SQL. Inserts and the update go through
 * Room entity adapters, whose createQuery supplies the statement and whose bind fills its
 * parameters. Lookups run parameterised queries through the private query helpers and map the
 * first row with readDocument or readString. The provider-style query methods hand their cursor
 * straight back. Every write runs in its own transaction that commits only once
 * setTransactionSuccessful is reached, so a statement that throws leaves the database unchanged.
 * Cursors read here are closed before returning; cursors from the query* methods belong to the
 * caller, who must close them.
 */
package com.garrobex.arch.backup;

import android.arch.persistence.db.SupportSQLiteQueryBuilder;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.database.Cursor;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class BackupDao_Impl implements BackupDao {
    /**
     * The single database that all adapters, statements and queries of this DAO run against; the
     * transactions are begun and ended on it.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfCollectionEntity;

    private final EntityInsertionAdapter __insertionAdapterOfDocumentEntity;

    private final EntityInsertionAdapter __insertionAdapterOfCollectionLabelEntity;

    /**
     * Builds the UPDATE for a whole collection row, matched by its current id.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfCollectionEntity;

    public BackupDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCollectionEntity = new EntityInsertionAdapter<CollectionEntity>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a duplicate collection_id fail the statement with a constraint
                // exception; insert then skips setTransactionSuccessful, so the transaction rolls
                // back.
                return "INSERT OR ABORT INTO `collections`(`collection_id`,`display_name`,`strategy`,`created_date`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CollectionEntity value) {
                // Parameters 1 to 4 follow the column list of the INSERT above; bindCollection
                // keeps that order in one place for both the insert and the update.
                bindCollection(stmt, value);
            }
        };
        this.__insertionAdapterOfDocumentEntity = new EntityInsertionAdapter<DocumentEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `documents`(`collection_id`,`document_id`,`display_name`,`mime_type`,`created_date`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DocumentEntity value) {
                // Parameter order must match the column list above, which differs from the column
                // order that readDocument reads (mime_type before display_name there).
                bindStringOrNull(stmt, 1, value.collectionId);
                bindStringOrNull(stmt, 2, value.identifier);
                bindStringOrNull(stmt, 3, value.displayName);
                bindStringOrNull(stmt, 4, value.mimeType);
                stmt.bindLong(5, value.createdDate);
            }
        };
        this.__insertionAdapterOfCollectionLabelEntity = new EntityInsertionAdapter<CollectionLabelEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `collection_labels`(`collection_id`,`last_accessed`,`status`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CollectionLabelEntity value) {
                bindStringOrNull(stmt, 1, value.collectionId);
                stmt.bindLong(2, value.recordedDate);
                stmt.bindLong(3, value.status);
            }
        };
        this.__updateAdapterOfCollectionEntity = new EntityDeletionOrUpdateAdapter<CollectionEntity>(__db) {
            @Override
            public String createQuery() {
                // The SET list repeats the insert's four columns in the same order, so
                // bindCollection fills parameters 1 to 4 and only the WHERE key needs binding
                // separately.
                return "UPDATE OR ABORT `collections` SET `collection_id` = ?,`display_name` = ?,`strategy` = ?,`created_date` = ? WHERE `collection_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CollectionEntity value) {
                bindCollection(stmt, value);
                // The WHERE key is the entity's own identifier, which also goes into SET, so the
                // row keeps its id; when no row has that id, nothing changes and no error is
                // raised.
                bindStringOrNull(stmt, 5, value.identifier);
            }
        };
    }

    /**
     * A null string is bound as SQL NULL; SupportSQLiteStatement.bindString does not accept null.
     */
    private static void bindStringOrNull(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    /**
     * Binds parameters 1 to 4 in the column order shared by the collection INSERT and UPDATE.
     */
    private static void bindCollection(SupportSQLiteStatement stmt, CollectionEntity value) {
        bindStringOrNull(stmt, 1, value.identifier);
        bindStringOrNull(stmt, 2, value.displayName);
        bindStringOrNull(stmt, 3, value.strategy);
        stmt.bindLong(4, value.createdDate);
    }

    @Override
    public void insert(CollectionEntity collection) {
        // The transaction is ended in finally either way; it is committed only if insert returned
        // without throwing.
        __db.beginTransaction();
        try {
            __insertionAdapterOfCollectionEntity.insert(collection);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(DocumentEntity document) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfDocumentEntity.insert(document);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(CollectionLabelEntity label) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfCollectionLabelEntity.insert(label);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(CollectionEntity collection) {
        __db.beginTransaction();
        try {
            // handle runs the UPDATE for this entity; the number of rows it changed is not used.
            __updateAdapterOfCollectionEntity.handle(collection);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public CollectionEntity getCollection(String collectionId) {
        final String _sql = "SELECT `collection_id`, `display_name`, `strategy`, `created_date` FROM `collections` WHERE `collection_id` = ?";
        // collection_id is the unique column, so at most one row matches and only the first is
        // read.
        final Cursor _cursor = query(_sql, collectionId);
        try {
            CollectionEntity _result = null;
            // With no matching row the result stays null, which callers get for an unknown id.
            if (_cursor.moveToFirst()) {
                _result = new CollectionEntity();
                _result.identifier = _cursor.getString(0);
                _result.displayName = _cursor.getString(1);
                _result.strategy = _cursor.getString(2);
                _result.createdDate = _cursor.getLong(3);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    @Override
    public DocumentEntity getDocument(String documentId) {
        // The column order of this SELECT is the one readDocument reads by index; both must change
        // together.
        return readDocument(query("SELECT `collection_id`, `document_id`, `mime_type`, `display_name`, `created_date` FROM `documents` WHERE `document_id` = ?", documentId));
    }

    @Override
    public DocumentEntity getDocument(String collectionId, String mimeType, String displayName) {
        // All three values must match exactly; with several matching rows only the first one the
        // cursor returns is used.
        return readDocument(query("SELECT `collection_id`, `document_id`, `mime_type`, `display_name`, `created_date` FROM `documents` WHERE `collection_id` = ? AND `mime_type` = ? AND `display_name` = ?", collectionId, mimeType, displayName));
    }

    /**
     * Maps the first row by position (0 collection_id, 1 document_id, 2 mime_type, 3 display_name,
     * 4 created_date), or returns null when there is none, and always closes the cursor.
     */
    private static DocumentEntity readDocument(Cursor _cursor) {
        try {
            DocumentEntity _result = null;
            if (_cursor.moveToFirst()) {
                _result = new DocumentEntity();
                _result.collectionId = _cursor.getString(0);
                _result.identifier = _cursor.getString(1);
                _result.mimeType = _cursor.getString(2);
                _result.displayName = _cursor.getString(3);
                _result.createdDate = _cursor.getLong(4);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    @Override
    public String[] getDocumentIdentifiers(String collectionId) {
        final Cursor _cursor = query("SELECT `document_id` FROM `documents` WHERE `collection_id` = ?", collectionId);
        try {
            // The array is sized from the row count before iterating, so each row fills one slot;
            // a collection without documents yields an empty array, not null.
            final String[] _result = new String[_cursor.getCount()];
            for (int _i = 0; _cursor.moveToNext(); _i++) {
                _result[_i] = _cursor.getString(0);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    @Override
    public void clearCollection(String collectionId) {
        // The statement is compiled and bound before the transaction and closed in finally, after
        // the transaction has ended.
        final SupportSQLiteStatement _stmt = __db.compileStatement("DELETE FROM `collections` WHERE `collection_id` = ?");
        bindStringOrNull(_stmt, 1, collectionId);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // An IOException from closing the statement is dropped, so it cannot replace an
            // exception thrown by the delete itself.
            try {
                _stmt.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public String getDocumentType(String documentId) {
        return readString(query("SELECT `mime_type` FROM `documents` WHERE `document_id` = ?", documentId));
    }

    @Override
    public boolean containsCollection(String collectionId) {
        // Existence test: the row's own key comes back non-null only when a row matched.
        return readString(query("SELECT `collection_id` FROM `collections` WHERE `collection_id` = ?", collectionId)) != null;
    }

    @Override
    public boolean containsDocument(String documentId) {
        return readString(query("SELECT `document_id` FROM `documents` WHERE `document_id` = ?", documentId)) != null;
    }

    /**
     * Returns column 0 of the first row, or null when there is no row, and always closes the
     * cursor.
     */
    private static String readString(Cursor _cursor) {
        try {
            return _cursor.moveToFirst() ? _cursor.getString(0) : null;
        } finally {
            _cursor.close();
        }
    }

    @Override
    public Cursor queryCollection(String collectionId, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Restricts the caller's query to one collection row; see the keyed query helper for how
        // the selection is combined.
        return query("collections", "collection_id", collectionId, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor queryCollections(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No key column, so the caller's selection and arguments apply to the whole table as
        // given.
        return query("collections", null, null, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query("documents", "document_id", documentId, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor queryDocuments(String collectionId, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query("documents", "collection_id", collectionId, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor queryLabels(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query("collection_labels", null, null, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Runs a query whose values are all bound as parameters.
     */
    private Cursor query(String _sql, String... args) {
        // Every value is a bound parameter, so ids are never spliced into the SQL text.
        return __db.query(_sql, args);
    }

    /**
     * Queries a table for the caller's projection, selection and order; when a key column is given,
     * only its rows with the key value. The key and the selection arguments are bound as parameters.
     */
    private Cursor query(String table, String keyColumn, String key, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Without a key column these stay as the caller gave them, null included.
        String _selection = selection;
        Object[] _args = selectionArgs;
        if (keyColumn != null) {
            // The caller's selection is wrapped in parentheses so an OR in it cannot escape the
            // key test; for example key "abc", selection "status = ?" and arguments {"1"} give
            // "`collection_id` = ? AND (status = ?)" with arguments {"abc", "1"}.
            _selection = "`" + keyColumn + "` = ?" + (selection != null ? " AND (" + selection + ")" : "");
            // Null selection arguments count as zero, giving just {key}; the key always takes the
            // first slot because its placeholder comes first in the selection.
            final int _count = selectionArgs != null ? selectionArgs.length : 0;
            _args = new Object[_count + 1];
            _args[0] = key;
            if (_count > 0) {
                System.arraycopy(selectionArgs, 0, _args, 1, _count);
            }
        }
        // A null projection selects all columns and a null sort order leaves the order
        // unspecified.
        return __db.query(SupportSQLiteQueryBuilder.builder(table)
                .columns(projection)
                .selection(_selection, _args)
                .orderBy(sortOrder)
                .create());
    }
}
