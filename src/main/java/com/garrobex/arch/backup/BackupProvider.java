/*
 * Publishes a content provider that loads a backup storage class by name, keeps it as the single
 * active storage, and routes framework calls, queries, type lookups and file opens to it. The
 * storage class name and a repository identifier are kept in SharedPreferences named after the
 * authority, so after a restart onCreate reactivates the same storage on a background thread.
 * Until activation succeeds, storage is null and every entry point except backup:activate answers
 * with null, zero or FileNotFoundException. The public entry points and activateStorage are
 * synchronized on the provider, so a swap of the active storage never overlaps a call into it.
 */
package com.garrobex.arch.backup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A generic backup provider that handles activating a backup storage and forwarding backup framework calls
 * to the active backup storage.
 */
public final class BackupProvider extends ContentProvider {

    private static final String LOG_TAG = "BackupProvider";
    /**
     * Codes returned by uriMatcher for the path patterns registered in setAuthority. Any other URI
     * gives NO_MATCH, which no switch here handles, so such URIs yield null.
     */
    private static final int MATCH_COLLECTION = 1000;
    private static final int MATCH_COLLECTION_ID = 1001;
    private static final int MATCH_COLLECTION_DOCUMENTS = 2000;
    private static final int MATCH_DOCUMENT_ID = 2100;
    private static final int MATCH_DOCUMENT_ID_GENERATION = 2200;
    private static final int MATCH_LABEL = 3000;
    /**
     * Preference keys. The storage class entry exists only while a storage is active; the
     * repository id entry is written when first missing and then kept.
     */
    private static final String PREFERENCE_STORAGE_CLASS = "storage.class";
    private static final String PREFERENCE_REPOSITORY_ID = "repository.id";

    /**
     * The backup provider context.
     */
    private Context context = null;

    /**
     * The active backup storage implementation.
     */
    private BackupStorage storage = null;

    /**
     * The backup provider preferences.
     */
    private SharedPreferences preferences = null;

    /**
     * The backup provider authority.
     */
    private String authority = null;

    /**
     * The repository id associated with the backup provider.
     */
    private String repositoryId = null;

    /**
     * The backup provider executor service.
     */
    private Executor executor = null;

    /**
     * Constructs a new backup provider.
     */
    public BackupProvider() {
    }

    /**
     * Called after the backup provider is instantiated by the system.  Saves the authority the backup
     * provider was published under and sets up the uri matcher for it.
     */
    @Override
    public void attachInfo(final Context context, final ProviderInfo info) {
        Log.d(LOG_TAG, String.format("Attaching provider info for %s", info.authority));
        // Set before super.attachInfo because the framework calls onCreate from attachInfo, and
        // onCreate needs the authority for the preferences name.
        setAuthority(info.authority);
        super.attachInfo(context, info);
    }

    /**
     * Handles backup framework calls, forwarding them to the active backup storage implementation
     * if one exists.  Activating a new backup storage is handled regardless of the active storage.
     */
    @Override
    public synchronized Bundle call(final String method, final String arg, final Bundle extras) {
        Log.d(LOG_TAG, String.format(Locale.ROOT, "call: %s", method));
        // Activation is checked first, so it works with no storage active and also replaces a
        // storage that is already active.
        if ("backup:activate".equals(method)) {
            return handleActivate(extras);
        } else {
            if (storage != null) {
                if ("backup:createCollection".equals(method)) {
                    return handleCreateCollection(extras);
                } else if ("backup:updateCollectionDisplayName".equals(method)) {
                    return handleUpdateDisplayName(extras);
                } else if ("backup:createDocument".equals(method)) {
                    return handleCreateDocument(extras);
                } else if ("backup:deactivate".equals(method)) {
                    return handleDeactivate(extras);
                } else if ("backup:deleteCollection".equals(method)) {
                    return handleDeleteCollection(extras);
                } else if ("backup:deleteRepositoryForCollection".equals(method)) {
                    return handleDeleteRepository(extras);
                } else if ("backup:label".equals(method)) {
                    return handleLabel(extras);
                }
            }
            // Unknown methods, and every storage method while nothing is active, fall through to
            // ContentProvider.call, which returns null.
            return super.call(method, arg, extras);
        }
    }

    /**
     * Deletion is not supported; always returns 0.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] args) {
        Log.d(LOG_TAG, String.format(Locale.ROOT, "delete: %s", uri));
        return 0;
    }

    /**
     * Get the mime type for the document represented by the content uri.
     */
    @Override
    public synchronized String getType(final Uri uri) {
        Log.d(LOG_TAG, String.format(Locale.ROOT, "getType: %s", uri));
        String result = null;
        if (storage != null) {
            try {
                // Only the collection list, a single collection and a single document have a type;
                // document lists, generation URIs and labels return null.
                switch (uriMatcher.match(uri)) {
                    case MATCH_COLLECTION:
                        result = storage != null ? storage.getType() : null;
                        break;

                    case MATCH_COLLECTION_ID:
                        // A single collection has a fixed type here, whatever the storage is.
                        result = "vnd.blackberry.backup/collection";
                        break;

                    case MATCH_DOCUMENT_ID:
                        result = storage.getType(BackupDocuments.getDocumentId(uri));
                        break;
                }
            } catch (final FileNotFoundException ignored) {
            }
        }
        return result;
    }

    /**
     * Insertion is not supported; always returns null.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        Log.d(LOG_TAG, String.format(Locale.ROOT, "insert: %s", uri));
        return null;
    }

    /**
     * Called when the backup provider is created; loads the preferences and the repository id and
     * reactivates the previously activated backup storage, if any.
     */
    @Override
    public boolean onCreate() {
        Log.d(LOG_TAG, String.format(Locale.ROOT, "onCreate: %s", authority));

        try {
            context = getContext();
            // Must come before loadRepositoryId, which reads and writes through this preferences
            // field.
            preferences = context.getSharedPreferences(authority, Context.MODE_PRIVATE);
            repositoryId = loadRepositoryId(context);

            final ThreadFactoryBuilder b = new ThreadFactoryBuilder();
            b.setNameFormat("backup-provider-%d");
            // A single worker thread, named backup-provider-0 by the format, runs the
            // reactivation, so loading and activating the storage class stays off the thread
            // creating the provider.
            executor = Executors.newSingleThreadExecutor(b.build());

            final String storageClass = preferences.getString(PREFERENCE_STORAGE_CLASS, null);
            if (storageClass != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Extras are null on this path, so a storage constructor must accept a
                        // null Bundle. Until this task finishes, calls and queries see no active
                        // storage.
                        activateStorage(storageClass, repositoryId, null);
                    }
                });
            }
            return true;
        } catch (final Exception e) {
            // Any failure during setup makes onCreate return false instead of throwing.
            Log.e(LOG_TAG, "Unable to create backup provider", e);
        }
        return false;
    }

    /**
     * Open the document represented by the content uri using the specified access mode.
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        Log.d(LOG_TAG, String.format(Locale.ROOT, "openFile: %s [%s]", uri, mode));
        if (storage != null) {
            final int matchType = uriMatcher.match(uri);
            if (matchType == MATCH_DOCUMENT_ID) {
                // A URI without a generation segment opens generation 0.
                return storage.openDocument(BackupDocuments.getDocumentId(uri), 0, mode);
            } else if (matchType == MATCH_DOCUMENT_ID_GENERATION) {
                // The # pattern admits only a numeric last segment, for example document/abc/3.
                return storage.openDocument(BackupDocuments.getDocumentId(uri), BackupDocuments.getGeneration(uri), mode);
            }
            // For example, document/abc/x matches nothing because # accepts only digits, so it
            // ends here; collection and label URIs end here too.
            throw new FileNotFoundException("Unsupported URI: " + uri);
        }
        throw new FileNotFoundException("Backup storage is not activated");
    }

    /**
     * Query the backup provider and return a candidate cursor for the supplied content uri path.
     */
    @Override
    public synchronized Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        Log.d(LOG_TAG, String.format(Locale.ROOT, "query: %s", uri));

        Cursor result = null;

        if (storage != null) {
            try {
                // Each case passes the path segment parsed by BackupDocuments to the storage; an
                // unmatched URI leaves result null.
                switch (uriMatcher.match(uri)) {
                    case MATCH_COLLECTION:
                        result = queryCollections(projection, selection, selectionArgs, sortOrder);
                        break;

                    case MATCH_COLLECTION_ID:
                        result = storage.queryCollection(BackupDocuments.getCollectionId(uri), projection, selection, selectionArgs, sortOrder);
                        break;

                    case MATCH_COLLECTION_DOCUMENTS:
                        result = storage.queryDocuments(BackupDocuments.getCollectionId(uri), projection, selection, selectionArgs, sortOrder);
                        break;

                    case MATCH_DOCUMENT_ID:
                        result = storage.queryDocument(BackupDocuments.getDocumentId(uri), projection, selection, selectionArgs, sortOrder);
                        break;

                    case MATCH_LABEL:
                        result = queryLabels(projection, selection, selectionArgs, sortOrder);
                        break;
                }
            } catch (final FileNotFoundException e) {
                Log.w(LOG_TAG, "Unable to query backup storage", e);
            }
        }
        return result;
    }

    /**
     * Updates are not supported; always returns 0.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
        Log.d(LOG_TAG, String.format(Locale.ROOT, "update: %s", uri));
        return 0;
    }

    /**
     * Activate the backup storage implementation for the specified class name and repository id.  Any time
     * we activate a backup storage we need to make sure we put the stored class name into the preferences.
     */
    private synchronized boolean activateStorage(final String className, final String repositoryId, final Bundle extras) {
        try {
            // A fresh instance is built on every activation. The storage field changes only if
            // activate returns true, so a failed attempt leaves the previous storage in place.
            final BackupStorage backupStorage = createStorage(className, extras);
            if (backupStorage.activate(repositoryId)) {
                storage = backupStorage;
                // Persisting the class name lets onCreate reactivate this storage after the
                // process restarts.
                preferences.edit().putString(PREFERENCE_STORAGE_CLASS, className).apply();

                Log.d(LOG_TAG, "Backup storage activated: " + className);

                final Uri notificationUri = BackupDocuments.buildStorageUri(authority);
                // Observers of the storage URI learn that a new storage is active; on failure they
                // get the separate activation-failed URI below instead.
                context.getContentResolver().notifyChange(notificationUri, null);

                return true;
            } else {
                Log.w(LOG_TAG, "Failed to activate backup storage: " + className);
            }
        } catch (final FileNotFoundException | ReflectiveOperationException e) {
            Log.e(LOG_TAG, "Failed to create backup storage: " + className, e);
        }

        // Reached both when activate returns false and when creating the storage throws.
        final Uri notificationUri = BackupDocuments.buildActivationFailedUri(authority);
        context.getContentResolver().notifyChange(notificationUri, null);

        return false;
    }

    /**
     * Query the active backup storage collections for labels.
     */
    private Cursor queryLabels(final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final Cursor[] cursors = storage.queryLabels(projection, selection, selectionArgs, sortOrder);
        // With a sort order, the storage's cursors go to SortedMergeCursor with a comparator built
        // from that order; without one, MergeCursor concatenates them in array order. A null array
        // gives a null cursor.
        if (sortOrder != null && cursors != null) {
            final CursorComparator.Builder lb = new CursorComparator.Builder();
            lb.addSortOrder(sortOrder);
            return new SortedMergeCursor(cursors, lb.build());
        } else {
            return cursors != null ? new MergeCursor(cursors) : null;
        }
    }


    /**
     * Set the authority and update the backup provider uri matcher.
     */
    private void setAuthority(final String value) {
        authority = value;
        // A new matcher is built for the authority. Patterns match segment by segment with *
        // standing for one segment, so collection/abc gives MATCH_COLLECTION_ID and
        // collection/abc/documents gives MATCH_COLLECTION_DOCUMENTS.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "collection", MATCH_COLLECTION);
        uriMatcher.addURI(authority, "collection/*", MATCH_COLLECTION_ID);
        uriMatcher.addURI(authority, "collection/*/documents", MATCH_COLLECTION_DOCUMENTS);
        uriMatcher.addURI(authority, "document/*", MATCH_DOCUMENT_ID);
        uriMatcher.addURI(authority, "document/*/#", MATCH_DOCUMENT_ID_GENERATION);
        uriMatcher.addURI(authority, "label", MATCH_LABEL);
    }

    /**
     * Create a result bundle that contains a boolean value.
     */
    private Bundle resultBundle(final boolean value) {
        final Bundle result = new Bundle();
        // The key string equals Intent.EXTRA_RETURN_RESULT.
        result.putBoolean("android.intent.extra.RETURN_RESULT", value);
        return result;
    }

    /**
     * Handle the backup:activate method.
     */
    private Bundle handleActivate(final Bundle extras) {
        final Intent intent = extras.getParcelable(Intent.EXTRA_INTENT);
        // Only an intent with the activate action is honoured. Its component's class name names
        // the storage class, and its extras go to that class's constructor.
        if (intent != null && "com.garrobex.arch.backup.action.ACTIVATE_STORAGE".equals(intent.getAction())) {
            // Throws NullPointerException when the intent names no component, before any storage
            // is created.
            Preconditions.checkNotNull(intent.getComponent());
            // Activation always uses the stored repository id, never one taken from the intent.
            return resultBundle(activateStorage(intent.getComponent().getClassName(), repositoryId, intent.getExtras()));
        }
        return null;
    }

    /**
     * Handle the backup:createCollection method.
     */
    private Bundle handleCreateCollection(final Bundle extras) {
        try {
            final String displayName = extras.getString("com.garrobex.arch.backup.extra.DISPLAY_NAME");
            final String strategy = extras.getString("com.garrobex.arch.backup.extra.STRATEGY");
            // The storage, not the caller, chooses the collection identifier returned in the
            // bundle.
            final String collection = storage.createCollection(strategy, displayName);
            return collectionIdBundle(collection);
        } catch (final FileNotFoundException e) {
            Log.e(LOG_TAG, "Unable to create a new collection", e);
            return null;
        }
    }

    /**
     * Create a result bundle that contains a collection identifier.
     */
    private Bundle collectionIdBundle(final String value) {
        final Bundle result = new Bundle();
        result.putString("com.garrobex.arch.backup.extra.COLLECTION_ID", value);
        return result;
    }

    /**
     * Handle the backup:createDocument method.
     */
    private Bundle handleCreateDocument(final Bundle extras) {
        try {
            final String collectionId = extras.getString("com.garrobex.arch.backup.extra.COLLECTION_ID");
            final String mimeType = extras.getString("com.garrobex.arch.backup.extra.MIME_TYPE");
            final String displayName = extras.getString("com.garrobex.arch.backup.extra.DISPLAY_NAME");
            final Pair<String, Integer> document = storage.createDocument(collectionId, mimeType, displayName);
            // document.second may be null, in which case documentResultBundle leaves the
            // generation out.
            return documentResultBundle(document.first, document.second);
        } catch (final FileNotFoundException e) {
            Log.e(LOG_TAG, "Unable to create a new document", e);
            return null;
        }
    }

    /**
     * Create a result bundle that contains a document identifier and generation values.
     */
    private Bundle documentResultBundle(final String documentId, final Integer generation) {
        final Bundle result = new Bundle();
        result.putString("com.garrobex.arch.backup.extra.DOCUMENT_ID", documentId);
        // When the generation is left out, a reader calling getInt on the bundle gets 0.
        if (generation != null) {
            result.putInt("com.garrobex.arch.backup.extra.GENERATION", generation);
        }
        return result;
    }

    /**
     * Handle the backup:deactivate method.
     */
    private Bundle handleDeactivate(final Bundle extras) {
        try {
            final boolean erase = extras.getBoolean("com.garrobex.arch.backup.extra.DELETE_DATA", false);
            // erase defaults to false when the extra is absent. The change notification below is
            // sent only if deactivate returns without throwing.
            storage.deactivate(erase);
            final Uri notificationUri = BackupDocuments.buildStorageUri(authority);
            context.getContentResolver().notifyChange(notificationUri, null);
        } catch (final Throwable ignored) {
        }
        // The active storage is cleared even when deactivating it failed.
        preferences.edit().remove(PREFERENCE_STORAGE_CLASS).apply();
        storage = null;
        return null;
    }

    /**
     * Handle the backup:deleteCollection method.
     */
    private Bundle handleDeleteCollection(final Bundle extras) {
        try {
            final String collectionId = extras.getString("com.garrobex.arch.backup.extra.COLLECTION_ID");
            // The storage's boolean result is returned under the return-result key.
            return resultBundle(storage.deleteCollection(collectionId));
        } catch (final FileNotFoundException e) {
            Log.e(LOG_TAG, "Unable to delete collection", e);
            return null;
        }
    }

    /**
     * Handle the backup:deleteRepositoryForCollection method.
     */
    private Bundle handleDeleteRepository(final Bundle extras) {
        try {
            final String collectionId = extras.getString("com.garrobex.arch.backup.extra.COLLECTION_ID");
            storage.deleteRepositoryForCollection(collectionId);
        } catch (final FileNotFoundException e) {
            Log.e(LOG_TAG, "Unable to delete repository", e);
        }
        // Returns null whether or not the deletion succeeded, so callers get no outcome.
        return null;
    }

    /**
     * Handle the backup:label method.
     */
    private Bundle handleLabel(final Bundle extras) {
        try {
            final String collectionId = extras.getString("com.garrobex.arch.backup.extra.COLLECTION_ID");
            // Bundle.getInt yields 0 when the status extra is missing.
            final int status = extras.getInt("com.garrobex.arch.backup.extra.STATUS");
            storage.label(collectionId, status);
        } catch (final FileNotFoundException e) {
            Log.e(LOG_TAG, "Unable to set collection label", e);
        }
        return null;
    }

    /**
     * Handle the backup:updateCollectionDisplayName method.
     */
    private Bundle handleUpdateDisplayName(final Bundle extras) {
        if (extras != null) {
            try {
                final String collectionId = extras.getString("com.garrobex.arch.backup.extra.COLLECTION_ID");
                final String displayName = extras.getString("com.garrobex.arch.backup.extra.DISPLAY_NAME");
                // False from the storage means the update did not apply; null means the storage
                // threw FileNotFoundException.
                return resultBundle(storage.updateCollectionDisplayName(collectionId, displayName));
            } catch (final FileNotFoundException e) {
                Log.e(LOG_TAG, "Unable to update display name", e);
                return null;
            }
        } else {
            Log.e(LOG_TAG, "Unable to update display name, no extras");
            return null;
        }
    }

    /**
     * Load the repository id from the provider preferences or generates a new one if it doesn't exist.
     */
    private String loadRepositoryId(final Context context) {
        String identifier = preferences.getString(PREFERENCE_REPOSITORY_ID, null);
        if (identifier == null) {
            identifier = BackupDocuments.newIdentifier();
            // apply writes to disk in the background, but the in-memory preferences hold the value
            // at once, so later reads in this process get the same id.
            preferences.edit().putString(PREFERENCE_REPOSITORY_ID, identifier).apply();
        }
        // The id is generated on the first run and reused after that, so both activation paths
        // pass the same repository id for this authority.
        return identifier;
    }

    /**
     * Create a new backup storage instance using the specified class name.
     */
    private BackupStorage createStorage(final String className, final Bundle extras) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // The class is loaded with this provider's class loader, so it must be visible to the
        // app's own classes.
        final Class<BackupStorage> klass = (Class<BackupStorage>) getClass().getClassLoader().loadClass(className);
        // The storage needs a constructor taking Context, String and Bundle, which receives the
        // provider context, the authority and the activation extras. A missing constructor or any
        // other reflective failure reaches activateStorage as a ReflectiveOperationException.
        final Constructor<BackupStorage> constructor = klass.getDeclaredConstructor(Context.class, String.class, Bundle.class);
        return constructor.newInstance(context, authority, extras);
    }

    /**
     * Query the active backup storage collections.
     */
    private Cursor queryCollections(final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        // Same merge rules as queryLabels, applied to the storage's collection cursors.
        final Cursor[] cursors = storage.queryCollections(projection, selection, selectionArgs, sortOrder);
        if (sortOrder != null && cursors != null) {
            final CursorComparator.Builder lb = new CursorComparator.Builder();
            lb.addSortOrder(sortOrder);
            return new SortedMergeCursor(cursors, lb.build());
        } else {
            return cursors != null ? new MergeCursor(cursors) : null;
        }
    }

    /**
     * Null until attachInfo runs setAuthority; queries, type lookups and file opens depend on it
     * being set.
     */
    private UriMatcher uriMatcher;
}
