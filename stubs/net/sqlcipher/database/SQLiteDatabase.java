/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (android-database-sqlcipher),
 * whose native code runs only on Android devices. It hands every call on to the platform's
 * android.database.sqlite.SQLiteDatabase and keeps SQLCipher's key rules:
 * - a database opens only with the key it was created with; another key fails with
 *   SQLiteException ("file is not a database");
 * - changePassword (SQLCipher's rekey) replaces that key.
 * The key check travels inside the database file itself: the table sqlcipher_key_check holds a
 * random salt and the SHA-256 hash of salt and key, so a copied or restored database still opens
 * only with its own key.
 *
 * THE FILE IS NOT ENCRYPTED. The records are stored as plain SQLite, and anyone who can read the
 * file can read them; only the key check is kept.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteDatabase.OpenParams;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    private static final String KEY_TABLE = "sqlcipher_key_check";

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * SQLCipher loads its native libraries here; the platform SQLite needs nothing loaded.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Creates the file if it is missing; a new database takes this key.
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, char[] password, CursorFactory factory, Object databaseHook) {
        return open(path, password, factory, OPEN_READWRITE | android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    public static SQLiteDatabase openDatabase(String path, char[] password, CursorFactory factory, int flags, Object databaseHook) {
        return open(path, password, factory, flags);
    }

    /**
     * Rollback journal as SQLCipher uses, not the platform's write-ahead log, so the database file
     * alone holds every committed change (the cloud backup copies that file alone).
     */
    private static SQLiteDatabase open(String path, char[] password, CursorFactory factory, int flags) {
        SQLiteDatabase opened;
        try {
            opened = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(new File(path),
                    new OpenParams.Builder().setOpenFlags(flags).setCursorFactory(factory).setJournalMode("DELETE").build()));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
        try {
            opened.checkKey(password, (flags & OPEN_READONLY) == 0);
        } catch (RuntimeException e) {
            opened.database.close();
            throw (e instanceof SQLiteException) ? e : new SQLiteException(e);
        }
        return opened;
    }

    /**
     * A database without the key table takes this key if it holds no tables yet (a new file). One
     * that already holds tables was not keyed here and is refused, as SQLCipher refuses a plain
     * SQLite file.
     */
    private void checkKey(char[] password, boolean writable) {
        boolean keyed = false;
        boolean hasTables = false;
        android.database.Cursor tables = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite!_%' ESCAPE '!' AND name != 'android_metadata'", null);
        try {
            while (tables.moveToNext()) {
                hasTables = true;
                keyed |= KEY_TABLE.equals(tables.getString(0));
            }
        } finally {
            tables.close();
        }

        if (!keyed) {
            if (hasTables) {
                throw new SQLiteException("file is not a database");
            }
            if (writable) {
                database.execSQL("CREATE TABLE " + KEY_TABLE + " (salt BLOB NOT NULL, hash BLOB NOT NULL)");
                writeKey(password);
            }
            return;
        }

        android.database.Cursor key = database.rawQuery("SELECT salt, hash FROM " + KEY_TABLE, null);
        try {
            if (!key.moveToFirst() || !MessageDigest.isEqual(key.getBlob(1), hash(key.getBlob(0), password))) {
                throw new SQLiteException("file is not a database");
            }
        } finally {
            key.close();
        }
    }

    private void writeKey(char[] password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        ContentValues values = new ContentValues();
        values.put("salt", salt);
        values.put("hash", hash(salt, password));

        database.beginTransaction();
        try {
            database.delete(KEY_TABLE, null, null);
            database.insertOrThrow(KEY_TABLE, null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private static byte[] hash(byte[] salt, char[] password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(new String(password).getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * SQLCipher's rekey: from now on the database opens only with the new key.
     */
    public void changePassword(char[] password) {
        try {
            writeKey(password);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void execSQL(String sql) {
        try {
            database.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new KeyedCursor(database.rawQuery(sql, selectionArgs));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return database.insert(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return database.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return database.delete(table, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void beginTransaction() {
        try {
            database.beginTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public boolean inTransaction() {
        return database.inTransaction();
    }

    public void endTransaction() {
        try {
            database.endTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void close() {
        database.close();
    }

    private static final class KeyedCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        KeyedCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
