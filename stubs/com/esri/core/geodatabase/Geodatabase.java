// Stand-in for com.esri.core.geodatabase.Geodatabase (ArcGIS Runtime SDK 10.2): a mobile
// geodatabase file. The stand-in file is plain SQLite: the catalogue table GDB_FeatureTables
// (TableName, LayerName, GeometryType, WKID) lists the feature tables, whose SHAPE column holds WKT.
package com.esri.core.geodatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Geodatabase {

    private final String path;
    private final List<GeodatabaseFeatureTable> tables = new ArrayList<GeodatabaseFeatureTable>();

    /** Reads the catalogue; throws FileNotFoundException when there is no such file. */
    public Geodatabase(String path) throws FileNotFoundException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        this.path = file.getAbsolutePath();
        try (Connection connection = connect();
             ResultSet rs = connection.createStatement().executeQuery(
                     "SELECT TableName, LayerName, GeometryType, WKID FROM GDB_FeatureTables ORDER BY rowid")) {
            while (rs.next()) {
                Object wkid = rs.getObject(4);
                tables.add(new GeodatabaseFeatureTable(this, rs.getString(1), rs.getString(2),
                        rs.getString(3), wkid == null ? 0 : ((Number) wkid).intValue()));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Not a readable geodatabase: " + path, e);
        }
    }

    /** A new connection to the file; each read opens its own, so tables work from any thread. */
    Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + path);
    }

    public String getPath() {
        return path;
    }

    public List<GeodatabaseFeatureTable> getGeodatabaseTables() {
        return tables;
    }

    /** Nothing is held open between reads, so there is nothing to release. */
    public void dispose() {
    }
}
