/*
 * Keeps backup repositories in Google Drive. Each repository is a folder under one shared root
 * folder and holds a database file plus the document files, all tagged with app properties that
 * the Drive queries match on. Each repository database is downloaded into the app cache directory,
 * opened as a BackupDatabase and kept in the repositories map under its repository id. The
 * collection, document and label methods scan that map to find the database or repository that
 * owns an id, then run a small callback against it. Edits that change a database close it, drop it
 * from the map and upload its cache file again, while document content moves through pipes served
 * on one background thread.
 */
package com.garrobex.arch.backup.storage.drive;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.util.DateTime;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import com.garrobex.arch.backup.BackupDatabase;
import com.garrobex.arch.backup.BackupStorage;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Relies on getContext, getAuthority and REPOSITORY_ID_PATTERN from BackupStorage. activate must
 * run before any other operation, because it builds the Drive client and sets the active
 * repository id; deactivate resets both.
 */
public final class GoogleDriveStorage extends BackupStorage {

    private static final String TAG = "Backup";

    /**
     * Extra read only by the constructor, which copies its boolean into preferences so that a
     * later deactivate call knows whether to sign the account out.
     */
    private static final String EXTRA_SIGN_OUT_ON_DEACTIVATE = "com.garrobex.arch.backup.storage.drive.extra.EXTRA_SIGN_OUT_ON_DEACTIVATE";
    /**
     * Preference read by deactivate and removed there on every run, so one request to sign out
     * covers a single deactivation.
     */
    private static final String PREFS_SIGN_OUT_ON_DEACTIVATE = "storage.drive.sign.out";

    /**
     * Name of the folder placed directly under the Drive root; every repository folder is created
     * inside it.
     */
    private static final String BACKUP_ROOT_FOLDER = "BlackBerry Backups";
    private static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
    private static final String DB_MIME_TYPE = "application/x-sqlite3";
    /**
     * Every repository folder uses this same file name for its database, so queries tell
     * repositories apart by the repository app property, not by name.
     */
    private static final String DB_FILE_NAME = "com.garrobex.arch.backup.db";
    /**
     * App property keys written onto remote folders and files. The authority key is set on
     * everything created through newAppProperties, and most queries here require it to equal
     * getAuthority().
     */
    private static final String APP_PROPERTY_AUTHORITY = "authority";
    private static final String APP_PROPERTY_REPOSITORY = "repositoryId";
    private static final String APP_PROPERTY_COLLECTION = "collectionId";
    private static final String APP_PROPERTY_DOCUMENT = "documentId";

    /**
     * Drive scope used both when building sign-in options and when creating the OAuth credential;
     * the two must match for the credential to be usable.
     */
    private static final String SCOPES = "https://www.googleapis.com/auth/drive.file";

    /**
     * Single-thread executor, so pipe transfers for reads and writes run one at a time in the
     * order they are submitted.
     */
    private final Executor executor;
    /**
     * Loaded databases keyed by repository id. Lookups by collection or document id scan only
     * these entries, so a repository missing from the map is invisible to them until
     * refreshRepository runs.
     */
    private final Map<String, BackupDatabase> repositories = new HashMap<>();

    /**
     * Set by activate and cleared by deactivate; every Drive call goes through it.
     */
    private Drive driveService = null;
    private String activeRepositoryId = null;
    private SharedPreferences preferences = null;

    /**
     * The with… and forEach… helpers find a database, repository id or remote file and pass it to
     * one of these callbacks, returning whatever the callback returns.
     */
    interface DatabaseCallback<T> {
        T invoke(BackupDatabase database);
    }

    interface RepositoryCallback<T> {
        T invoke(String repositoryId);
    }

    interface FileCallback<T> {
        T invoke(File file);
    }

    /**
     * Opens the per-id preferences, saves the sign-out extra if one was supplied, and creates the
     * named single-thread executor.
     */
    public GoogleDriveStorage(Context context, String id, Bundle extras) {
        super(context, id, extras);

        preferences = context.getSharedPreferences(id, Context.MODE_PRIVATE);

        // When the extra is absent the stored value is left unchanged, so an earlier request still
        // applies.
        if (extras != null && extras.containsKey(EXTRA_SIGN_OUT_ON_DEACTIVATE)) {
            final boolean value = extras.getBoolean(EXTRA_SIGN_OUT_ON_DEACTIVATE, false);
            preferences.edit()
                .putBoolean(PREFS_SIGN_OUT_ON_DEACTIVATE, value)
                .apply();
        }

        // Tags socket traffic from the calling thread for network statistics, using the thread id
        // cast to int as the tag.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());

        // Names executor threads google-drive-0, google-drive-1 and so on, which makes them easy
        // to pick out in logs and thread dumps.
        final ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
        threadFactoryBuilder.setNameFormat("google-drive-%d");

        this.executor = Executors.newSingleThreadExecutor(threadFactoryBuilder.build());
    }

    /**
     * Deletes the given remote file by id. Returns true on success; on an IOException it logs the
     * file name and returns false instead of throwing.
     */
    private FileCallback<Boolean> createDeleteFileCallback() {
        return new FileCallback<Boolean>() {
            @Override
            public Boolean invoke(File file) {
                try {
                    driveService.files()
                        .delete(file.getId())
                        .execute();

                    return true;
                } catch (IOException e) {
                    Log.w(TAG, "Unable to delete remote file: " + file.getName());
                }
                return false;
            }
        };
    }

    /**
     * Pulls one remote repository database into the cache and registers it in the map. The
     * repository id comes from the file's app properties, not from its name. Returns the opened
     * database, or null when the download fails.
     */
    private FileCallback<BackupDatabase> createDownloadFileCallback() {
        return new FileCallback<BackupDatabase>() {
            @Override
            public BackupDatabase invoke(File remote) {
                try {
                    final Map<String, String> properties = remote.getAppProperties();
                    final String repositoryId = properties.get(APP_PROPERTY_REPOSITORY);
                    final java.io.File local = getLocalDatabaseFile(repositoryId);
                    final DateTime dateTime = remote.getModifiedTime();
                    final long dateTimeMillis = dateTime != null ? dateTime.getValue() : 0;
                    // The download happens only when the remote copy is strictly newer. For
                    // example, a missing cache file has lastModified 0, so any remote time above 0
                    // triggers a download; a remote file with no modified time counts as 0 and is
                    // never downloaded.
                    if (dateTimeMillis > local.lastModified()) {
                        try (FileOutputStream stream = new FileOutputStream(local)) {
                            driveService.files().get(remote.getId()).executeMediaAndDownloadTo(stream);
                        }
                    }
                    final String databasePath = local.getAbsolutePath();
                    final BackupDatabase database = BackupDatabase.create(getContext(), databasePath);
                    // Replaces any earlier entry for this repository and closes the old database
                    // if it is a different object that is still open, so no two open handles point
                    // at the same cache file.
                    final BackupDatabase previous = repositories.put(repositoryId, database);
                    if (previous != null && previous != database && previous.isOpen()) {
                        previous.close();
                    }

                    return database;

                } catch (IOException e) {
                    Log.e(TAG, "Failed to download remote file: " + remote.getName());
                }
                return null;
            }
        };
    }

    /**
     * Builds the Drive client from an HTTP transport, a Gson JSON factory and the signed-in
     * account's credential. createCredential throws SecurityException when no account is signed
     * in, and activate catches that.
     */
    private Drive buildDriveService() {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), createCredential())
            .setApplicationName(getAuthority())
            .build();
    }

    /**
     * Returns the read end of a pipe straight away, while the executor thread streams the remote
     * file's content into the write end. Returns null if the pipe cannot be created.
     */
    private GoogleDriveStorage.FileCallback<ParcelFileDescriptor> createOpenPipeCallback() {
        return new FileCallback<ParcelFileDescriptor>() {
            @Override
            public ParcelFileDescriptor invoke(File file) {
                try {
                    final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The auto-close stream closes the write end once the download
                            // finishes, which gives the reader end-of-file.
                            try (OutputStream stream = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                                try {
                                    driveService.files()
                                        .get(file.getId())
                                        .executeMediaAndDownloadTo(stream);
                                } catch (IOException e) {
                                    // closeWithError makes the reading side see a failure instead
                                    // of a clean end-of-file. The rethrow lets the outer catch log
                                    // the file name.
                                    pipe[1].closeWithError("Unable to download document");
                                    throw e;
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "Unable to write to stream: " + file.getName());
                            }
                        }
                    });
                    return pipe[0];
                } catch (IOException e) {
                    Log.e(TAG, "Error trying to read file: " + file.getName(), e);
                }
                return null;
            }
        };
    }

    /**
     * Rebuilds the map from scratch. It closes and forgets every loaded database, registers the
     * active repository, then downloads every remote database tagged with this authority. Always
     * returns true.
     */
    private boolean refreshRepository() {

        for (BackupDatabase loaded : repositories.values()) {
            if (loaded != null && loaded.isOpen()) {
                loaded.close();
            }
        }
        repositories.clear();

        // The map was just cleared, so this always goes to Drive: it downloads the active
        // database, or opens one at the cache path when none exists remotely.
        final BackupDatabase database = getActiveDatabase();
        final String repositoryId = activeRepositoryId;
        repositories.put(repositoryId, database);

        // The active repository's remote file is included here as well. If downloading it produces
        // a different database object, the one registered above is closed and replaced.
        forEachRemoteDatabase(createDownloadFileCallback());

        return true;
    }

    /**
     * Signs out asynchronously through the same sign-in client configuration; on completion it
     * only logs.
     */
    private void signOut() {
        Log.i(TAG, "Attempting signout");
        final GoogleSignInClient googleSignInClient = getSignInClient(getContext());
        googleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.i(TAG, "Google Drive sign out complete");
            }
        });
    }

    /**
     * Builds the Drive client, stores the repository id, makes sure the root and repository
     * folders exist, then reloads every repository through refreshRepository. Returns false when
     * no account is signed in or a Drive call throws IOException.
     */
    @Override
    public boolean activate(String repositoryId) {
        try {
            driveService = buildDriveService();
            activeRepositoryId = repositoryId;
            final FileCallback<Boolean> callback = new FileCallback<Boolean>() {
                @Override
                public Boolean invoke(File file) {
                    return refreshRepository();
                }
            };
            return withOrCreateRepositoryFolder(repositoryId, callback);
        } catch (SecurityException | IOException e) {
            Log.e(TAG, "Unable to activate Google Drive storage", e);
            return false;
        }
    }

    /**
     * The callback always answers true, so a missing collection shows up only as the
     * FileNotFoundException thrown by withDatabaseForCollection, never as false.
     */
    @Override
    public boolean containsCollection(String collectionId) throws FileNotFoundException {
        final DatabaseCallback<Boolean> callback = new DatabaseCallback<Boolean>() {
            @Override
            public Boolean invoke(BackupDatabase database) {
                return true;
            }
        };
        return withDatabaseForCollection(collectionId, callback);
    }

    /**
     * New collections always go into the active repository's database. Nothing is uploaded here;
     * upload happens later, for example in deactivate or label.
     */
    @Override
    public String createCollection(String strategy, String displayName) {
        final BackupDatabase database = getActiveDatabase();
        return database.createCollection(activeRepositoryId, strategy, displayName);
    }

    /**
     * Adds the document to whichever loaded database already contains the collection.
     */
    @Override
    public Pair<String, Integer> createDocument(String collectionId, String mimeType, String displayName) throws FileNotFoundException {
        final DatabaseCallback<Pair<String, Integer>> callback = new DatabaseCallback<Pair<String, Integer>>() {
            @Override
            public Pair<String, Integer> invoke(BackupDatabase database) {
                return database.createDocument(collectionId, mimeType, displayName);
            }
        };
        return withDatabaseForCollection(collectionId, callback);
    }

    /**
     * Reloads all repositories, then for each one either deletes its remote folder (remove) or
     * uploads its cache database. With remove it also deletes the root folder once it has no
     * children left. In every case it clears the cache, resets the client and active id, and signs
     * out if a sign-out was requested.
     */
    @Override
    public void deactivate(boolean remove) {
        try {
            // Load every repository, pulling down the remote databases, before uploading or removing them
            refreshRepository();
            // Catching Throwable here lets the root deletion and the finally cleanup still run
            // after a failure in any repository.
            try {
                forEachRepository(new RepositoryCallback<Void>() {
                    @Override
                    public Void invoke(String repositoryId) {
                        try {
                            // Each database is closed before its cache file is uploaded or its
                            // folder deleted.
                            final BackupDatabase database = repositories.get(repositoryId);
                            if (database != null && database.isOpen()) {
                                database.close();
                            }

                            if (remove) {
                                Log.d(TAG, "Removing repository from cloud:" + repositoryId);
                                // Looks up the repository folder by its app properties and deletes
                                // it with the delete callback.
                                findRepositoryFolder(repositoryId, createDeleteFileCallback());
                            } else {
                                Log.d(TAG, "Upload database to Google Drive: " + repositoryId);
                                uploadRepository(repositoryId);
                            }
                        } catch (IOException e) {
                            Log.w(TAG, "Failed to upload cached repository: " + repositoryId);
                        }
                        return null;
                    }
                });
            } catch (Throwable e) {
                Log.e(TAG, "Crash on deactivate", e);
            }

            // The root folder is deleted only when the query for non-trashed children comes back
            // empty. If no root existed, getOrCreateRootFolder creates an empty one here, and it
            // is deleted at once.
            if (remove) {
                try {
                    Log.w(TAG, "Deleting root directory");
                    final File root = getOrCreateRootFolder();
                    if (root != null && queryFiles("'" + escapeQueryValue(root.getId()) + "' in parents"
                        + " and trashed = false").getFiles().isEmpty()) {
                        driveService.files()
                            .delete(root.getId())
                            .execute();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Failed to remove root directory");
                }
            }
        } finally {
            // The nested finally resets the client, active id and sign-out flag even if clearing
            // the cache throws.
            try {
                clearLocalCache();
            } catch (Throwable e) {
                Log.e(TAG, "Crash on deactivate finally", e);
            } finally {
                activeRepositoryId = null;
                driveService = null;

                // Signs out only when a sign-out was requested. The flag is removed either way, so
                // the next deactivation signs out only if asked again.
                if (preferences.getBoolean(PREFS_SIGN_OUT_ON_DEACTIVATE, false)) {
                    signOut();
                }

                preferences.edit().remove(PREFS_SIGN_OUT_ON_DEACTIVATE).apply();
            }
        }
    }

    /**
     * Deletes the collection rows from the owning database, closes that database and drops it from
     * the map, uploads the cache file, then deletes every remote file tagged with the collection
     * id. Afterwards the repository is absent from the map until refreshRepository runs.
     */
    @Override
    public boolean deleteCollection(final String collectionId) throws FileNotFoundException {
        final RepositoryCallback<Boolean> callback = new RepositoryCallback<Boolean>() {
            @Override
            public Boolean invoke(String repositoryId) {
                try {
                    final BackupDatabase database = repositories.get(repositoryId);
                    database.deleteCollection(collectionId);

                    // The database is closed before uploadRepository reads its cache file.
                    closeRepository(repositoryId);

                    // Uploading before the remote deletions means the remote database already
                    // lacks the collection even if deleting files fails partway through.
                    uploadRepository(repositoryId);
                    forEachCollectionFile(collectionId, createDeleteFileCallback());
                    return true;
                } catch (IOException e) {
                    Log.e(TAG, "Failed to delete all documents in collection: " + collectionId, e);
                }
                return false;
            }
        };
        return withRepositoryForCollection(collectionId, callback);
    }

    /**
     * Closes the repository that holds the collection, drops it from the map, then deletes its
     * remote folder. The local cache file stays until clearLocalCache removes it.
     */
    @Override
    public boolean deleteRepositoryForCollection(final String collectionId) throws FileNotFoundException {
        final RepositoryCallback<Boolean> callback = new RepositoryCallback<Boolean>() {
            @Override
            public Boolean invoke(String repositoryId) {
                try {
                    Log.d(TAG, "Removing repository from cloud:" + repositoryId);
                    closeRepository(repositoryId);
                    findRepositoryFolder(repositoryId, createDeleteFileCallback());
                    return true;
                } catch (IOException e) {
                    Log.w(TAG, "Failed to upload cached repository: " + repositoryId);
                }
                return false;
            }
        };
        return withRepositoryForCollection(collectionId, callback);
    }

    /**
     * Returns the stored MIME type from whichever loaded database contains the document, or throws
     * FileNotFoundException when none does.
     */
    @Override
    public String getType(final String documentId) throws FileNotFoundException {
        DatabaseCallback<String> callback = new DatabaseCallback<String>() {
            @Override
            public String invoke(BackupDatabase database) {
                return database.dao().getDocumentType(documentId);
            }
        };
        return withDatabaseForDocument(documentId, callback);
    }

    /**
     * Updates the collection's label status, then closes and re-uploads the owning repository's
     * database; an upload failure is only logged. Throws FileNotFoundException when no loaded
     * repository has the collection.
     */
    @Override
    public void label(final String collectionId, final int status) throws FileNotFoundException {
        final RepositoryCallback<Void> callback = new RepositoryCallback<Void>() {
            @Override
            public Void invoke(String repositoryId) {
                try {
                    final BackupDatabase database = repositories.get(repositoryId);
                    database.label(collectionId, status);

                    closeRepository(repositoryId);

                    uploadRepository(repositoryId);
                } catch (IOException e) {
                    Log.e(TAG, "Unable to upload repository database: " + repositoryId, e);
                }
                return null;
            }
        };
        withRepositoryForCollection(collectionId, callback);
    }

    /**
     * Mode "r" finds the document on Drive by its document app property alone and returns a pipe's
     * read end that is filled from Drive. Mode "w" needs the document in a loaded database and
     * returns a pipe's write end whose data is uploaded. Any other mode throws
     * FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openDocument(String documentId, int generation, String mode) throws FileNotFoundException {
        if ("r".equals(mode)) {
            return findDocumentFile(documentId, createOpenPipeCallback());
        } else if ("w".equals(mode)) {
            return withRepositoryForDocument(documentId, createOpenDocumentCallback(documentId));
        }
        throw new FileNotFoundException("Unable to open document: " + documentId);
    }

    /**
     * Queries the collection in the first loaded database that contains it.
     */
    @Override
    public Cursor queryCollection(final String collectionId,
                                  final String[] projection,
                                  final String selection,
                                  final String[] selectionArgs,
                                  final String sortOrder) throws FileNotFoundException {
        final DatabaseCallback<Cursor> callback = new DatabaseCallback<Cursor>() {
            @Override
            public Cursor invoke(BackupDatabase database) {
                return database.dao().queryCollection(collectionId, projection, selection, selectionArgs, sortOrder);
            }
        };
        return withDatabaseForCollection(collectionId, callback);
    }

    /**
     * Unlike queryLabels, this first reloads every repository from Drive, so the cursors reflect
     * the remote databases; it returns one cursor per loaded database.
     */
    @Override
    public Cursor[] queryCollections(final String[] projection,
                                     final String selection,
                                     final String[] selectionArgs,
                                     final String sortOrder) {

        // Reload all repositories before querying
        refreshRepository();

        final DatabaseCallback<Cursor> callback = new DatabaseCallback<Cursor>() {
            @Override
            public Cursor invoke(BackupDatabase database) {
                return database.dao().queryCollections(projection, selection, selectionArgs, sortOrder);
            }
        };
        return queryAllDatabases(callback);
    }

    @Override
    public Cursor queryDocument(final String documentId,
                                final String[] projection,
                                final String selection,
                                final String[] selectionArgs,
                                final String sortOrder) throws FileNotFoundException {
        final DatabaseCallback<Cursor> callback = new DatabaseCallback<Cursor>() {
            @Override
            public Cursor invoke(BackupDatabase database) {
                return database.dao().queryDocument(documentId, projection, selection, selectionArgs, sortOrder);
            }
        };
        return withDatabaseForDocument(documentId, callback);
    }

    @Override
    public Cursor queryDocuments(final String collectionId,
                                 final String[] projection,
                                 final String selection,
                                 final String[] selectionArgs,
                                 final String sortOrder) throws FileNotFoundException {
        final DatabaseCallback<Cursor> callback = new DatabaseCallback<Cursor>() {
            @Override
            public Cursor invoke(BackupDatabase database) {
                return database.dao().queryDocuments(collectionId, projection, selection, selectionArgs, sortOrder);
            }
        };
        return withDatabaseForCollection(collectionId, callback);
    }

    /**
     * Uses the databases already in the map without reloading, returning one cursor per database
     * that produced one.
     */
    @Override
    public Cursor[] queryLabels(final String[] projection,
                                final String selection,
                                final String[] selectionArgs,
                                final String sortOrder) {
        final DatabaseCallback<Cursor> callback = new DatabaseCallback<Cursor>() {
            @Override
            public Cursor invoke(BackupDatabase database) {
                return database.dao().queryLabels(projection, selection, selectionArgs, sortOrder);
            }
        };
        return queryAllDatabases(callback);
    }

    /**
     * Renames the collection in its owning database only; the change reaches Drive when that
     * database is next uploaded.
     */
    @Override
    public boolean updateCollectionDisplayName(final String collectionId, final String displayName) throws FileNotFoundException {
        final DatabaseCallback<Boolean> callback = new DatabaseCallback<Boolean>() {
            @Override
            public Boolean invoke(BackupDatabase database) {
                return database.updateCollectionDisplayName(collectionId, displayName);
            }
        };
        return withDatabaseForCollection(collectionId, callback);
    }

    /**
     * Builds a sign-in client that asks for the account email and the Drive scope. It is static
     * and needs only a Context, so it can be called without a storage instance.
     */
    static GoogleSignInClient getSignInClient(Context context) {
        final GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestEmail();
        builder.requestScopes(new Scope(SCOPES));
        final GoogleSignInOptions options = builder.build();
        return GoogleSignIn.getClient(context, options);
    }

    // Escapes a value for use inside a single-quoted Drive query literal
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, a'b\ becomes a'b\\ and then a\'b\\.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Runs one list request against the user's Drive space and asks only for the listed fields.
     * Files taken from these results therefore carry app properties and a modified time, which the
     * download and upload callbacks read.
     */
    private FileList queryFiles(String query) throws IOException {

        return driveService.files()
            .list()
            .setQ(query)
            .setSpaces("drive")
            .setFields("files(appProperties, id, modifiedTime, name, size)")
            .execute();
    }

    /**
     * Passes the first non-trashed file tagged with this authority and document id to the
     * callback. A lookup failure and a missing match both end in FileNotFoundException.
     */
    private <T> T findDocumentFile(String documentId, FileCallback<T> callback) throws FileNotFoundException {
        final String query = String.format(Locale.ROOT, "appProperties has { key='%1$s' and value='%2$s' }" +
            " and appProperties has { key='%3$s' and value='%4$s' }" +
            " and trashed = false",
            APP_PROPERTY_AUTHORITY, escapeQueryValue(getAuthority()),
            APP_PROPERTY_DOCUMENT, escapeQueryValue(documentId));
        try {
            final FileList files = queryFiles(query);
            if (files.getFiles().size() != 0) {
                return callback.invoke(files.getFiles().get(0));
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to find repository database", e);
        }
        throw new FileNotFoundException("Remote document not found: " + documentId);
    }

    /**
     * Finds the repository folder by its app properties, whatever its parent, and passes the first
     * match to the callback. Throws FileNotFoundException when there is no match or the query
     * fails.
     */
    private <T> T findRepositoryFolder(String repositoryId, FileCallback<T> callback) throws FileNotFoundException {
        try {
            final String query = String.format(Locale.ROOT, "mimeType='" + MIME_TYPE_FOLDER + "'" +
                    " and appProperties has { key='%1$s' and value='%2$s' }" +
                    " and appProperties has { key='%3$s' and value='%4$s' }" +
                    " and trashed = false",
                APP_PROPERTY_AUTHORITY, escapeQueryValue(getAuthority()),
                APP_PROPERTY_REPOSITORY, escapeQueryValue(repositoryId));

            final FileList files = queryFiles(query);
            if (files.getFiles().size() != 0) {
                return callback.invoke(files.getFiles().get(0));
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to find remote repository: " + repositoryId);
        }
        throw new FileNotFoundException("Repository for not found: " + repositoryId);
    }

    /**
     * Returns the map entry for the active repository if there is one. Otherwise it downloads and
     * registers the remote database; when no remote database is found or the download fails, it
     * opens a database at the cache path without registering it.
     */
    private BackupDatabase getActiveDatabase() {
        final java.io.File local = getLocalDatabaseFile(activeRepositoryId);
        try {
            if (repositories.containsKey(activeRepositoryId)) {
                return repositories.get(activeRepositoryId);
            }
            final BackupDatabase database = withRepositoryDatabase(activeRepositoryId, createDownloadFileCallback());
            return database != null ? database : BackupDatabase.create(getContext(), local.getAbsolutePath());
        } catch (FileNotFoundException e) {
            return BackupDatabase.create(getContext(), local.getAbsolutePath());
        }
    }

    /**
     * Closes every loaded database, empties the map, then deletes the cached repository database
     * files from the cache directory.
     */
    private void clearLocalCache() {
        // Ensure all exiting databases are closed and remove any cached db local files
        forEachRepository(new RepositoryCallback<Void>() {
            @Override
            public Void invoke(String repositoryId) {
                final BackupDatabase database = repositories.get(repositoryId);
                if (database != null && database.isOpen()) {
                    database.close();
                }
                return null;
            }
        });

        repositories.clear();

        final java.io.File parent = getContext().getCacheDir();
        final FileFilter filter = new FileFilter() {
            public boolean accept(java.io.File file) {
                try {
                    // Only match cached repository database files
                    final String name = file.getName();
                    // A name qualifies only if it ends in .db, has at least 36 characters, and its
                    // first 36 characters match REPOSITORY_ID_PATTERN. Any other cache file is
                    // kept.
                    if (name.endsWith(".db") && name.length() >= 36) {
                        final String repositoryId = name.substring(0, 36);
                        return REPOSITORY_ID_PATTERN.matcher(repositoryId).matches();
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Crash on accept while listing local files", e);
                }
                return false;
            }
        };

        java.io.File[] files = parent.listFiles(filter);
        // Deletion results are not checked, so a file that cannot be deleted just stays in the
        // cache.
        for (java.io.File file : files) {
            file.delete();
        }
    }

    /**
     * Runs the callback on every non-trashed file tagged with this authority and collection id;
     * query errors propagate to the caller.
     */
    private <T> void forEachCollectionFile(String collectionId, FileCallback<T> callback) throws IOException {
        final String query = String.format(Locale.ROOT, "appProperties has { key='%1$s' and value='%2$s' }" +
                " and appProperties has { key='%3$s' and value='%4$s' }" +
                " and trashed = false",
            APP_PROPERTY_AUTHORITY, escapeQueryValue(getAuthority()),
            APP_PROPERTY_COLLECTION, escapeQueryValue(collectionId));
        final FileList files = queryFiles(query);
        for (File file : files.getFiles()) {
            callback.invoke(file);
        }
    }

    /**
     * Builds an OAuth2 credential for the last signed-in account with the Drive scope, or throws
     * SecurityException when no account has signed in.
     */
    private GoogleAccountCredential createCredential() {
        final Context context = getContext();
        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            throw new SecurityException("No Google sign in account available");
        }
        final GoogleAccountCredential credential = GoogleAccountCredential
            .usingOAuth2(context, Collections.singleton(SCOPES));
        credential.setSelectedAccount(account.getAccount());
        return credential;
    }

    /**
     * Returns a new mutable map already holding the authority property, so each caller adds its
     * own keys without affecting other callers.
     */
    private Map<String, String> newAppProperties() {
        final Map<String, String> properties = new HashMap<>();
        properties.put(APP_PROPERTY_AUTHORITY, getAuthority());
        return properties;
    }

    /**
     * Finds the backup folder by name directly under the Drive root, creating it when absent. A
     * newly created folder is returned with only its id filled in.
     */
    private File getOrCreateRootFolder() throws IOException {

        final String query = String.format(Locale.ROOT, "name='%1$s' and mimeType='" + MIME_TYPE_FOLDER + "'" +
            " and 'root' in parents" +
            " and trashed = false", BACKUP_ROOT_FOLDER);
        final List<File> files = queryFiles(query).getFiles();
        return files.size() == 0 ?
            driveService.files()
                .create(new File()
                    .setParents(Collections.singletonList("root"))
                    .setMimeType(MIME_TYPE_FOLDER)
                    .setName(BACKUP_ROOT_FOLDER))
                .setFields("id")
                .execute() :
            files.get(0);
    }

    /**
     * Builds the write path for openDocument. It reads the document's collection id from the
     * owning database, makes sure the repository folder exists, and hands the read end of a new
     * pipe to a write task on the executor. The caller gets the write end, or null when the pipe
     * or folder cannot be obtained.
     */
    private RepositoryCallback<ParcelFileDescriptor> createOpenDocumentCallback(final String documentId) {
        return new RepositoryCallback<ParcelFileDescriptor>() {
            @Override
            public ParcelFileDescriptor invoke(final String repositoryId) {
                try {
                    final BackupDatabase database = repositories.get(repositoryId);
                    // The collection id is read here, on the calling thread, because the write
                    // task tags the remote file with it later on the executor thread.
                    final String collectionId = database.dao().getDocument(documentId).collectionId;

                    final FileCallback<ParcelFileDescriptor> callback = new FileCallback<ParcelFileDescriptor>() {
                        @Override
                        public ParcelFileDescriptor invoke(File remote) {
                            try {
                                final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
                                executor.execute(createWriteStreamTask(pipe[0], remote, collectionId, documentId));
                                return pipe[1];
                            } catch (IOException ignore) {
                            }
                            return null;
                        }
                    };
                    return withOrCreateRepositoryFolder(repositoryId, callback);
                } catch (IOException e) {
                    Log.e(TAG, "Error trying find remote repository: " + repositoryId, e);
                }
                return null;
            }
        };
    }

    /**
     * Drops the repository from the map and closes its database if it is still open.
     */
    private void closeRepository(final String repositoryId) {
        final BackupDatabase database = repositories.get(repositoryId);
        repositories.remove(repositoryId);

        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * The cache file name is the repository id plus .db; for example, id abc maps to abc.db in the
     * cache directory, and a null id gives null.db.
     */
    private java.io.File getLocalDatabaseFile(String repositoryId) {
        final Context context = getContext();
        return new java.io.File(context.getCacheDir(), repositoryId + ".db");
    }

    /**
     * Scans the loaded databases in the map's iteration order and uses the first one that contains
     * the document.
     */
    private <T> T withDatabaseForDocument(String documentId, DatabaseCallback<T> callback) throws FileNotFoundException {

        for (String repositoryId : repositories.keySet()) {
            final BackupDatabase database = repositories.get(repositoryId);
            if (database.dao().containsDocument(documentId)) {
                return callback.invoke(database);
            }
        }
        throw new FileNotFoundException("Database for document not found: " + documentId);
    }

    /**
     * Scans the loaded databases and uses the first one that contains the collection.
     */
    private <T> T withDatabaseForCollection(String collectionId, DatabaseCallback<T> callback) throws FileNotFoundException {

        for (String repositoryId : repositories.keySet()) {
            final BackupDatabase database = repositories.get(repositoryId);
            if (database.dao().containsCollection(collectionId)) {
                return callback.invoke(database);
            }
        }
        throw new FileNotFoundException("Database for collection not found: " + collectionId);
    }

    /**
     * Like withDatabaseForCollection, but hands the callback the repository id, so callers can
     * also close and re-upload that repository. Callers close the repository inside the callback
     * and return right after, so the scan ends there.
     */
    private <T> T withRepositoryForCollection(final String collectionId, RepositoryCallback<T> callback) throws FileNotFoundException {

        for (String repositoryId : repositories.keySet()) {
            final BackupDatabase database = repositories.get(repositoryId);
            if (database.dao().containsCollection(collectionId)) {
                return callback.invoke(repositoryId);
            }
        }
        throw new FileNotFoundException("Repository for collection not found: " + collectionId);
    }

    /**
     * Hands the callback the id of the first loaded repository whose database contains the
     * document.
     */
    private <T> T withRepositoryForDocument(final String documentId, RepositoryCallback<T> callback) throws FileNotFoundException {

        for (String repositoryId : repositories.keySet()) {

            final BackupDatabase database = repositories.get(repositoryId);
            if (database.dao().containsDocument(documentId)) {
                return callback.invoke(repositoryId);
            }
        }
        throw new FileNotFoundException("Repository for document not found: " + documentId);
    }

    /**
     * Calls the callback once per loaded database and keeps only the cursors that are not null;
     * with no databases the result is an empty array.
     */
    private Cursor[] queryAllDatabases(final DatabaseCallback<Cursor> callback) {

        final List<Cursor> results = new ArrayList<>();

        for (String repositoryId : repositories.keySet()) {

            final BackupDatabase database = repositories.get(repositoryId);
            final Cursor cursor = callback.invoke(database);
            if (cursor != null) {
                results.add(cursor);
            }
        }
        final Cursor[] cursors = results.size() != 0 ? results.toArray(new Cursor[0]) : new Cursor[0];
        return cursors;
    }

    /**
     * Overwrites the remote database file with the cache file when a remote copy exists. If no
     * remote copy is found, or the lookup fails, it creates one in the repository folder. Throws
     * FileNotFoundException when that folder cannot be found either.
     */
    private void uploadRepository(String repositoryId) throws FileNotFoundException {
        final java.io.File local = getLocalDatabaseFile(repositoryId);
        try {
            FileCallback<File> callback = createUpdateFileCallback(local, DB_MIME_TYPE);
            withRepositoryDatabase(repositoryId, callback);

        } catch (FileNotFoundException e) {
            final FileCallback<File> callback = createUploadFileCallback(local, DB_FILE_NAME, DB_MIME_TYPE);
            findRepositoryFolder(repositoryId, callback);
        }
    }

    /**
     * Makes sure both the root folder and the repository folder exist, then runs the callback on
     * the repository folder.
     */
    private <T> T withOrCreateRepositoryFolder(String repositoryId,
                                               FileCallback<T> callback) throws IOException {

        final File parent = getOrCreateRootFolder();
        String rootId = parent.getId();

        final File remote = getOrCreateRepositoryFolder(rootId, repositoryId);
        if (remote == null) {
            throw new FileNotFoundException("Unable to create remote repository");
        }
        return callback.invoke(remote);
    }

    /**
     * Passes the first remote database file for the repository to the callback, matching MIME
     * type, fixed file name, authority and repository id. A missing file and a failed query both
     * end in FileNotFoundException.
     */
    private <T> T withRepositoryDatabase(String repositoryId,
                                         FileCallback<T> callback) throws FileNotFoundException {

        final String query = String.format(Locale.ROOT, "mimeType='" + DB_MIME_TYPE + "'" +
                " and name = '" + DB_FILE_NAME + "'" +
                " and appProperties has { key='%1$s' and value='%2$s' }" +
                " and appProperties has { key='%3$s' and value='%4$s' }" +
                " and trashed = false",
            APP_PROPERTY_AUTHORITY, escapeQueryValue(getAuthority()),
            APP_PROPERTY_REPOSITORY, escapeQueryValue(repositoryId));
        try {
            final FileList files = queryFiles(query);
            if (files.getFiles().size() != 0) {
                return callback.invoke(files.getFiles().get(0));
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to find repository database", e);
        }
        throw new FileNotFoundException("Database not found for repository: " + repositoryId);
    }

    /**
     * Returns the Drive file id of the first remote file tagged with this authority, repository
     * and document, or null when none exists; IOException propagates.
     */
    private String findDocumentId(String repositoryId, String documentId) throws IOException {
        final String query = String.format(Locale.ROOT, "appProperties has { key='%1$s' and value='%2$s' }" +
                " and appProperties has { key='%3$s' and value='%4$s' }" +
                " and appProperties has { key='%5$s' and value='%6$s' }" +
                " and trashed = false",
            APP_PROPERTY_AUTHORITY, escapeQueryValue(getAuthority()),
            APP_PROPERTY_REPOSITORY, escapeQueryValue(repositoryId),
            APP_PROPERTY_DOCUMENT, escapeQueryValue(documentId));
        final FileList files = queryFiles(query);
        return files.getFiles().size() != 0 ? files.getFiles().get(0).getId() : null;
    }

    /**
     * Runs the callback on every remote database file under this authority. A query failure is
     * logged and no callback runs.
     */
    private <T> void forEachRemoteDatabase(FileCallback<T> callback) {
        try {

            final String query = String.format(Locale.ROOT, "mimeType='" + DB_MIME_TYPE + "'" +
                    " and name = '" + DB_FILE_NAME + "'" +
                    " and appProperties has { key='%1$s' and value='%2$s' }" +
                    " and trashed = false",
                APP_PROPERTY_AUTHORITY, escapeQueryValue(getAuthority()));
            final FileList files = queryFiles(query);
            for (File file : files.getFiles()) {
                callback.invoke(file);
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to query remote backup databases", e);
        }
    }

    /**
     * The callbacks passed here only close databases; adding or removing keys inside one would
     * break the keySet iteration.
     */
    private void forEachRepository(RepositoryCallback<Void> callback) {

        for (String repositoryId : repositories.keySet()) {
            callback.invoke(repositoryId);
        }
    }

    /**
     * Returns null when the file carries no app properties instead of failing.
     */
    private String getAppProperty(File file, String key) {
        final Map<String, String> properties = file.getAppProperties();
        return properties != null ? properties.get(key) : null;
    }

    /**
     * Finds the repository folder inside the given parent by authority and repository id, creating
     * it when absent. Creation asks for the id and appProperties fields back, so callers can read
     * the repository id from the returned folder.
     */
    private File getOrCreateRepositoryFolder(String parentId, String repositoryId) throws IOException {
        final String query = String.format(Locale.ROOT, "mimeType='" + MIME_TYPE_FOLDER + "'" +
                " and '%1$s' in parents" +
                " and appProperties has { key='%2$s' and value='%3$s' }" +
                " and appProperties has { key='%4$s' and value='%5$s' }" +
                " and trashed = false",
            escapeQueryValue(parentId),
            APP_PROPERTY_AUTHORITY, escapeQueryValue(getAuthority()),
            APP_PROPERTY_REPOSITORY, escapeQueryValue(repositoryId));
        final Map<String, String> properties = newAppProperties();
        properties.put(APP_PROPERTY_REPOSITORY, repositoryId);

        File newFolder;
        final List<File> files = queryFiles(query).getFiles();
        if (files.size() == 0) {
            newFolder = driveService.files().create(new File()
                    .setParents(Collections.singletonList(parentId))
                    .setMimeType(MIME_TYPE_FOLDER)
                    .setAppProperties(properties)
                    .setName(repositoryId))
                .setFields("id, appProperties")
                .execute();
        } else {
            newFolder = files.get(0);
        }
        return newFolder;
    }

    /**
     * The remote argument is the repository folder. The callback creates a new file inside it,
     * tagged with the authority and with the repository id read from the folder, and uploads the
     * local file as its content. Returns the created file, or null on IOException.
     */
    private FileCallback<File> createUploadFileCallback(final java.io.File local, String remoteFileName, final String mimeType) {
        return new FileCallback<File>() {
            @Override
            public File invoke(File remote) {
                try {
                    final com.google.api.client.http.FileContent mediaContent = new com.google.api.client.http.FileContent(mimeType, local);
                    final List<String> parents = Collections.singletonList(remote.getId());
                    // This read depends on the folder having been fetched or created with its
                    // appProperties field.
                    final String repositoryId = getAppProperty(remote, APP_PROPERTY_REPOSITORY);
                    final Map<String, String> properties = newAppProperties();
                    properties.put(APP_PROPERTY_REPOSITORY, repositoryId);
                    return driveService.files().create(new File()
                            .setParents(parents)
                            .setMimeType(mimeType)
                            .setAppProperties(properties)
                            .setName(remoteFileName),
                        mediaContent)
                        .execute();

                } catch (IOException e) {
                    Log.e(TAG, "Failed to create remote file in repository: " + remote.getName());
                }
                return null;
            }
        };
    }

    /**
     * Runs on the executor. It reads everything written to the pipe and stores it in Drive: as a
     * new file in the repository folder tagged with authority, repository, collection and document
     * ids when none exists yet, or as new content for the existing file with its modified time set
     * to now.
     */
    private Runnable createWriteStreamTask(final ParcelFileDescriptor pipe,
                                           final File repository,
                                           final String collectionId,
                                           final String documentId) {
        return new Runnable() {
            @Override
            public void run() {
                // Try-with-resources closes the read end after the upload finishes or fails.
                try (InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(pipe)) {
                    final String repositoryId = getAppProperty(repository, APP_PROPERTY_REPOSITORY);
                    final Map<String, String> properties = newAppProperties();
                    properties.put(APP_PROPERTY_REPOSITORY, repositoryId);
                    properties.put(APP_PROPERTY_COLLECTION, collectionId);
                    properties.put(APP_PROPERTY_DOCUMENT, documentId);

                    String remoteDocumentId = findDocumentId(repositoryId, documentId);
                    if (remoteDocumentId == null) {
                        final File remoteDocument = new File()
                            .setParents(Collections.singletonList(repository.getId()))
                            .setAppProperties(properties)
                            .setName(documentId);

                        // A null content type leaves the MIME type of the uploaded stream unset.
                        final com.google.api.client.http.InputStreamContent content = new com.google.api.client.http.InputStreamContent(null, stream);
                        driveService.files().create(remoteDocument, content).execute();
                    } else {
                        final File remoteDocument = new File()
                            .setModifiedTime(new DateTime(System.currentTimeMillis()));
                        final com.google.api.client.http.InputStreamContent content = new com.google.api.client.http.InputStreamContent(null, stream);
                        driveService.files().update(remoteDocumentId, remoteDocument, content).execute();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Unable to write stream to remote", e);
                }
            }
        };
    }

    /**
     * Uploads the cache file as new content for the existing remote database and sets the remote
     * modified time to the local file's time. For example, a local time of 1000 becomes a remote
     * time of 1000, and the later download check 1000 > 1000 is false, so the file is not fetched
     * again. Returns the updated file, or the unchanged remote if the local file is missing or the
     * update fails.
     */
    private FileCallback<File> createUpdateFileCallback(final java.io.File local, final String mimeType) {
        return new FileCallback<File>() {
            @Override
            public File invoke(File remote) {
                try {
                    if (local.exists()) {
                        final com.google.api.client.http.FileContent mediaContent = new com.google.api.client.http.FileContent(mimeType, local);
                        final DateTime dateTime = new DateTime(local.lastModified());
                        return driveService.files().update(remote.getId(), new File()
                            .setModifiedTime(dateTime), mediaContent).execute();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to update remote file: " + remote.getName());
                }
                return remote;
            }
        };
    }

    /**
     * Returns the fixed type string that identifies this storage backend.
     */
    @Override
    public String getType() {
        return "vnd.blackberry.backup.storage/google.drive";
    }
}
