// Stand-in for com.esri.core.geometry.Polygon (ArcGIS Runtime SDK 10.2): rings whose closing
// segment is implied.
package com.esri.core.geometry;

public class Polygon extends MultiPath {

    @Override
    boolean isClosed() {
        return true;
    }

    @Override
    public Type getType() {
        return Type.POLYGON;
    }

    /**
     * Shoelace formula over every ring. Rings of opposite orientation subtract (holes), and the
     * result is the absolute value, so the drawing direction does not matter.
     */
    @Override
    public double calculateArea2D() {
        double twiceArea = 0;
        for (int i = 0; i < getPathCount(); i++) {
            int start = getPathStart(i), size = getPathSize(i);
            for (int j = 0; j < size; j++) {
                Point a = getPoint(start + j), b = getPoint(start + (j + 1) % size);
                twiceArea += a.getX() * b.getY() - b.getX() * a.getY();
            }
        }
        return Math.abs(twiceArea) / 2;
    }
}
