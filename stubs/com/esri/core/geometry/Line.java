// Stand-in for com.esri.core.geometry.Line (ArcGIS Runtime SDK 10.2): a single segment from a
// start to an end point.
package com.esri.core.geometry;

public class Line extends Geometry {

    private final Point start = new Point(), end = new Point();

    public void setStart(Point p) {
        start.setXY(p.getX(), p.getY());
    }

    public void setEnd(Point p) {
        end.setXY(p.getX(), p.getY());
    }

    @Override
    public Type getType() {
        return Type.LINE;
    }

    @Override
    public void queryEnvelope(Envelope envelope) {
        envelope.setEmpty();
        envelope.merge(start);
        envelope.merge(end);
    }

    @Override
    public boolean isEmpty() {
        return start.isEmpty() || end.isEmpty();
    }

    @Override
    public double calculateLength2D() {
        return Math.hypot(end.getX() - start.getX(), end.getY() - start.getY());
    }
}
