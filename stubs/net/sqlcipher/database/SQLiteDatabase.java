/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase (SQLCipher for Android), whose native part is
 * Android-only: a JDBC connection (sqlite-jdbc with SQLCipher encryption). Query results are
 * copied into a MatrixCursor.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLiteDatabase {
    /** Unused: kept for the SQLiteOpenHelper constructor signature. */
    public interface CursorFactory {
    }

    private final Connection connection;
    private final boolean readOnly;

    SQLiteDatabase(Connection connection, boolean readOnly) {
        this.connection = connection;
        this.readOnly = readOnly;
    }

    /** The JDBC driver carries its own native library: nothing to load. */
    public static void loadLibs(Context context) {
    }

    /**
     * Runs a query with args bound as strings. Values come back as Long, Double, String, byte[]
     * or null, as Android's cursor stores them.
     */
    public Cursor rawQuery(String sql, String[] args) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; args != null && i < args.length; i++) {
                statement.setString(i + 1, args[i]);
            }
            ResultSet rows = statement.executeQuery();
            ResultSetMetaData meta = rows.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnLabel(i + 1);
            }
            MatrixCursor cursor = new MatrixCursor(names);
            while (rows.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = rows.getObject(i + 1);
                    if (row[i] instanceof Integer) {
                        row[i] = Long.valueOf((Integer) row[i]);
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void execSQL(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public boolean isOpen() {
        try {
            return !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }
}
