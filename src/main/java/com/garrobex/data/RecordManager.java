/*
 * Keeps records, their fields and their subfields in an SQLCipher database, together with three
 * files beside it: a random salt, an empty marker file that selects the higher scrypt cost, and a
 * one-byte counter of failed attempts. The password is stretched with scrypt into the key that
 * opens the database, and after getMaxFailedAttempts consecutive wrong keys the store is deleted.
 * Public operations are queued on one single-thread executor. Each result or exception is posted
 * to the main looper for a RecordManagerListener, and saves, deletes and wipes also notify
 * registered RecordListeners. Static helpers stage, check and copy backup files through a restore
 * folder.
 */
package com.garrobex.data;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.garrobex.dataimport.ExportSettings;
import com.lambdaworks.crypto.SCrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public final class RecordManager {

    /**
     * Application context set by the factory methods; supplies the files directory and opens the
     * counter file.
     */
    private Context context = null;
    /**
     * Appended directly after the files directory path, with no separator added. It is empty for
     * the shared instance, and any other value has to begin with a separator: "/work" places files
     * at files/work/records.db.
     */
    private String subDirectory;
    /**
     * The connection that stays open between operations, or null. isOpen and ensureOpen test only
     * this field, and closeDatabase sets it back to null after closing.
     */
    private SQLiteDatabase database = null;
    /**
     * In-memory copy of the counter file. -1 means it has not been read, so getFailedAttempts goes
     * to disk. writeFailedAttempts refreshes it only after a successful write.
     */
    private int failedAttemptCache = -1;
    /**
     * RecordListeners told about saves, deletes and wipes. notifyRecordEvent walks this list from
     * runnables posted to the main looper.
     */
    private List<RecordListener> listeners = new ArrayList<RecordListener>();
    /**
     * One worker thread runs every queued task in submission order, so an open submitted before
     * getRecords finishes first, and only one task at a time uses the database field.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Selects the table that countTable counts; RECORDS is also the default branch.
     */
    private enum CountTarget { RECORDS, FIELDS, SUB_FIELDS }

    /**
     * Callback contract for the async operations; both methods are invoked on the main thread. The
     * runtime type of result depends on the operation: Boolean for SET_PASSWORD and
     * CHANGE_PASSWORD, PasswordResult for OPEN and VERIFY_PASSWORD, Record or null for
     * GET_RECORD_BY_ID, List values for record and username queries, int[] for GET_TOTAL_COUNTS,
     * Integer counts, a Long timestamp, and null for CLOSE, SAVE_RECORD, WIPE_RECORDS and
     * DELETE_RECORD.
     */
    public interface RecordManagerListener {
        enum RecordManagerOperation { SET_PASSWORD, OPEN, CLOSE, IS_OPEN, VERIFY_PASSWORD, CHANGE_PASSWORD, GET_RECORD_BY_ID, GET_FIELDS_FOR_RECORD_ID, GET_SUBFIELDS_FOR_FIELD_ID, GET_RECORDS, GET_RECORDS_INITIAL, SAVE_RECORD, WIPE_RECORDS, DELETE_RECORD, GET_NUM_RECORDS, GET_PASSWORD_LAST_CHANGED_TIME_SECONDS, GET_NUM_FIELDS, GET_NUM_SUB_FIELDS, GET_TOTAL_COUNTS, GET_ALL_USERNAMES, GET_COMMON_USERNAMES, GET_TRUSTED_APPS, SET_TRUSTED_APPS}
        /**
         * Return true once the operation is handled; dispatchResponse turns false into a
         * RuntimeException on the main thread.
         */
        public boolean onRecordManagerResponse(RecordManagerOperation operation, Object result);
        public boolean onRecordManagerAsyncException(RecordManagerOperation operation, Throwable exception);
    }

    /**
     * Delivers one result on the main thread. If the listener returns false, the call logs an
     * error and throws an uncaught RuntimeException. A listener must therefore accept every
     * operation it can be handed, including the second GET_RECORDS sent by getRecordsLimited.
     */
    private void dispatchResponse(RecordManagerListener listener, RecordManagerListener.RecordManagerOperation operation, Object result) {
        boolean dispatchResult = listener.onRecordManagerResponse(operation, result);
        if (!dispatchResult) {
            String errorMsg = "unhandled onRecordManagerResponse callback (" + listener.toString() +
                    ") not handled: " + operation.name();
            Log.e("RecordManager", errorMsg);
            throw new RuntimeException(errorMsg);
        }
    }

    /**
     * Failure counterpart of dispatchResponse. The Throwable caught on the worker is passed on
     * unchanged, and a false return becomes a RuntimeException on the main thread.
     */
    private void dispatchException(RecordManagerListener listener, RecordManagerListener.RecordManagerOperation operation, Throwable exception) {
        boolean dispatchResult = listener.onRecordManagerAsyncException(operation, exception);
        if (!dispatchResult) {
            String errorMsg = "unhandled onRecordManagerAsyncException Callback (" + listener.toString() +
                    ") not handled: " + operation.name();
            Log.e("RecordManager", errorMsg);
            throw new RuntimeException(errorMsg);
        }
    }

    /**
     * Staging folder for backup files inside the app files directory, never under subDirectory. It
     * begins with a separator because it is appended directly to the files directory path.
     */
    public static final String RESTORE_FOLDER_NAME = File.separator + "restore";

    /**
     * Shared manager with an empty subDirectory. getInstance creates it lazily and afterwards only
     * reads it.
     */
    private static RecordManager instance = null;

    /**
     * Only the first call needs a context; later calls return the existing instance and ignore the
     * argument, even a null one. The first call also loads SQLCipher's native libraries, which
     * have to be loaded before SQLiteDatabase is used.
     */
    public static RecordManager getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null when creating new RecordManager instance!");
            }

            // Keeping the application context rather than the caller's means the static field does
            // not hold on to an Activity.
            instance = new RecordManager(context.getApplicationContext());
            instance.subDirectory = "";

            SQLiteDatabase.loadLibs(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Builds a separate manager that is not shared, with its files under subDirectory and its own
     * executor, counter cache and listeners. Unlike getInstance, it does not call
     * SQLiteDatabase.loadLibs.
     */
    public static RecordManager createInstance(Context context, String subDirectory) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null when creating new RecordManager instance!");
        }

        RecordManager manager = new RecordManager(context.getApplicationContext());
        manager.subDirectory = subDirectory;

        return manager;
    }

    /**
     * Passes null to getInstance. It works only after getInstance has created the shared manager;
     * before that it throws IllegalArgumentException.
     */
    public static RecordManager getDefaultInstance() {
        return getInstance((Context) null);
    }

    private RecordManager(Context context) {
        Log.i("RecordManager", "Creating instance.");
        this.context = context;
    }

    /**
     * Cost level for every password that is newly set or changed; deriveKeyChars maps 2 to N =
     * 32768.
     */
    private int getScryptVersionForNewPassword() {

        return 2;
    }

    /**
     * The version is never stored as content. If the scrypt_version file exists the version is 2
     * (N = 32768); if it is missing the version is 1 (N = 16384).
     */
    public int getScryptVersion()
    {
        return scryptVersionFile().exists() ? 2 : 1;
    }

    /**
     * Creates a new database only when records.db is absent. It first deletes any leftover salt
     * and marker, so deriveKeyChars generates a fresh salt. It then derives the key at version 2,
     * creates the marker, and creates the database and tables with that key. A refused or failed
     * attempt returns false instead of throwing. With keepOpen set, the new connection is kept in
     * database.
     */
    private boolean trySetPassword(char[] password, boolean keepOpen) {
        boolean success = false;

        if (databaseExists()) {
            Log.w("RecordManager", "setPassword: Cannot set password. Password is already set!");
        } else {
            // A salt with no database belongs to no usable store, and deriving with it would tie
            // the new database to old bytes. If the salt cannot be deleted, the attempt is
            // rejected.
            if (saltExists()) {
                if (!deleteSalt()) {
                    Log.e("RecordManager", "setPassword: Failed to delete unexpected salt file! Rejecting password set attempt.");
                    return false;
                }
            }

            // A leftover marker is removed for the same reason. It is recreated below only after
            // the key has been derived, which keeps marker and salt in step.
            if (getScryptVersion() == 2){
                if (!deleteScryptVersionFile()){
                    Log.e("RecordManager", "setPassword: Failed to delete unexpected scrypt! Rejecting password set attempt.");
                    return false;
                }
            }

            int scryptVersion = getScryptVersionForNewPassword();

            //get scrypt result into chars
            char[] pass = deriveKeyChars(password, scryptVersion);
            // A zero-length result is how deriveKeyChars reports failure (salt I/O or scrypt).
            // Nothing is created and false is returned.
            if (0 == pass.length) {
                Log.e("RecordManager", "setPassword: Failed to get characters from scrypt!");
            } else {
                try {// Create a file to indicate that this version of scrypt was used
                    // createNewFile returns false when the file already exists. The marker was
                    // deleted above, so false here means the file system refused to create it.
                    if (scryptVersion == 2) {
                        if (!scryptVersionFile().createNewFile()) {
                            Log.e("RecordManager", "setPassword: Unable to create scrypto version file");
                            return false;
                        }
                    }
                } catch (IOException e) {
                    Log.e("RecordManager", "setPassword: Unable to create scrypto version file: " + e.toString());
                    return false;
                }
                catch (Throwable e) {
                    Log.e("RecordManager", "setPassword: Unable to create scrypto version file: " + e.toString());
                    return false;
                }
                  try {
                    // The database is keyed with the derived chars, not the password itself, so
                    // opening it later requires deriving the same key with the same salt and cost.
                    SQLiteDatabase createdDatabase = SQLiteDatabase.openOrCreateDatabase(filePath("records.db"), pass, null, null);
                    createTables(createdDatabase);

                    // With keepOpen, this connection becomes the manager's open database.
                    // createTables has already enabled foreign keys on it.
                    if (keepOpen) {
                        database = createdDatabase;
                    } else {
                        createdDatabase.close();
                    }

                    success = true;
                } catch (SQLiteException sqliteException) {
                    // Only an SQLiteException is rolled back. The new salt and marker are deleted
                    // so that saltExists and getScryptVersion report a store with no key, and a
                    // later setPassword starts from scratch.
                    Log.e("RecordManager", "setPassword: Failed to set password and create database!");

                    // Revert changes

                    if (!deleteSalt()) {
                        Log.e("RecordManager", "setPassword: Failed to delete salt file!");
                    }

                    if (!deleteScryptVersionFile()) {
                        Log.e("RecordManager", "setPassword: Failed to delete scrypt file!");
                    }
                }
            }
        }

        return success;
    }

    /**
     * Runs trySetPassword on the worker and reports a Boolean under SET_PASSWORD. Other
     * Throwables, such as an InvalidParameterException from deriveKeyChars, go to
     * onRecordManagerAsyncException. The worker reads the password array later, so its contents
     * are needed until the task has run.
     */
    public void setPassword(final char[] password, final boolean keepOpen, final RecordManagerListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final boolean result = trySetPassword(password, keepOpen);
                    // A new Handler bound to the main looper is created for each post. The posted
                    // runnable runs after the worker has moved on, which is why result is captured
                    // in a final local.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.SET_PASSWORD, result);
                        }
                    });
                }
                catch (final Throwable e) {
                    // Any Throwable from the task is forwarded to the listener, so every request
                    // ends in exactly one callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.SET_PASSWORD, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * SUCCESS: the key was accepted. INVALID_NOWIPE: the password was empty, there was no
     * database, derivation failed, or the key was wrong with attempts left; files are kept.
     * INVALID_WIPE: this failure reached the limit and the files were deleted.
     * DATABASE_SCHEMA_ERROR: the key worked but the schema version was missing, duplicated, newer
     * than 5 or failed to migrate; the connection is closed.
     */
    public enum PasswordResult { SUCCESS, INVALID_NOWIPE, INVALID_WIPE, DATABASE_SCHEMA_ERROR }

    /**
     * Unlike verifyPassword, rejects a null or empty password with IllegalArgumentException, which
     * open forwards to onRecordManagerAsyncException. If a connection is already open, it returns
     * SUCCESS without checking the given password.
     */
    private PasswordResult tryOpen(char[] password) {
        if (null == password || 0 == password.length) {
            throw new IllegalArgumentException("Password cannot be null or empty!");
        }

        if (isOpen()) {
            return PasswordResult.SUCCESS;
        }

        PasswordResult attemptResult = verifyPasswordInternal(password, true /* leave open */);

        switch (attemptResult) {
            case SUCCESS:
                Log.i("RecordManager", "open: Database opened.");
                break;
            case INVALID_NOWIPE:
                // Fall through
            case INVALID_WIPE:
                Log.i("RecordManager", "open: Could not open database!");
                // Failed paths never store the connection, and the wipe and schema paths close it
                // through closeDatabase. The assignment keeps isOpen false regardless.
                database = null;
                break;
            case DATABASE_SCHEMA_ERROR:
                Log.i("RecordManager", "open: Database schema error!");
                database = null;
                break;
            default:
                break;
        }

        return attemptResult;
    }

    /**
     * Async wrapper that reports a PasswordResult under OPEN. When the result is INVALID_WIPE,
     * record listeners then receive DATABASE_WIPED with a null record, in the same main-thread
     * run, after the OPEN callback.
     */
    public void open(final char[] password, final RecordManagerListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final PasswordResult result = tryOpen(password);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.OPEN, result);
                            if (PasswordResult.INVALID_WIPE == result) {
                                notifyRecordEvent(RecordEvent.DATABASE_WIPED, null);
                            }
                        }
                    });
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.OPEN, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Closing an already closed manager only logs a warning. wipeFiles calls this first so the
     * database file is not held open while it is deleted.
     */
    private void closeDatabase() {
        Log.i("RecordManager", "close: Closing database.");
        if (null == database) {
            Log.w("RecordManager", "close: Database already closed!");
        } else {
            database.close();
            database = null;
            Log.i("RecordManager", "close: Database now closed.");
        }
    }

    /**
     * The close runs on the worker, after any operation submitted earlier; the CLOSE response
     * carries null.
     */
    public void close(final RecordManagerListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    closeDatabase();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.CLOSE, null);
                        }
                    });
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.CLOSE, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the field on the calling thread instead of going through the executor. It reflects
     * operations that have finished, not ones still queued.
     */
    public boolean isOpen() {
        return database != null;
    }

    /**
     * Shared key check for open, verify and change. When a salt exists, the key is derived from
     * the password; otherwise the raw password chars are the key. Only when asked, and only if
     * nothing is open, is the database opened read-write and kept; otherwise a read-only
     * connection tests the key and is closed. Each SQLiteException while opening counts as a
     * failed attempt, and a success resets the counter to 0. The schema check and cost upgrade run
     * only on the keep-open path.
     */
    private PasswordResult verifyPasswordInternal(char[] password, boolean leaveOpenIfSuccess) {
        PasswordResult result = PasswordResult.SUCCESS;

        if (null == password || 0 == password.length) {
            // Invalid password provided.
            result = PasswordResult.INVALID_NOWIPE;
        } else {
            if (!databaseExists()) {
                result = PasswordResult.INVALID_NOWIPE;
            } else {

                // False while a connection is already open, as during tryChangePassword's check. A
                // second, read-only connection then tests the key and the kept connection is left
                // alone.
                boolean openDatabase = leaveOpenIfSuccess && database == null;

                char[] key;

                // A store without a salt file is opened with the password chars themselves;
                // tryChangePassword later derives a key and writes a salt for such a store.
                if (saltExists()) {
                    // first read the salt on storage so we can run scrypt on the password
                    key = deriveKeyChars(password, getScryptVersion());
                    // An empty key means derivation failed. The method returns here without
                    // counting a failed attempt.
                    if (0 == key.length) {
                        Log.e("RecordManager", "verifyPassword: Invalid result from scrypt!");
                        return PasswordResult.INVALID_NOWIPE;
                    }
                } else {
                    key = password;
                }

                try {

                    Log.d("RecordManager", "openDatabase");
                    // SQLCipher raises SQLiteException when the key cannot decrypt the file, which
                    // is how a wrong password shows up here.
                    SQLiteDatabase createdDatabase = SQLiteDatabase.openDatabase(filePath("records.db"), key, null, openDatabase ? SQLiteDatabase.OPEN_READWRITE : SQLiteDatabase.OPEN_READONLY, null);

                    if (openDatabase) {
                        database = createdDatabase;
                        // The foreign_keys setting lasts only for one SQLite connection, so it is
                        // turned on for each connection that is kept. Without it, deleting a
                        // record would not cascade to its fields and subfields.
                        enableForeignKeys(database);
                    } else {
                        createdDatabase.close();
                    }
                } catch (SQLiteException sqliteException){

                    // Example with the limit of 10: after nine failures the counter reads 9. The
                    // tenth failure writes 10, 10 >= 10 holds, and wipeFiles deletes the store and
                    // resets the counter to 0.
                    incrementFailedAttempts();// increment this every time a failed attempt occurs!

                    // wipe the users encrypted data after enough attempts
                    if (getFailedAttempts() >= getMaxFailedAttempts())   {
                        wipeFiles();
                        result = PasswordResult.INVALID_WIPE;
                    } else {
                        result = PasswordResult.INVALID_NOWIPE;
                    }
                    return result;
                }

                Log.d("RecordManager", "setFailed=0");
                // Reached only after the key has decrypted the file, including the read-only
                // checks made by verifyPassword and tryChangePassword.
                writeFailedAttempts(0);// clear failed attempt counter

                if (openDatabase) {
                    try {
                        Log.d("RecordManager", "check db schema");
                        // A failed schema check closes the connection just kept, so tryOpen
                        // reports DATABASE_SCHEMA_ERROR with nothing open. Migrations to version 5
                        // run inside checkDatabaseSchema.
                        if (!checkDatabaseSchema()) {
                            Log.e("RecordManager", "verifyPassword: Database schema check failed!");
                            closeDatabase();
                            result = PasswordResult.DATABASE_SCHEMA_ERROR;
                        }
                        else{
                            // A store still at cost 1 is re-keyed with the same password at cost
                            // 2, reusing its salt. database is already set, so tryChangePassword's
                            // ensureOpen passes. Its own verifyPasswordInternal call takes the
                            // read-only path, so this block is not re-entered. A failed upgrade is
                            // only logged and the open still succeeds.
                            if(getScryptVersion() == 1){// if the old version of scrypt was used update this
                                if (!tryChangePassword(password, password)) {
                                    Log.e("RecordManager", "verifyPassword: unable to upgrade scrypt") ;
                                }
                            }
                        }
                    } catch (SubfieldLoadException e) {
                        Log.e("RecordManager", "verifyPassword: Unexpected DatabaseClosedException encountered!");
                        throw new RuntimeException("Unexpected DatabaseClosedException encountered!");
                    }
                }
            }
        }

        return result;
    }

    private void enableForeignKeys(SQLiteDatabase database) {

        database.execSQL("PRAGMA foreign_keys = ON");
    }

    /**
     * Checks a password without keeping a connection and reports a PasswordResult under
     * VERIFY_PASSWORD. Wrong passwords still count toward the wipe limit, and INVALID_WIPE is also
     * broadcast to record listeners as DATABASE_WIPED. A null or empty password yields
     * INVALID_NOWIPE rather than an exception.
     */
    public void verifyPassword(final char[] password, final RecordManagerListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final PasswordResult result = verifyPasswordInternal(password, false /* don't leave open */);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.VERIFY_PASSWORD, result);
                            if (PasswordResult.INVALID_WIPE == result) {
                                notifyRecordEvent(RecordEvent.DATABASE_WIPED, null);
                            }
                        }
                    });
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.VERIFY_PASSWORD, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Re-keys the open database. It needs an open connection (otherwise SubfieldLoadException), a
     * non-empty new password, and a current password that passes verifyPasswordInternal; a wrong
     * current password counts as a failed attempt. The new key uses the existing salt, or a new
     * salt when the store had none. On success the password_last_changed_time metadata row is set
     * to the current Unix seconds. Each rejected or failed case returns false.
     */
    private boolean tryChangePassword(char[] currentPassword, char[] newPassword) throws SubfieldLoadException {
        boolean success = false;

        ensureOpen();

        if (null == newPassword || 0 == newPassword.length) {
            Log.w("RecordManager", "changePassword: New password is null or empty, password not changed.");
        } else {

            // Read before the verify call and before any marker is created, so it reflects the
            // cost of the current key.
            int oldVersion = getScryptVersion();
            PasswordResult passwordCheckResult = verifyPasswordInternal(currentPassword, false /* don't leave open */);

            if (PasswordResult.SUCCESS != passwordCheckResult) {
                Log.w("RecordManager", "changePassword: Provided current password did not verify, password not changed.");
            } else {
                // Read after verification. A missing salt here means deriveKeyChars below writes a
                // new one, which has to be removed if the re-key fails.
                boolean wasSaltCreated = !saltExists();
                int newVersion = getScryptVersionForNewPassword();
                // The marker is created only for a cost-1 store. On a cost-2 store it already
                // exists and is left as is.
                boolean createScryptVersionFile = oldVersion == 1 && newVersion == 2;
                //get scrypt result into chars
                char[] pass = deriveKeyChars(newPassword, newVersion);
                // A derivation failure leaves the database and files unchanged, and success stays
                // false.
                if (0 == pass.length) {
                    Log.e("RecordManager", "changePassword: Failed to get characters from scrypt!");
                }
                else {

                    try {// Create a file to indicate that this new version of scrypt was used
                        if (createScryptVersionFile) {
                            if (!scryptVersionFile().createNewFile()) {
                                Log.e("RecordManager", "changePassword: Unable to create scrypto version file");
                                return false;
                            }
                        }
                    } catch (IOException e) {
                        Log.e("RecordManager", "changePassword: Unable to create scrypto version file: " + e.toString());
                        return false;
                    }
                    catch (Throwable e) {
                        Log.e("RecordManager", "changePassword: Unable to create scrypto version file: " + e.toString());
                        return false;
                    }
                    try {
                        // SQLCipher rewrites the file under the new key. Until this succeeds the
                        // old key still applies, which is why a new salt and marker are removed
                        // again on failure.
                        database.changePassword(pass);
                    } catch (SQLiteException sqliteException) {
                        Log.e("RecordManager", "changePassword: Failed to change database password!");

                        // Undo changes

                        if (wasSaltCreated) {
                            if (!deleteSalt()) {
                                Log.e("RecordManager", "changePassword: Failed to delete salt file!");
                            }
                        }

                        if (createScryptVersionFile){
                            if (!deleteScryptVersionFile())
                            {
                                Log.e("RecordManager", "changePassword: Failed to delete scrypt file!");
                            }
                        }

                        return false;
                    }

                    Log.i("RecordManager", "changePassword: Database password changed");

                    // our database keeps track of whenever the password was last changed, so update now
                    ContentValues values = new ContentValues();
                    // Seconds since the epoch, the same unit createTables stores. A row count
                    // other than 1 is only logged, and the change still reports success.
                    values.put("integerValue", System.currentTimeMillis() / 1000);
                    int rowsUpdated = database.update("metadata", values, "name = ?", new String[]{ "password_last_changed_time" });
                    if (1 != rowsUpdated)
                    {
                        Log.e("RecordManager", "Failed to update the \"password last changed\" timestamp in the database, rows=" + rowsUpdated);
                    }
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Async wrapper that reports a Boolean under CHANGE_PASSWORD. A closed database reaches
     * onRecordManagerAsyncException as SubfieldLoadException.
     */
    public void changePassword(final char[] currentPassword, final char[] newPassword, final RecordManagerListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final boolean result = tryChangePassword(currentPassword, newPassword);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.CHANGE_PASSWORD, result);
                        }
                    });
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.CHANGE_PASSWORD, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Checks for records.db under subDirectory. trySetPassword refuses to run while it exists, and
     * verifyPasswordInternal fails without it.
     */
    public boolean databaseExists() {
        return fileFor("records.db").exists();
    }

    /**
     * Deletes the store after too many failed attempts. It closes the connection, then deletes the
     * database, counter, marker and salt files, and only logs any delete that fails. The final
     * write recreates the counter file at 0 and resets the cache.
     */
    private void wipeFiles(){
        closeDatabase();

        Log.i("RecordManager", "About to delete files.");
        File databaseFile = fileFor("records.db");
        File failedAttemptsFile = fileFor("records_max_attempts");
        File scryptVersionFile = fileFor("scrypt_version");

        if (!databaseFile.delete()) {
            Log.e("RecordManager", "Failed to delete database file!");
        }

        if (!failedAttemptsFile.delete())
        {
            Log.e("RecordManager", "Failed to delete failed password attempts counter file!");
        }

        if (!scryptVersionFile.delete()){
            Log.e("RecordManager", "Failed to delete scrypt version file!");
        }

        if (!deleteSalt()) {
            Log.e("RecordManager", "Failed to delete salt file!");
        }
        writeFailedAttempts(0);
    }

    /**
     * The counter is one byte read with read(): a file holding byte 3 yields 3. After the first
     * read the value is served from the cache, and writeFailedAttempts keeps the cache in step.
     */
    public int getFailedAttempts(){
        if (this.failedAttemptCache != -1) {
            return this.failedAttemptCache;
        }
        FileInputStream attempts = null;
        int numAttempts = 0;
        try {
            // openFileInput and openFileOutput take a bare name inside the app files directory, so
            // this counter is not placed under subDirectory.
            attempts = context.openFileInput("records_max_attempts");
            numAttempts = attempts.read();
        } catch (FileNotFoundException e) {
            Log.i("RecordManager", "Password attempts file not found. Creating new one.");
            // A missing counter file means no failures yet; writing 0 creates it for later reads.
            writeFailedAttempts(numAttempts);
        } catch (IOException e) {
            Log.e("RecordManager", "Caught IOException: " + e.toString());
        } finally {
            if (attempts != null) {
                try {
                    attempts.close();
                } catch (IOException ioException) {
                    Log.e("RecordManager", "Failed to close FileInputStream. Caught IOException: " + ioException.toString());
                }
            }
        }
        this.failedAttemptCache = numAttempts;
        return numAttempts;
    }

    /**
     * Fixed limit of attempts before wipeFiles runs. With the one-byte file format, any value up
     * to 255 survives write(int) and read() unchanged.
     */
    public int getMaxFailedAttempts(){
        return 10;
    }

    /**
     * write(int) stores only the low 8 bits. incrementFailedAttempts keeps the value between 0 and
     * getMaxFailedAttempts, so it always fits. MODE_PRIVATE replaces the contents on each write,
     * and the cache changes only after the write succeeds.
     */
    private void writeFailedAttempts(int attempts){
        FileOutputStream attemptsFile = null;
        try {
            attemptsFile = context.openFileOutput("records_max_attempts", Context.MODE_PRIVATE);
            attemptsFile.write(attempts);
            this.failedAttemptCache = attempts;
        } catch (FileNotFoundException e) {
            Log.e("RecordManager", "Caught FileNotFoundException while attempting to open/create file: " + e.toString());
        } catch (IOException e) {
            Log.e("RecordManager", "Caught IOException: " + e.toString());
        } finally {
            if (attemptsFile != null) {
                try {
                    attemptsFile.close();
                } catch (IOException e) {
                    Log.e("RecordManager", "Failed to close FileOutputStream. Caught IOException: " + e.toString());
                }
            }
        }
    }

    /**
     * The count stops rising once it equals getMaxFailedAttempts, so it stays within one byte.
     */
    private void incrementFailedAttempts(){
        if (getFailedAttempts() < getMaxFailedAttempts()) {
            writeFailedAttempts(getFailedAttempts() + 1);
        }
    }
    /**
     * Upgrades one version per call and recurses until version 5. Each step runs in its own
     * transaction that also writes the new db_schema_version. If that update does not touch
     * exactly one row, the step is rolled back and false is returned. Example: from 2, steps 2→3
     * and 3→4 change only the version, 4→5 adds subfields.boolVal, and the chain returns true. A
     * version outside 1–4 returns true without changes.
     */
    private boolean migrateSchema(int currentVersion){
        int newVersion;
        switch (currentVersion) {
            case 1:
                database.beginTransaction();
                // Version-1 stores have no subfields table. It is created here without boolVal
                // because the version-4 step adds that column.
                database.execSQL("CREATE TABLE IF NOT EXISTS subfields (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "fieldId INTEGER NOT NULL," +
                        "type INTEGER NOT NULL," +
                        "iVal INTEGER," +
                        "rVal REAL," +
                        "tVal TEXT," +
                        "bVal BLOB," +
                        "FOREIGN KEY (fieldId) REFERENCES "
                        + "fields(id) "
                        + "ON DELETE CASCADE)");
                newVersion = 2;
                break;
            case 2:
                database.beginTransaction();
                newVersion = 3;
                break;
            case 3:
                database.beginTransaction();
                newVersion = 4;
                break;
            case 4:
                database.beginTransaction();
                database.execSQL("ALTER TABLE subfields ADD boolVal BOOLEAN");
                newVersion = 5;
                break;
            default:
                return true;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("integerValue", newVersion);

            int rowsUpdated = database.update("metadata", values, "name = ?", new String[]{"db_schema_version"});

            if (1 != rowsUpdated) {
                Log.e("RecordManager", "Failed to update the database schema version in the metadata table, rows=" + rowsUpdated);
                return false;
            }

            Log.i("RecordManager", "Updated database schema from version " + (newVersion - 1) + " to " + newVersion);
            // Marks the step for commit. endTransaction in the finally block then commits it, or
            // rolls it back if this line was not reached.
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }

        // Recursion moves on to the next version. A failed step stops the chain, and steps already
        // committed stay applied.
        if (newVersion != 5){
            if (!migrateSchema(newVersion)){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the stored version is 5, or when a migration from 1–4 to 5 succeeds.
     * Returns false when the version row is missing or duplicated, when the version is above 5, or
     * when a migration step fails. A query that fails outright, for example because there is no
     * metadata table, is logged and rethrown instead.
     */
    private boolean checkDatabaseSchema() throws SubfieldLoadException {
        ensureOpen();

        Cursor metadataCursor = null;

        try {
            metadataCursor = database.rawQuery("SELECT integerValue" +
                    " FROM metadata" +
                    " WHERE name = ?", new String[]{ "db_schema_version" });
        }
        catch (SQLiteException exception) {
            String msg = "checkDatabaseSchema: Unable to perform query to get database " +
                    "schema version! The current database file most likely needs to be removed " +
                    "and set up again. This can be done by uninstalling Password Keeper " +
                    "and reinstalling again.";

            Log.e("RecordManager", msg);

            throw exception;
        }

        try {
            // Exactly one db_schema_version row is expected, matching the single insert in
            // createTables.
            if (1 != metadataCursor.getCount()) {
                Log.e("RecordManager", "checkDatabaseSchema: Failed to read database schema version from metadata table!");
            } else {
                metadataCursor.moveToFirst();
                int databaseSchemaVersion = metadataCursor.getInt(0);
                if (databaseSchemaVersion > 5) {
                    Log.e("RecordManager", "checkDatabaseSchema: Unexpected database schema version: " + Integer.valueOf(databaseSchemaVersion).toString());
                } else if (databaseSchemaVersion < 5) {
                    return migrateSchema(databaseSchemaVersion);
                } else {
                    return true;
                }
            }
        }
        finally {
            metadataCursor.close();
        }

        return false;
    }

    /**
     * Creates the schema directly at version 5, so new stores never go through migrateSchema.
     * Foreign keys are enabled first. The metadata table then receives three rows:
     * db_schema_version = 5 and the creation and password-change times, both set to one
     * Unix-seconds value read at the start.
     */
    private void createTables(SQLiteDatabase database) {
        long now = System.currentTimeMillis() / 1000;

        enableForeignKeys(database);

        database.execSQL("CREATE TABLE IF NOT EXISTS records (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "favorite INTEGER NOT NULL," +
                "type INTEGER NOT NULL," +
                "lastModified INTEGER NOT NULL," +
                "uid TEXT NOT NULL" +")");

        // ON DELETE CASCADE ties fields to their record and subfields to their field. With foreign
        // keys on, deleting one records row removes its whole tree.
        database.execSQL("CREATE TABLE IF NOT EXISTS fields (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "recordId INTEGER NOT NULL," +
                "type INTEGER NOT NULL," +
                "name TEXT," +
                "value TEXT," +
                "FOREIGN KEY (recordId) REFERENCES "
                    + "records(id) "
                    + "ON DELETE CASCADE)");

        // Same shape as migrateSchema produces: the table from the version-1 step plus the boolVal
        // column added at version 4.
        database.execSQL("CREATE TABLE IF NOT EXISTS subfields (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "fieldId INTEGER NOT NULL," +
                "type INTEGER NOT NULL," +
                "iVal INTEGER," +
                "rVal REAL," +
                "tVal TEXT," +
                "bVal BLOB," +
                "boolVal BOOLEAN," +
                "FOREIGN KEY (fieldId) REFERENCES "
                    + "fields(id) "
                    + "ON DELETE CASCADE)");

        // Name-keyed values: name selects a row and one typed column holds its value. This class
        // reads and writes integerValue only.
        database.execSQL("CREATE TABLE IF NOT EXISTS metadata (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL," +
                "integerValue INTEGER," +
                "realValue REAL," +
                "textValue TEXT," +
                "blobValue BLOB" +")");

        ContentValues contentValues;

        contentValues = new ContentValues();
        contentValues.put("name", "db_schema_version");
        contentValues.put("integerValue", 5);
        database.insert("metadata", null, contentValues);

        contentValues = new ContentValues();
        contentValues.put("name", "db_creation_time");
        contentValues.put("integerValue", now);
        database.insert("metadata", null, contentValues);

        contentValues = new ContentValues();
        contentValues.put("name", "password_last_changed_time");
        contentValues.put("integerValue", now);
        database.insert("metadata", null, contentValues);
    }

    /**
     * Returns the record with this id, or null when no row matches. -1 is rejected because it
     * marks an unsaved record. The Record is built from the cursor positioned on the row, with
     * this manager passed along.
     */
    private Record loadRecord(long id) throws SubfieldLoadException {
        if (-1 == id) {
            throw new IllegalArgumentException("Invalid ID provided!");
        }

        ensureOpen();

        Record record;

        Cursor record_cursor;
        record_cursor = database.rawQuery("SELECT * FROM records WHERE id = ?", new String[]{Long.toString(id)});

        try {
            if (record_cursor.getCount() == 0) {
                record = null;
            } else {
                record_cursor.moveToFirst();
                record = new Record(record_cursor, this);
            }
        }
        finally {
            record_cursor.close();
        }

        return record;
    }

    /**
     * The id check runs on the calling thread, so -1 throws there before anything is queued. A
     * missing record arrives as a null GET_RECORD_BY_ID result.
     */
    public void getRecordAsync(final long id, final RecordManagerListener listener) {
        if (-1 == id) {
            throw new IllegalArgumentException("Invalid ID provided!");
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final Record result = loadRecord(id);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.GET_RECORD_BY_ID, result);
                        }
                    });
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.GET_RECORD_BY_ID, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the calling thread. Returns the fields of one record in query order, or an empty
     * list when there are none. The finally block closes the cursor on the early return as well.
     */
    public List<Field> getFieldsForRecord(long recordId) throws SubfieldLoadException {
        ensureOpen();

        Cursor fields_cursor;
        fields_cursor = database.rawQuery("SELECT * FROM fields WHERE recordId = ?", new String[]{Long.toString(recordId)});

        try {
            if (! fields_cursor.moveToFirst()) {
                return new ArrayList<Field>();
            }

            List<Field> records = new ArrayList<Field>();

            do {
                Field new_field = new Field(fields_cursor, this);
                records.add(new_field);
            } while (fields_cursor.moveToNext());

            return records;
        }
        finally {
            fields_cursor.close();
        }
    }

    /**
     * Returns up to five of the most frequent non-empty username values, most frequent first. SQL
     * groups by exact text; each value is then trimmed, lowercased and de-duplicated, so "Bob" and
     * "bob " become one entry and fewer than five may come back. Returns an empty list when there
     * are no usernames, and null when any Throwable, including a closed database, occurs.
     */
    private List<String> loadCommonUsernames() {
        List<String> results = null;
        try {
            ensureOpen();

            // NULLIF turns empty strings into NULL, so IS NOT NULL excludes both. The type is
            // compared by enum ordinal, so stored type numbers follow FieldType's declaration
            // order.
            Cursor fields_cursor = database.rawQuery("SELECT value FROM fields WHERE NULLIF(value, '') IS NOT NULL AND type =" + FieldType.USERNAME.ordinal() + " GROUP BY value ORDER BY COUNT(*) DESC LIMIT 5", null);
            try {
                if (fields_cursor.moveToFirst()) {
                    results = new ArrayList<String>();

                    do {
                        String value = fields_cursor.getString(fields_cursor.getColumnIndex("value"));
                        if (value != null) {
                            value = value.trim().toLowerCase();
                            if (!results.contains(value)) {
                                results.add(value);
                            }
                        }
                    } while (fields_cursor.moveToNext());
                }
                else {
                    results = new ArrayList<String>();
                }
            }
            finally {
                fields_cursor.close();
            }
        }
        catch (Throwable e) {
            Log.e("RecordManager", e.toString());
            results = null;
        }
        return results;
    }

    public void getCommonUsernames(final RecordManagerListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<String> result = loadCommonUsernames();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.GET_COMMON_USERNAMES, result);
                        }
                    });
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.GET_COMMON_USERNAMES, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Pairs each username field with the title field of the same record as {trimmed lowercase
     * username, title}. Usernames that are null or blank after trimming are skipped. When no rows
     * match, the result stays null, and any Throwable is logged and also yields null.
     */
    private List<String[]> loadAllUsernames() {
        List<String[]> results = null;
        try {
            ensureOpen();
            // The subquery lists each username field as its recordId A plus its value. The outer
            // query keeps title rows whose recordId equals A, so a record with two username fields
            // yields two pairs.
            Cursor fields_cursor = database.rawQuery("SELECT value, username FROM fields, (select recordId as A, value"
                            + " as username from fields WHERE " +
                            "type =" + FieldType.USERNAME.ordinal() +
                            ") WHERE recordId=A and type="+FieldType.TITLE.ordinal()
                    , null);
            try {
                if (fields_cursor.moveToFirst()) {
                    results = new ArrayList<String[]>();

                    do {
                        String value = fields_cursor.getString(fields_cursor.getColumnIndex("username"));
                        if (value != null) {
                            value = value.trim().toLowerCase();
                            String title = fields_cursor.getString(fields_cursor.getColumnIndex("value"));
                            if (value.length() > 0) {
                                results.add(new String[]{value, title});
                            }
                        }
                    } while (fields_cursor.moveToNext());
                }
            }
            finally {
                fields_cursor.close();
            }
        }
        catch (Throwable e) {
            Log.e("RecordManager", e.toString());
            results = null;
        }
        return results;
    }

    public void getAllUsernames(final RecordManagerListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<String[]> result = loadAllUsernames();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.GET_ALL_USERNAMES, result);
                        }
                    });
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.GET_ALL_USERNAMES, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the calling thread. Each row goes through RecordFieldFactory.create, and rows it
     * returns null for are dropped. Returns null, not an empty list, when there are no rows or
     * none could be built.
     */
    public List<RecordField> getSubfieldsForField(long fieldId) throws SubfieldLoadException {
        ensureOpen();

        List<RecordField> subfields = null;

        Cursor subfields_cursor;
        subfields_cursor = database.rawQuery("SELECT * FROM subfields WHERE fieldId = ?", new String[]{Long.toString(fieldId)});

        try {
            if (subfields_cursor.moveToFirst()) {
                subfields = new ArrayList<RecordField>();

                do {
                    RecordField rf = null;
                    rf = RecordFieldFactory.create(subfields_cursor);
                    if (null != rf) {
                        subfields.add(rf);
                    }
                } while (subfields_cursor.moveToNext());
                if (subfields.size() <= 0) {
                    subfields = null;
                }
            }
        }
        finally {
            subfields_cursor.close();
        }

        return subfields;
    }

    /**
     * With limit -1, every records row is loaded with no ordering. With any other limit, each
     * record is joined to its TITLE fields and sorted case-insensitively by title, and the first
     * limit rows are kept. Records without a title field are therefore left out, and each title
     * field yields its own row.
     */
    private List<Record> loadRecords(int limit) throws SubfieldLoadException {
        ensureOpen();

        Cursor records_cursor;

        if (-1 == limit) {
            records_cursor = database.rawQuery("SELECT * FROM records", null);
        } else {
            records_cursor = database.rawQuery("SELECT records.*, fields.value AS title FROM records JOIN fields ON records.id=fields.recordId WHERE fields.type=" + FieldType.TITLE.ordinal() + " ORDER BY title COLLATE NOCASE ASC LIMIT " + limit, null);
        }
        try {
            if (! records_cursor.moveToFirst()) {
                return new ArrayList<Record>();
            }

            List<Record> records = new ArrayList<Record>();

            do {
                Record new_record = new Record(records_cursor, this);
                records.add(new_record);
            } while (records_cursor.moveToNext());

            return records;
        }
        finally {
            records_cursor.close();
        }
    }

    /**
     * Same as getRecordsLimited with -1: a single GET_RECORDS callback carrying every record.
     */
    public void getRecords(final RecordManagerListener listener) {
        getRecordsLimited(listener, -1);
    }

    /**
     * With limit -1, a single GET_RECORDS carries all records. Otherwise GET_RECORDS_INITIAL
     * carries up to limit titled records. Then GET_RECORDS carries a full load if the first list
     * reached the limit, or null if it did not. Example with limit 20: 12 titled records give
     * INITIAL(12) then GET_RECORDS null; 25 give the first 20, then all records. Failures are
     * reported as GET_RECORDS, even during the first query.
     */
    public void getRecordsLimited(final RecordManagerListener listener, final int limit) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // check for the limit, if -1 load all records at once, otherwise do 2 step initial/final result loading
                    final List<Record> listResultFull = loadRecords(limit);
                    if (-1 == limit) {
                        // perform normal getRecords behavior here
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.GET_RECORDS, listResultFull);
                            }
                        });
                    } else {
                        // send off the initial load stuff from the queried results using the limit
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.GET_RECORDS_INITIAL, listResultFull);
                            }
                        });

                        // the limited load may have left records out, so load all the records now
                        final List<Record> listResultFullLoad = (listResultFull.size() == limit) ? loadRecords(-1) : null;

                        // send off the full result load
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.GET_RECORDS , listResultFullLoad);
                            }
                        });
                    }
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.GET_RECORDS, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes a record, its fields and their subfields in one transaction. Returns RECORD_ADD for
     * an id of -1, RECORD_MODIFY otherwise, or OLD_RECORD_IGNORED. Ids of new rows are written
     * back into the record, field and subfield objects. Each failed insert, update or delete rolls
     * back, restores the record's lastModified to its value on entry, and throws
     * InvalidStateException.
     */
    private RecordEvent saveRecordInternal(Record record, boolean checkLastModified, boolean byUID) throws SubfieldLoadException {
        ensureOpen();

        RecordEvent recordEvent;

        boolean matchedByUid = false;

        // Import path. A stored record with the same uid is replaced only when the incoming
        // lastModified is strictly greater; equal or older returns OLD_RECORD_IGNORED before any
        // write. Example: with 1000 stored, an incoming 1200 takes the stored id and becomes an
        // update, while an incoming 1000 is ignored. With no uid match, the id stays as given.
        if (byUID){
            Cursor records_cursor = database.rawQuery("SELECT id, lastModified FROM records WHERE uid = ?", new String[]{record.getUid()});

            try {
                if (records_cursor.getCount() > 0) {
                    records_cursor.moveToFirst();

                    long id = records_cursor.getLong(0);
                    long lastModified = records_cursor.getLong(1);

                    if (record.getLastModified() > lastModified){
                        // continue
                        record.setId(id);
                        matchedByUid = true;
                    } else {
                        return RecordEvent.OLD_RECORD_IGNORED;
                    }
                }
            }
            finally {
                records_cursor.close();
            }
        }

        database.beginTransaction();

        // Decided after the uid lookup, so a matching uid turns an unsaved record into an update
        // of the existing row.
        boolean insert = ((-1 == record.getId()) ? true : false);

        ContentValues values = new ContentValues();

        values.put("favorite", record.isFavorite() ? 1 : 0);
        values.put("type", record.getType().ordinal());
        long previousLastModified = record.getLastModified();
        try {
        // When checkLastModified is false, or the record has no timestamp yet (-1), the current
        // Unix seconds are stamped. Otherwise the record's own time, such as an imported one, is
        // kept.
        if (!checkLastModified || -1 == previousLastModified) {
            record.setLastModified((System.currentTimeMillis() / 1000));
        }
        values.put("lastModified", record.getLastModified());
        values.put("uid", record.getUid());
        if (insert) {
            long row = database.insert("records", null, values);
            if (-1 == row) {
                database.endTransaction();
                record.setLastModified(previousLastModified);
                // Ending the transaction without setTransactionSuccessful discards everything
                // written in this call.
                throw new InvalidStateException("Insert of record failed!");
            }
            record.setId(row);
        } else {
            // The update has to match exactly one row; 0 means no stored record has this id.
            int rowCount = database.update("records", values, "id = ?", new String[] { Long.valueOf(record.getId()).toString() });
            if (1 != rowCount) {
                database.endTransaction();
                record.setLastModified(previousLastModified);
                throw new InvalidStateException("Update of record failed!");
            }

            // For an ordinary update, only the fields and subfields the record lists as removed
            // are deleted, each by id, and each delete must remove exactly one row. The lists are
            // cleared afterwards so the ids are not deleted again.
            if (!matchedByUid){
                for (Long fieldId : record.getRemovedFieldIds()) {
                    if (1 != database.delete("fields", "id = ?", new String[]{fieldId.toString()})) {
                        database.endTransaction();
                        record.setLastModified(previousLastModified);
                        throw new InvalidStateException("Delete of field failed!");
                    }
                }
                record.getRemovedFieldIds().clear();

                for (Field field : record.copyFields(false)) {
                    List<Long> subfieldIds = field.getDeletedSubfieldIds();
                    if (null != subfieldIds) {
                        for (Long subfieldId : subfieldIds) {
                            if (1 != database.delete("subfields", "id = ?", new String[]{subfieldId.toString()})) {
                                database.endTransaction();
                                record.setLastModified(previousLastModified);
                                throw new InvalidStateException("Delete of subfield failed!");
                            }
                        }
                        subfieldIds.clear();
                    }
                }
            }
            else{
                // A uid match replaces the stored tree: all fields of the stored record are
                // deleted, their subfields follow through the cascade, and the incoming fields are
                // then written.
                database.delete("fields", "recordId = ?", new String[]{Long.valueOf(record.getId()).toString()});
            }
        }

        // Fields are written after the record row, so record.getId() is set. A field with id -1 is
        // inserted; any other is updated by id and must match exactly one row.
        for (Field field : record.copyFields(false)) {
            boolean insertField = ((-1 == field.getId()) ? true : false);

            values = new ContentValues();

            values.put("recordId", record.getId());
            values.put("type", Field.toOrdinal(field.getType()));
            values.put("name", field.getName());
            values.put("value", field.getValue());

            if (insertField) {
                long row = database.insert("fields", null, values);
                if (-1 == row) {
                    database.endTransaction();
                    record.setLastModified(previousLastModified);
                    throw new InvalidStateException("Insert of field failed!");
                }
                field.setId(row);
            } else {
                int rowCount = database.update("fields", values, "id = ?", new String[] { Long.valueOf(field.getId()).toString() });
                if (1 != rowCount) {
                    database.endTransaction();
                    record.setLastModified(previousLastModified);
                    throw new InvalidStateException("Update of field failed!");
                }
            }

            // Subfields are written after their field, so field.getId() already holds the row id
            // for new fields. fillContentValues adds the value columns for the subfield's type.
            List<RecordField> subfieldList = field.collectSubfields(null, false);

            if (null != subfieldList && subfieldList.size() > 0) {
                for (RecordField subfield : subfieldList) {
                    boolean insertSubfield = ((-1 == subfield.getId()) ? true : false);

                    values = new ContentValues();

                    values.put("fieldId", field.getId());
                    values.put("type", RecordField.toOrdinal(subfield.getType()));

                    subfield.fillContentValues(values);

                    if (insertSubfield) {
                        long row = database.insert("subfields", null, values);
                        if (-1 == row) {
                            database.endTransaction();
                            record.setLastModified(previousLastModified);
                            throw new InvalidStateException("Insert of subfield failed!");
                        }
                        subfield.setId(row);
                    } else {
                        int rowCount = database.update("subfields", values, "id = ?", new String[] { Long.valueOf(subfield.getId()).toString() });
                        if (1 != rowCount) {
                            database.endTransaction();
                            record.setLastModified(previousLastModified);
                            throw new InvalidStateException("Update of subfield failed!");
                        }
                    }
                }
            }
        }

        // Commit. If an unexpected exception leaves the transaction open, the finally block ends
        // it without committing and restores lastModified.
        database.setTransactionSuccessful();
        database.endTransaction();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
                record.setLastModified(previousLastModified);
            }
        }

        // insert was fixed before any write, so an update matched by uid reports RECORD_MODIFY.
        recordEvent = insert ? RecordEvent.RECORD_ADD : RecordEvent.RECORD_MODIFY;

        return recordEvent;
    }

    /**
     * Plain save: the timestamp is refreshed and no uid matching takes place.
     */
    public void saveRecord(final Record record, final RecordManagerListener listener){
        saveRecordAsync(record, false, false, listener);
    }

    /**
     * Builds a new Record from the argument on the calling thread and saves that object on the
     * worker, so ids assigned by the save are set on it. The SAVE_RECORD response carries null.
     * Record listeners then get RECORD_ADD or RECORD_MODIFY with that object; an ignored older
     * record produces no event.
     */
    public void saveRecordAsync(Record record, final boolean checkLastModified, final boolean byUID, final RecordManagerListener listener) {
        final Record copy = new Record(record);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final RecordEvent recordEvent = saveRecordInternal(copy, checkLastModified, byUID);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.SAVE_RECORD, null);
                            if (recordEvent != RecordEvent.OLD_RECORD_IGNORED){
                                notifyRecordEvent(recordEvent, copy);
                            }
                        }
                    });
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.SAVE_RECORD, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Empties the records, fields and subfields tables in one transaction; metadata, the key files
     * and the key are kept. An SQLiteException rolls back and becomes InvalidStateException.
     */
    private void wipeRecordTables() throws SubfieldLoadException {
        ensureOpen();

        database.beginTransaction();
        try {
            database.execSQL("DELETE FROM records");
            database.execSQL("DELETE FROM fields");
            database.execSQL("DELETE FROM subfields");
        }
        catch (SQLiteException sqliteException) {
            database.endTransaction();
            throw new InvalidStateException("Wipe of records failed!");
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Reports WIPE_RECORDS with null, then sends RECORD_DELETE_ALL with a null record to record
     * listeners.
     */
    public void wipeRecords(final RecordManagerListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    wipeRecordTables();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.WIPE_RECORDS, null);
                            notifyRecordEvent(RecordEvent.RECORD_DELETE_ALL, null);
                        }
                    });
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.WIPE_RECORDS, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Deletes only the records row; its fields and subfields go through the cascade keys enabled
     * on the connection. Exactly one row has to be deleted. An unsaved record with id -1 does
     * nothing. Afterwards resetFieldIds is called on the record.
     */
    private void deleteRecordInternal(Record record) throws SubfieldLoadException {
        ensureOpen();

        if (-1 != record.getId()) {
            int deleteCount = database.delete("records", "id = ?", new String[]{Long.valueOf(record.getId()).toString() });
            if (1 > deleteCount) {
                throw new InvalidStateException("Delete of record failed!");
            }
            if (1 < deleteCount) {
                throw new InvalidStateException("Unexpected result from record deletion operation!");
            }
            record.resetFieldIds();
        }
    }

    /**
     * Works on the caller's record object itself. On the main thread the listener first gets
     * DELETE_RECORD, then record listeners get RECORD_DELETE with a Record built from it, and only
     * then is its id set to -1, so a later save inserts it as new.
     */
    public void deleteRecord(final Record record, final RecordManagerListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteRecordInternal(record);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.DELETE_RECORD, null);
                            notifyRecordEvent(RecordEvent.RECORD_DELETE, new Record(record));
                            record.setId(-1);
                        }
                    });
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.DELETE_RECORD, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs a one-value query and returns its first column. COUNT(*) returns one row even for an
     * empty table, so a result with no rows is raised as a RuntimeException.
     */
    private int countRows(String query) throws SubfieldLoadException {
        ensureOpen();

        Cursor recordCount_cursor;
        recordCount_cursor = database.rawQuery(query, null);

        try {
            if (recordCount_cursor.getCount() == 0) {
                throw new RuntimeException("Failed to count records in database!");
            } else {
                recordCount_cursor.moveToFirst();
                return recordCount_cursor.getInt(0);
            }
        } finally {
            recordCount_cursor.close();
        }
    }

    /**
     * Five counts in fixed positions: 0 all records, 1 favorites, 2 PASSWORD type, 3 NOTE type, 4
     * LIST type. Types are matched by enum ordinal. Example: one favorite password and two notes
     * give {3, 1, 1, 2, 0}.
     */
    private int[] getTotalCounts() throws SubfieldLoadException {
        ensureOpen();
        int[] result = new int[5];
        result[0] = countRows("SELECT COUNT(*) FROM records");
        result[1] = countRows("SELECT COUNT(*) FROM records WHERE favorite= 1");
        result[2] = countRows("SELECT COUNT(*) FROM records WHERE type=" + RecordType.PASSWORD.ordinal());
        result[3] = countRows("SELECT COUNT(*) FROM records WHERE type=" + RecordType.NOTE.ordinal());
        result[4] = countRows("SELECT COUNT(*) FROM records WHERE type=" + RecordType.LIST.ordinal());
        return result;
    }

    /**
     * Counts every row of one table and expects a single result row, as countRows does.
     */
    private int countTable(CountTarget countTarget) throws SubfieldLoadException {
        ensureOpen();

        Cursor recordCount_cursor;

        switch(countTarget){
            case FIELDS:
                recordCount_cursor = database.rawQuery("SELECT COUNT(*) FROM fields", null);
                break;
            case SUB_FIELDS:
                recordCount_cursor = database.rawQuery("SELECT COUNT(*) FROM subfields", null);
                break;
            default:
                recordCount_cursor = database.rawQuery("SELECT COUNT(*) FROM records", null);
        }

        try {
            if (recordCount_cursor.getCount() == 0) {
                throw new RuntimeException("Failed to count records in database!");
            } else {
                recordCount_cursor.moveToFirst();
                return recordCount_cursor.getInt(0);
            }
        } finally {
            recordCount_cursor.close();
        }
    }


    /**
     * Reports the int[5] from getTotalCounts under GET_TOTAL_COUNTS.
     */
    public void getTotalCountsAsync(RecordManagerListener listener){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final int[] fields = getTotalCounts();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse((listener), RecordManagerListener.RecordManagerOperation.GET_TOTAL_COUNTS, fields);
                        }
                    });
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException((listener), RecordManagerListener.RecordManagerOperation.GET_TOTAL_COUNTS, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reports the number of records rows as an Integer under GET_NUM_RECORDS.
     */
    public void getNumRecords(final RecordManagerListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final int count = countTable(CountTarget.RECORDS);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.GET_NUM_RECORDS, count);
                        }
                    });;
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.GET_NUM_RECORDS, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reports the number of fields rows as an Integer under GET_NUM_FIELDS.
     */
    public void getNumFields(final RecordManagerListener listener){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final int count = countTable(CountTarget.FIELDS);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.GET_NUM_FIELDS, count);
                        }
                    });;
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.GET_NUM_FIELDS, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reports the number of subfields rows as an Integer under GET_NUM_SUB_FIELDS.
     */
    public void getNumSubFields(final RecordManagerListener listener){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final int count = countTable(CountTarget.SUB_FIELDS);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.GET_NUM_SUB_FIELDS, count);
                        }
                    });;
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.GET_NUM_SUB_FIELDS, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the Unix-seconds value written by createTables and updated by tryChangePassword. Any
     * count of matching metadata rows other than one throws RuntimeException.
     */
    private long loadPasswordLastChangedTime() throws SubfieldLoadException {
        ensureOpen();

        Cursor metadata_cursor;

        metadata_cursor = database.rawQuery("SELECT integerValue" +
                        " FROM metadata" +
                        " WHERE name = ?",
            new String[]{ "password_last_changed_time" });

        try {
            if (1 != metadata_cursor.getCount()) {
                throw new RuntimeException("Failed to read password last changed time from metadata table! Row count: " + metadata_cursor.getCount());
            } else {
                metadata_cursor.moveToFirst();
                return metadata_cursor.getLong(0);
            }
        } finally {
            metadata_cursor.close();
        }
    }

    /**
     * Reports that time as a Long under GET_PASSWORD_LAST_CHANGED_TIME_SECONDS.
     */
    public void getPasswordLastChangedTime(final RecordManagerListener listener){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final long time = loadPasswordLastChangedTime();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResponse(listener, RecordManagerListener.RecordManagerOperation.GET_PASSWORD_LAST_CHANGED_TIME_SECONDS, time);
                        }
                    });
                }
                catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchException(listener, RecordManagerListener.RecordManagerOperation.GET_PASSWORD_LAST_CHANGED_TIME_SECONDS, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Called from main-thread runnables and notifies listeners in registration order. record is
     * null for DATABASE_WIPED and RECORD_DELETE_ALL.
     */
    private void notifyRecordEvent(RecordEvent event, Record record) {
        for (RecordListener listener : listeners) {
            listener.onRecordChanged(event, record);
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice. ArrayList.remove
     * then removes one occurrence per call.
     */
    public void addListener(RecordListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RecordListener listener) {
        listeners.remove(listener);
    }

    /**
     * Guard at the start of each synchronous data method. On a closed manager it throws
     * SubfieldLoadException, which the async wrappers report through
     * onRecordManagerAsyncException.
     */
    private void ensureOpen() throws SubfieldLoadException {
        if (null == database) {
            Log.w("RecordManager", "Attempt to perform operations with closed database");
            throw new SubfieldLoadException();
        }
    }

    /**
     * Returns an empty array when the salt cannot be read or written or when SCrypt.scrypt throws;
     * every caller treats length 0 as failure. An unknown version throws InvalidParameterException
     * instead. For a 32-byte result, Base64.DEFAULT gives 44 characters plus the trailing newline
     * it always appends, so the key is 45 chars. That newline is part of the database key.
     */
    private char[] deriveKeyChars (char[] password, int scryptVersion){
        byte[] salt = new byte[32];
        String saltPath = filePath("salt");
        // Scrypt cost per version: 1 uses 16384 and 2 uses 32768. Doubling N doubles both the time
        // and the memory of each derivation.
        int N;
        switch (scryptVersion) {
            case 1:
                N = 16384;
                break;
            case 2:
                N = 32768;
                break;
            default:
                Log.e("RecordManager", "getBase64CharsFromScrypt: Unknown scrypt version: " + scryptVersion);
                throw new InvalidParameterException("getBase64CharsFromScrypt: Unknown scrypt version: ");
        }
        boolean saltCreated = false;

        // Reusing the existing salt lets the same password derive the same key again. When no salt
        // exists, one is created here from fresh random bytes.
        if (saltExists()) {
            FileInputStream saltInputStream = null;
            try {
                Log.d("RecordManager", "Reading salt file");
                saltInputStream = new FileInputStream(saltPath);
                // Reads up to 32 bytes into salt.
                saltInputStream.read(salt);
            } catch (FileNotFoundException e) {
                Log.e("RecordManager", "getBase64CharsFromScrypt: Caught FileNotFoundException: " + e.toString());
                return new char[0];
            } catch (IOException e) {
                Log.e("RecordManager", "getBase64CharsFromScrypt: Caught IOException: " + e.toString());
                return new char[0];
            } finally {
                if (saltInputStream != null) {
                    try {
                        saltInputStream.close();
                    } catch (IOException innerException) {
                        Log.e("RecordManager", "getBase64CharsFromScrypt: Failed to close FileInputStream. Caught IOException: " + innerException.toString());
                    }
                }
            }
        } else {
            Log.d("RecordManager", "Generating salt file");
            // Fills all 32 salt bytes from SecureRandomUtils before they are written to the file.
            SecureRandomUtils.fillRandom(salt);
            FileOutputStream saltOutputStream = null;
            try {
                saltOutputStream = new FileOutputStream(saltPath);
                saltOutputStream.write(salt, 0, salt.length);
                // Marks the salt as new so that a scrypt failure below deletes it again.
                saltCreated = true;
            } catch (FileNotFoundException e) {
                Log.e("RecordManager", "getBase64CharsFromScrypt: Caught FileNotFoundException: " + e.toString());
                return new char[0];
            } catch (IOException e) {
                Log.e("RecordManager", "getBase64CharsFromScrypt: Caught IOException: " + e.toString());
                try {
                    saltOutputStream.close();
                } catch (IOException innerException) {
                    Log.e("RecordManager", "getBase64CharsFromScrypt: Failed to close FileOutputStream. Caught IOException: " + innerException.toString());
                    saltOutputStream = null;
                }

                // Undo changes

                if (!deleteSalt()) {
                    Log.e("RecordManager", "getBase64CharsFromScrypt: Failed to delete salt file after write failure!");
                }

                return new char[0];
            } finally {
                if (saltOutputStream != null) {
                    try {
                        saltOutputStream.close();
                    } catch (IOException e) {
                        Log.e("RecordManager", "getBase64CharsFromScrypt: Failed to close FileOutputStream. Caught IOException: " + e.toString());
                    }
                }
            }
        }

        // run SCrypt with newly generated or retrieved salt

        byte[] scryptHash;
        try {
            // Runs scrypt with N from the version, r = 8, p = 1 and a 32-byte output. The password
            // chars are encoded as UTF-8 first, so the same password gives the same input bytes on
            // every device.
            scryptHash = SCrypt.scrypt(new String(password).getBytes(Charset.forName("UTF-8")), salt, N, 8, 1, 32);
        }
        catch (GeneralSecurityException gse) {
            Log.e("RecordManager", "getBase64CharsFromScrypt: GeneralSecurityException caught when running scrypt: " + gse.toString());

            if (saltCreated) {
                if (!deleteSalt()) {
                    Log.e("RecordManager", "getBase64CharsFromScrypt: Failed to delete salt file after scrypt failure!");
                }
            }

            return new char[0];
        }

        // convert to base64
        return Base64.encodeToString(scryptHash, Base64.DEFAULT).toCharArray();
    }

    public boolean saltExists() {
        return fileFor("salt").exists();
    }

    private boolean deleteSalt(){
        return fileFor("salt").delete();
    }

    /**
     * Example: with files directory /data/files and subDirectory "/work", the name "salt" gives
     * /data/files/work/salt. The shared instance's empty subDirectory gives /data/files/salt.
     */
    private String filePath(String name) {
        return context.getFilesDir().getAbsolutePath() + subDirectory + File.separator + name;
    }

    private File fileFor(String name) {
        return new File(filePath(name));
    }

    private File databaseFile() {
        return fileFor("records.db");
    }

    private File saltFile() {
        return fileFor("salt");
    }

    private File scryptVersionFile() {
        return fileFor("scrypt_version");
    }

    private boolean deleteScryptVersionFile(){
        return fileFor("scrypt_version").delete();
    }

    /**
     * Returns the four files of a backup: database, salt, marker and settings backup. Calling it
     * writes the settings backup as a side effect. For a cost-1 store the marker entry names a
     * file that does not exist. The context parameter is used only for settings.
     */
    public File[] getDatabaseFiles(Context context, ExportSettings exportSettings) {
        return new File[]{
                databaseFile(),
                saltFile(),
                scryptVersionFile(),
                backupSettingsFile(context, exportSettings)
        };
    }

    /**
     * Writes the current settings through SettingsBackup, then returns the file that
     * SettingsBackup reports for them.
     */
    private static File backupSettingsFile(Context context,ExportSettings exportSettings) {
        SettingsBackup.backupSettings(context,exportSettings);
        return restoreSettingsFile(context);
    }

    private static File restoreSettingsFile(Context context) {
        return SettingsBackup.getSettingsFile(context);
    }

    /**
     * Built from the files directory without subDirectory, so every manager shares one restore
     * folder.
     */
    private static String restoreFolderPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + RESTORE_FOLDER_NAME;
    }

    private static File restoreFolder(Context context) {
        return new File(restoreFolderPath(context));
    }

    /**
     * Ensures the restore folder exists and returns a File inside it; the file itself is not
     * created. Returns null when the folder cannot be made.
     */
    public static File getRestoreFile(Context context, String filename) {
        File restoreFolder = restoreFolder(context);
        if (!restoreFolder.exists()) {
            Log.d("RecordManager", "creating directory...");
            if (!restoreFolder.mkdir()) {
                Log.e("RecordManager", "Unable to create restore directory");
                return null;
            } else {
                Log.d("RecordManager", "Restore directory created");
            }
        }
        return new File(context.getFilesDir().getAbsolutePath() + RESTORE_FOLDER_NAME + File.separator + filename);
    }

    /**
     * Deletes the direct entries of the restore folder, last one first. A failed delete or
     * SecurityException is logged and the loop continues; nothing is thrown.
     */
    public static void cleanupRestoreFolder(Context context) {
        try {
            File folder = restoreFolder(context);
            if (folder.isDirectory()) {
                File[] files = folder.listFiles();
                if (files != null) {
                    for (int fileIndex = files.length - 1; fileIndex >= 0; --fileIndex) {
                        try {
                            if (!files[fileIndex].delete()) {
                                Log.e("RecordManager", "failed to delete file: " + files[fileIndex].toString());
                            }
                        } catch (SecurityException e) {
                            Log.e("RecordManager", "failed to delete file: " + files[fileIndex].toString(), e);
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            Log.e("RecordManager", "cleanupAfterDelete failed", e);
        }
    }

    public static boolean restoreBackup(Context context)
    {
        // Copies every entry of the restore folder into the files directory root, ignoring any
        // subDirectory. A false result from copyDirectory is logged and returned.
        if (!copyDirectory(restoreFolderPath(context),context.getFilesDir().getAbsolutePath())) {
            Log.e("RecordManager", "restoreBackup: Failed to copy restore files!");
            return false;
        }
        return true;
    }

    /**
     * Checks that the staged backup is complete: records.db and salt are non-empty, the
     * scrypt_version marker exists and is empty, and the settings backup exists. A staged cost-1
     * backup without the marker therefore fails.
     */
    public static boolean verifyRestoreFolder(Context context) {
        String restoreFolderPath = restoreFolderPath(context);
        File dbFile = new File(restoreFolderPath + File.separator + "records.db");
        if (!dbFile.exists() || dbFile.length() <= 0) {
            Log.e("RecordManager", "verifyRestoreFolder: DB file missing or wrong length");
            return false;
        }
        File saltFile = new File(restoreFolderPath + File.separator + "salt");
        if (!saltFile.exists() || saltFile.length() <= 0) {
            Log.e("RecordManager", "verifyRestoreFolder: salt file missing or wrong length");
            return false;
        }
        // The marker is made with createNewFile and holds no content, so any bytes in it mean this
        // class did not write it.
        File scryptVerFile = new File(restoreFolderPath + File.separator + "scrypt_version");
        //NOTE!!! the scrypt file has length 0
        if (!scryptVerFile.exists() || scryptVerFile.length() != 0) {
            Log.e("RecordManager", "verifyRestoreFolder: scrypt file missing or wrong length");
            return false;
        }
        File settingsFile = new File(SettingsBackup.getBackupPath(context));
        if (!settingsFile.exists()) {
            Log.e("RecordManager", "verifyRestoreFolder: settings file missing");
            return false;
        }
        return true;
    }

    /**
     * Copies each direct entry of sourcePath into targetPath under the same name. A missing source
     * folder, or a failure on any entry, is logged and returns false; files already copied stay in
     * place.
     */
    public static boolean copyDirectory(String sourcePath, String targetPath){
        boolean success = false;
        try {
            File sourceDir = new File(sourcePath);
            File targetDir = new File(targetPath);
            String[] fileList = sourceDir.list();
            int fileCount = fileList.length;
            for (int fileIndex = 0; fileIndex < fileCount; ++fileIndex) {
                copyFile(new File(sourceDir,fileList[fileIndex]), new File(targetDir, fileList[fileIndex]));
            }
            success = true;
        }
        catch (Exception e){
            Log.e("RecordManager", "copyDirectory failed: " + e.toString());
        }


        return success;
    }

    /**
     * Overwrites dst with the full content of src, creating parent folders and the file when
     * needed. Closing the channels also closes their streams. Exceptions go to the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();

        if (!dst.exists()) {
            dst.createNewFile();
        }
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Total bytes of the database, salt and settings file. File.length returns 0 for a missing
     * file, so an unset store adds nothing. The empty marker and the counter file are not counted.
     */
    public long getStorageSize(Context context) {
        File dbFile = fileFor("records.db");
        File saltFile = fileFor("salt");
        long dbLen = dbFile.length();
        long saltLen = saltFile.length();
        long settingsLen = SettingsBackup.getSettingsFileLength(context);
        return dbLen + saltLen + settingsLen;
    }
}
