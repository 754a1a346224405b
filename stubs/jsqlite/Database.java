/*
 * Stand-in for jsqlite.Database of the SpatiaLite Java binding (jsqlite), whose native part is
 * Android-only: a JDBC connection (sqlite-jdbc) with Debian's mod_spatialite loaded.
 */
package jsqlite;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;

public class Database {
    private Connection connection;

    /**
     * Opens the file with the Constants.SQLITE_OPEN_* flags in mode (1 read-only, 2 read/write,
     * 2|4 read/write and create) and loads SpatiaLite.
     */
    public void open(String path, int mode) throws Exception {
        SQLiteConfig config = new SQLiteConfig();
        if ((mode & Constants.SQLITE_OPEN_READWRITE) == 0) {
            config.setReadOnly(true);
        }
        if ((mode & Constants.SQLITE_OPEN_CREATE) == 0) {
            config.resetOpenMode(SQLiteOpenMode.CREATE);
        }
        config.enableLoadExtension(true);
        try {
            connection = config.createConnection("jdbc:sqlite:" + path);
            exec("SELECT load_extension('mod_spatialite')", null);
        } catch (SQLException | Exception e) {
            close();
            throw new Exception(e.getMessage());
        }
    }

    public Stmt prepare(String sql) throws Exception {
        try {
            return new Stmt(open().prepareStatement(sql));
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Runs one or more ';'-separated statements, discarding any rows. The callback that receives
     * rows in jsqlite is not supported: callers pass null.
     */
    public void exec(String sql, Object callback) throws Exception {
        // One transaction per call: SpatiaLite's metadata set-up is thousands of inserts, which
        // take half a minute on a desktop file system when each one commits on its own.
        Connection c = open();
        try (Statement statement = c.createStatement()) {
            c.setAutoCommit(false);
            statement.executeUpdate(sql);
            c.commit();
        } catch (SQLException e) {
            try {
                c.rollback();
            } catch (SQLException ignored) {
            }
            throw new Exception(e.getMessage());
        } finally {
            try {
                c.setAutoCommit(true);
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Makes the file a SpatiaLite database: creates the spatial metadata tables unless they exist.
     */
    public void spatialite_create() throws Exception {
        exec("SELECT CASE WHEN CheckSpatialMetaData() = 0 THEN InitSpatialMetadata() END", null);
    }

    public void close() throws Exception {
        try {
            if (connection != null) {
                connection.close();
            }
            connection = null;
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    private Connection open() throws Exception {
        if (connection == null) {
            throw new Exception("database not open");
        }
        return connection;
    }
}
