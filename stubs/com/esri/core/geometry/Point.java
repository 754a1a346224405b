// Stand-in for com.esri.core.geometry.Point (ArcGIS Runtime SDK 10.2): an x/y pair; a new Point()
// is empty (NaN coordinates).
package com.esri.core.geometry;

public class Point extends Geometry {

    private double x = Double.NaN, y = Double.NaN;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setX(double x) {
        this.x = x;
        stateFlag++;
    }

    public void setY(double y) {
        this.y = y;
        stateFlag++;
    }

    public void setXY(double x, double y) {
        setX(x);
        setY(y);
    }

    @Override
    public Type getType() {
        return Type.POINT;
    }

    @Override
    public void queryEnvelope(Envelope envelope) {
        envelope.setEmpty();
        envelope.merge(this);
    }

    @Override
    public boolean isEmpty() {
        return Double.isNaN(x) || Double.isNaN(y);
    }
}
