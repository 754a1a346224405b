/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper (SQLCipher for Android), whose native part
 * is Android-only: opens the file at an absolute path through sqlite-jdbc with SQLCipher
 * encryption, checks the key at once and keeps user_version at the helper's version.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.sqlite.SQLiteConfig;

public abstract class SQLiteOpenHelper {
    private final String path;
    private final int version;
    private SQLiteDatabase database;

    /** name is the database file's absolute path. */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.path = name;
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** Opens read/write when the file can be written, otherwise read-only. */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        if (database != null && database.isOpen()) {
            return database;
        }
        File file = new File(path);
        return open(password, file.exists() && !file.canWrite());
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            return database;
        }
        return open(password, false);
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    /**
     * An empty password opens a plain file. A wrong key fails here with "file is not a database".
     */
    private SQLiteDatabase open(String password, boolean readOnly) {
        String url = "jdbc:sqlite:" + path;
        if (!password.isEmpty()) {
            url = "jdbc:sqlite:file:" + path + "?cipher=sqlcipher&legacy=4&key="
                    + URLEncoder.encode(password, StandardCharsets.UTF_8);
        }
        SQLiteConfig config = new SQLiteConfig();
        if (readOnly) {
            config.setReadOnly(true);
        }
        SQLiteDatabase db;
        try {
            db = new SQLiteDatabase(config.createConnection(url), readOnly);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
        try {
            // SQLCipher reads the first page on open, so a wrong key fails at once.
            db.rawQuery("SELECT count(*) FROM sqlite_master", null).close();
            if (!readOnly) {
                Cursor cursor = db.rawQuery("PRAGMA user_version", null);
                cursor.moveToFirst();
                int current = cursor.getInt(0);
                cursor.close();
                if (current != version) {
                    if (current == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, current, version);
                    }
                    db.execSQL("PRAGMA user_version = " + version);
                }
            }
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = db;
        return db;
    }
}
