// Stand-in for com.esri.core.geometry.Geometry (ArcGIS Runtime SDK 10.2): base of the geometries,
// planar measures in the units of the coordinates.
package com.esri.core.geometry;

public abstract class Geometry {

    public enum Type { POINT, LINE, ENVELOPE, POLYLINE, POLYGON }

    /** 0 until the first edit; counts edits afterwards. */
    int stateFlag;

    public abstract Type getType();

    /** Sets the given envelope to the bounds of this geometry (empty for an empty geometry). */
    public abstract void queryEnvelope(Envelope envelope);

    public abstract boolean isEmpty();

    public double calculateArea2D() {
        return 0;
    }

    public double calculateLength2D() {
        return 0;
    }

    public int getStateFlag() {
        return stateFlag;
    }
}
