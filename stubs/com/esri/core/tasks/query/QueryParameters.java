// Stand-in for com.esri.core.tasks.query.QueryParameters (ArcGIS Runtime SDK 10.2): the filter and
// output options of a feature-table query.
package com.esri.core.tasks.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.SpatialRelationship;

public class QueryParameters {

    private String where;
    private String[] outFields = {"*"};
    private boolean returnGeometry = true;
    private SpatialReference outSpatialReference;
    private Geometry geometry;
    private SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;

    public String getWhere() {
        return where;
    }

    /** An SQL condition on the table's columns. */
    public void setWhere(String where) {
        this.where = where;
    }

    public String[] getOutFields() {
        return outFields;
    }

    public void setOutFields(String[] outFields) {
        this.outFields = outFields;
    }

    public boolean isReturnGeometry() {
        return returnGeometry;
    }

    public void setReturnGeometry(boolean returnGeometry) {
        this.returnGeometry = returnGeometry;
    }

    public SpatialReference getOutSpatialReference() {
        return outSpatialReference;
    }

    public void setOutSpatialReference(SpatialReference outSpatialReference) {
        this.outSpatialReference = outSpatialReference;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /** A geometry, in the table's spatial reference, that features must relate to. */
    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public SpatialRelationship getSpatialRelationship() {
        return spatialRelationship;
    }

    public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
        this.spatialRelationship = spatialRelationship;
    }
}
