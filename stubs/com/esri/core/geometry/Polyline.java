// Stand-in for com.esri.core.geometry.Polyline (ArcGIS Runtime SDK 10.2): open paths.
package com.esri.core.geometry;

public class Polyline extends MultiPath {

    @Override
    boolean isClosed() {
        return false;
    }

    @Override
    public Type getType() {
        return Type.POLYLINE;
    }
}
