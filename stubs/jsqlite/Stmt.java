/*
 * Stand-in for jsqlite.Stmt of the SpatiaLite Java binding (jsqlite): a prepared statement over
 * JDBC. Parameters are bound 1-based, columns are read 0-based.
 */
package jsqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Stmt {
    private final PreparedStatement statement;
    private ResultSet rows;

    Stmt(PreparedStatement statement) {
        this.statement = statement;
    }

    public void bind(int position, String value) throws Exception {
        try {
            statement.setString(position, value);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Runs the statement on the first call; returns true while there is a current row.
     */
    public boolean step() throws Exception {
        try {
            if (rows == null) {
                if (!statement.execute()) {
                    return false;
                }
                rows = statement.getResultSet();
            }
            return rows.next();
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public int column_int(int column) throws Exception {
        try {
            return rows.getInt(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public String column_string(int column) throws Exception {
        try {
            return rows.getString(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    /** The value as Integer, Long, Double, String or byte[]; null for SQL NULL. */
    public Object column(int column) throws Exception {
        try {
            return rows.getObject(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public void close() throws Exception {
        try {
            statement.close();
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }
}
