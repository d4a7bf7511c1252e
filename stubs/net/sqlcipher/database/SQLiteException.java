/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (android-database-sqlcipher).
 * The stand-in SQLiteDatabase throws it for a wrong key and for every platform SQLite error it
 * hands on, as SQLCipher does.
 */
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
