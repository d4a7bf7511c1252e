/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (android-database-sqlcipher), which extends the
 * platform cursor. The stand-in net.sqlcipher.database.SQLiteDatabase hands out platform SQLite
 * cursors through it.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
