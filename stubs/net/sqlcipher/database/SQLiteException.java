/*
 * Stand-in for net.sqlcipher.database.SQLiteException (SQLCipher for Android): the error a failed
 * open or query throws; a wrong key gives "file is not a database".
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String message) {
        super(message);
    }
}
