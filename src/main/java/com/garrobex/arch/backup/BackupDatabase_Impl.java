/*
 * Implements the backup database on Room. It declares the schema of the collections,
 * collection_labels and documents tables, creates them on first open, checks an existing database
 * against the same schema after a migration, and hands out a single DAO instance. createOpenHelper
 * wires a RoomOpenHelper delegate into the SQLite open helper, so table creation, foreign-key
 * setup and invalidation tracking happen as the file is opened. Both child tables reference
 * collections.collection_id with cascading deletes. Those deletes take effect only because onOpen
 * turns foreign keys on for each connection.
 */
package com.garrobex.arch.backup;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class BackupDatabase_Impl extends BackupDatabase {

    // Written once under the lock in dao() and read without it; volatile makes the fully built
    // instance visible to other threads.
    private volatile BackupDao dao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1. The first of the two strings after the delegate is the same value
        // written into room_master_table at creation, and RoomOpenHelper compares it on open to
        // detect a file with a different schema.
        final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {

            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `collections` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `collection_id` TEXT NOT NULL, `display_name` TEXT NOT NULL, `strategy` TEXT NOT NULL, `created_date` INTEGER NOT NULL)");
                // Foreign keys in the other two tables point at collection_id rather than the
                // primary key. SQLite requires a referenced parent column to be unique, so this
                // index is needed for those constraints to work.
                _db.execSQL("CREATE UNIQUE INDEX `index_collections_collection_id` ON `collections` (`collection_id`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `collection_labels` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `collection_id` TEXT NOT NULL, `last_accessed` INTEGER NOT NULL, `status` INTEGER NOT NULL, FOREIGN KEY(`collection_id`) REFERENCES `collections`(`collection_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Allows one label row per collection and timestamp: two inserts with the same
                // collection_id and last_accessed value collide on this index.
                _db.execSQL("CREATE UNIQUE INDEX `index_collection_labels_collection_id_last_accessed` ON `collection_labels` (`collection_id`, `last_accessed`)");
                // Unlike the other tables, the text columns here may be null; only _id and
                // created_date are NOT NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `documents` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `collection_id` TEXT, `document_id` TEXT, `display_name` TEXT, `mime_type` TEXT, `created_date` INTEGER NOT NULL, FOREIGN KEY(`collection_id`) REFERENCES `collections`(`collection_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // document_id is unique across all collections, not only within one.
                _db.execSQL("CREATE UNIQUE INDEX `index_documents_document_id` ON `documents` (`document_id`)");
                _db.execSQL("CREATE UNIQUE INDEX `index_documents_collection_id_document_id` ON `documents` (`collection_id`, `document_id`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"dfe7c140692221953199848908bf2ca4\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `collections`");
                _db.execSQL("DROP TABLE IF EXISTS `collection_labels`");
                _db.execSQL("DROP TABLE IF EXISTS `documents`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks is null when no callbacks were registered on the builder, hence the
                // check before iterating.
                if (BackupDatabase_Impl.this.mCallbacks != null) {
                    final int _size = BackupDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        BackupDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                BackupDatabase_Impl.this.mDatabase = _db;
                // SQLite leaves foreign key enforcement off per connection, so it is switched on
                // at every open. Without it the ON DELETE CASCADE clauses would not remove the
                // labels and documents of a deleted collection.
                _db.execSQL("PRAGMA foreign_keys = ON");
                // Sets up change tracking on this connection for the tables named in
                // createInvalidationTracker.
                BackupDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (BackupDatabase_Impl.this.mCallbacks != null) {
                    final int _size = BackupDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        BackupDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Each expected table is rebuilt as a TableInfo and compared with what
                // TableInfo.read finds in the file. Column takes the name, the type, a NOT NULL
                // flag and the primary key position, so _id is position 1 and every other column
                // is 0.
                final HashMap<String, TableInfo.Column> _columnsCollections = new HashMap<String, TableInfo.Column>(5);
                _columnsCollections.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
                _columnsCollections.put("collection_id", new TableInfo.Column("collection_id", "TEXT", true, 0));
                _columnsCollections.put("display_name", new TableInfo.Column("display_name", "TEXT", true, 0));
                _columnsCollections.put("strategy", new TableInfo.Column("strategy", "TEXT", true, 0));
                _columnsCollections.put("created_date", new TableInfo.Column("created_date", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCollections = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCollections = new HashSet<TableInfo.Index>(1);
                _indicesCollections.add(new TableInfo.Index("index_collections_collection_id", true, Arrays.asList("collection_id")));
                final TableInfo _infoCollections = new TableInfo("collections", _columnsCollections, _foreignKeysCollections, _indicesCollections);
                final TableInfo _existingCollections = TableInfo.read(_db, "collections");
                // The first table that does not match stops validation with an
                // IllegalStateException that prints both the expected and the found layout.
                if (!_infoCollections.equals(_existingCollections)) {
                    throw new IllegalStateException("Migration didn't properly handle collections(com.garrobex.arch.backup.CollectionEntity).\n"
                            + " Expected:\n" + _infoCollections + "\n"
                            + " Found:\n" + _existingCollections);
                }
                final HashMap<String, TableInfo.Column> _columnsCollectionLabels = new HashMap<String, TableInfo.Column>(4);
                _columnsCollectionLabels.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
                _columnsCollectionLabels.put("collection_id", new TableInfo.Column("collection_id", "TEXT", true, 0));
                _columnsCollectionLabels.put("last_accessed", new TableInfo.Column("last_accessed", "INTEGER", true, 0));
                _columnsCollectionLabels.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCollectionLabels = new HashSet<TableInfo.ForeignKey>(1);
                // ForeignKey takes the parent table, the ON DELETE action, the ON UPDATE action,
                // then the child and parent columns, matching the clause in createAllTables.
                _foreignKeysCollectionLabels.add(new TableInfo.ForeignKey("collections", "CASCADE", "NO ACTION", Arrays.asList("collection_id"), Arrays.asList("collection_id")));
                final HashSet<TableInfo.Index> _indicesCollectionLabels = new HashSet<TableInfo.Index>(1);
                _indicesCollectionLabels.add(new TableInfo.Index("index_collection_labels_collection_id_last_accessed", true, Arrays.asList("collection_id", "last_accessed")));
                final TableInfo _infoCollectionLabels = new TableInfo("collection_labels", _columnsCollectionLabels, _foreignKeysCollectionLabels, _indicesCollectionLabels);
                final TableInfo _existingCollectionLabels = TableInfo.read(_db, "collection_labels");
                if (!_infoCollectionLabels.equals(_existingCollectionLabels)) {
                    throw new IllegalStateException("Migration didn't properly handle collection_labels(com.garrobex.arch.backup.CollectionLabelEntity).\n"
                            + " Expected:\n" + _infoCollectionLabels + "\n"
                            + " Found:\n" + _existingCollectionLabels);
                }
                final HashMap<String, TableInfo.Column> _columnsDocuments = new HashMap<String, TableInfo.Column>(6);
                _columnsDocuments.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
                // Declared nullable to match the documents table, where these columns lack NOT
                // NULL; marking them true here would fail validation of a correctly created file.
                _columnsDocuments.put("collection_id", new TableInfo.Column("collection_id", "TEXT", false, 0));
                _columnsDocuments.put("document_id", new TableInfo.Column("document_id", "TEXT", false, 0));
                _columnsDocuments.put("display_name", new TableInfo.Column("display_name", "TEXT", false, 0));
                _columnsDocuments.put("mime_type", new TableInfo.Column("mime_type", "TEXT", false, 0));
                _columnsDocuments.put("created_date", new TableInfo.Column("created_date", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDocuments = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysDocuments.add(new TableInfo.ForeignKey("collections", "CASCADE", "NO ACTION", Arrays.asList("collection_id"), Arrays.asList("collection_id")));
                final HashSet<TableInfo.Index> _indicesDocuments = new HashSet<TableInfo.Index>(2);
                _indicesDocuments.add(new TableInfo.Index("index_documents_document_id", true, Arrays.asList("document_id")));
                _indicesDocuments.add(new TableInfo.Index("index_documents_collection_id_document_id", true, Arrays.asList("collection_id", "document_id")));
                final TableInfo _infoDocuments = new TableInfo("documents", _columnsDocuments, _foreignKeysDocuments, _indicesDocuments);
                final TableInfo _existingDocuments = TableInfo.read(_db, "documents");
                if (!_infoDocuments.equals(_existingDocuments)) {
                    throw new IllegalStateException("Migration didn't properly handle documents(com.garrobex.arch.backup.DocumentEntity).\n"
                            + " Expected:\n" + _infoDocuments + "\n"
                            + " Found:\n" + _existingDocuments);
                }
            }
        }, "dfe7c140692221953199848908bf2ca4", "34c94d79144738c4fb03512babb74b9a");
        // The database file name comes from the configuration, which for BackupDatabase.create is
        // the provider authority. The RoomOpenHelper above becomes the callback that receives the
        // create, open and upgrade events.
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfigBuilder.name(configuration.name);
        _sqliteConfigBuilder.callback(openHelper);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Observers registered with the tracker are told about writes to these three tables.
        return new InvalidationTracker(this, "collections", "collection_labels", "documents");
    }

    @Override
    public void clearAllTables() {
        // Room skips this check when main-thread queries are allowed, which BackupDatabase.create
        // enables, so for databases built that way it does not throw.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Foreign key checks wait until commit, so deleting from collections before its child
            // tables cannot fail partway. The cascade empties the matching children, and the later
            // DELETEs remove rows it does not reach, such as documents whose collection_id is
            // null.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            _db.execSQL("DELETE FROM `collections`");
            _db.execSQL("DELETE FROM `collection_labels`");
            _db.execSQL("DELETE FROM `documents`");
            // Without this call endTransaction rolls back, so if any DELETE throws, all three
            // tables stay unchanged.
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public BackupDao dao() {
        // Double-checked locking: the fast path skips synchronization once the DAO exists, and the
        // second null check inside the lock stops two threads from each building one.
        if (dao != null) {
            return dao;
        } else {
            synchronized (this) {
                if (dao == null) {
                    dao = new BackupDao_Impl(this);
                }
                return dao;
            }
        }
    }
}
