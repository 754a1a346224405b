// Stand-in for com.esri.core.geometry.SpatialReference (ArcGIS Runtime SDK 10.2): a coordinate
// system known by its well-known id (EPSG code); projections are done by GeometryEngine.
package com.esri.core.geometry;

public class SpatialReference {

    public static final int WKID_WGS84 = 4326;

    private final int id;

    private SpatialReference(int id) {
        this.id = id;
    }

    public static SpatialReference create(int wkid) {
        return new SpatialReference(wkid);
    }

    public int getID() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpatialReference && ((SpatialReference) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
