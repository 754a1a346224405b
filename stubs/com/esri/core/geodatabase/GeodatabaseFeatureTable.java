// Stand-in for com.esri.core.geodatabase.GeodatabaseFeatureTable (ArcGIS Runtime SDK 10.2): one
// table of a stand-in geodatabase file; every column but SHAPE (WKT) is an attribute.
package com.esri.core.geodatabase;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.WktParser;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Graphic;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class GeodatabaseFeatureTable extends FeatureTable {

    private final Geodatabase geodatabase;
    private final String tableName, layerName, geometryType;
    private final int wkid;
    private Envelope extent;

    GeodatabaseFeatureTable(Geodatabase geodatabase, String tableName, String layerName, String geometryType, int wkid) {
        this.geodatabase = geodatabase;
        this.tableName = tableName;
        this.layerName = layerName;
        this.geometryType = geometryType;
        this.wkid = wkid;
    }

    public boolean hasGeometry() {
        return geometryType != null;
    }

    public String getFeatureServiceLayerName() {
        return layerName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public SpatialReference getSpatialReference() {
        return hasGeometry() ? SpatialReference.create(wkid) : null;
    }

    @Override
    public synchronized Envelope getExtent() {
        if (extent == null) {
            Envelope bounds = new Envelope();
            try {
                for (Graphic feature : select(new QueryParameters())) {
                    Envelope featureBounds = new Envelope();
                    if (feature.getGeometry() != null) {
                        feature.getGeometry().queryEnvelope(featureBounds);
                        bounds.merge(featureBounds);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            extent = bounds;
        }
        Envelope copy = new Envelope();
        copy.merge(extent);
        return copy;
    }

    /**
     * Runs the query on the calling thread: the callback has been called when this returns, and the
     * returned Future is already complete.
     */
    @Override
    public Future<FeatureResult> queryFeatures(QueryParameters query, CallbackListener<FeatureResult> callback) {
        CompletableFuture<FeatureResult> future = new CompletableFuture<FeatureResult>();
        try {
            future.complete(new FeatureResult(select(query)));
        } catch (Exception e) {
            future.completeExceptionally(e);
            if (callback != null) {
                callback.onError(e);
            }
            return future;
        }
        if (callback != null) {
            callback.onCallback(future.getNow(null));
        }
        return future;
    }

    /**
     * SELECT * FROM the table WHERE the query's condition; then the query geometry test, and
     * projection to the out spatial reference.
     */
    private List<Graphic> select(QueryParameters query) throws SQLException {
        List<Graphic> features = new ArrayList<Graphic>();
        String sql = "SELECT * FROM " + tableName;
        if (query.getWhere() != null && !query.getWhere().trim().isEmpty()) {
            sql += " WHERE " + query.getWhere();
        }
        try (Connection connection = geodatabase.connect();
             ResultSet rs = connection.createStatement().executeQuery(sql)) {
            ResultSetMetaData columns = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> attributes = new LinkedHashMap<String, Object>();
                Geometry geometry = null;
                // Every column but SHAPE becomes an attribute, whatever out fields the query
                // names; the library returns only the requested fields.
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    if (columns.getColumnName(i).equalsIgnoreCase("SHAPE")) {
                        String wkt = rs.getString(i);
                        geometry = wkt == null ? null : WktParser.parse(wkt);
                    } else {
                        attributes.put(columns.getColumnName(i), rs.getObject(i));
                    }
                }
                if (query.getGeometry() != null
                        && (geometry == null || !matches(geometry, query.getGeometry(), query.getSpatialRelationship()))) {
                    continue;
                }
                if (!query.isReturnGeometry()) {
                    geometry = null;
                } else if (geometry != null && query.getOutSpatialReference() != null) {
                    geometry = GeometryEngine.project(geometry, getSpatialReference(), query.getOutSpatialReference());
                }
                features.add(new Graphic(geometry, null, attributes));
            }
        }
        return features;
    }

    /**
     * A polygon feature matches a query point inside it (even-odd rule over all rings). Otherwise
     * the bounds are compared: WITHIN needs the feature's bounds inside the query's, the other
     * relationships need them to overlap.
     */
    private static boolean matches(Geometry feature, Geometry query, SpatialRelationship relationship) {
        if (feature instanceof Polygon && query instanceof Point && relationship != SpatialRelationship.WITHIN) {
            return contains((Polygon) feature, (Point) query);
        }
        // Apart from the polygon-contains-point case, relationships are decided on bounding boxes
        // only, so a feature can match when its exact geometry does not; the library tests the
        // exact geometries for each relationship.
        Envelope f = new Envelope(), q = new Envelope();
        feature.queryEnvelope(f);
        query.queryEnvelope(q);
        if (relationship == SpatialRelationship.WITHIN) {
            return q.contains(f);
        }
        return f.getXMin() <= q.getXMax() && q.getXMin() <= f.getXMax()
                && f.getYMin() <= q.getYMax() && q.getYMin() <= f.getYMax();
    }

    private static boolean contains(Polygon polygon, Point p) {
        boolean inside = false;
        for (int i = 0; i < polygon.getPathCount(); i++) {
            int start = polygon.getPathStart(i), size = polygon.getPathSize(i);
            for (int j = 0, k = size - 1; j < size; k = j++) {
                Point a = polygon.getPoint(start + j), b = polygon.getPoint(start + k);
                if ((a.getY() > p.getY()) != (b.getY() > p.getY())
                        && p.getX() < (b.getX() - a.getX()) * (p.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }
}
