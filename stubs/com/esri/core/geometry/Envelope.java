// Stand-in for com.esri.core.geometry.Envelope (ArcGIS Runtime SDK 10.2): an axis-aligned
// rectangle; a new Envelope() is empty and merging grows it.
package com.esri.core.geometry;

public class Envelope extends Geometry {

    private double xmin = Double.NaN, ymin = Double.NaN, xmax = Double.NaN, ymax = Double.NaN;

    public Envelope() {
    }

    public Envelope(double xmin, double ymin, double xmax, double ymax) {
        setCoords(xmin, ymin, xmax, ymax);
    }

    public void setCoords(double xmin, double ymin, double xmax, double ymax) {
        this.xmin = Math.min(xmin, xmax);
        this.ymin = Math.min(ymin, ymax);
        this.xmax = Math.max(xmin, xmax);
        this.ymax = Math.max(ymin, ymax);
        stateFlag++;
    }

    public void setEmpty() {
        xmin = ymin = xmax = ymax = Double.NaN;
        stateFlag++;
    }

    public double getXMin() {
        return xmin;
    }

    public double getYMin() {
        return ymin;
    }

    public double getXMax() {
        return xmax;
    }

    public double getYMax() {
        return ymax;
    }

    public double getWidth() {
        return isEmpty() ? 0 : xmax - xmin;
    }

    public double getHeight() {
        return isEmpty() ? 0 : ymax - ymin;
    }

    public Point getCenter() {
        return isEmpty() ? new Point() : new Point((xmin + xmax) / 2, (ymin + ymax) / 2);
    }

    /** True when the other envelope lies inside this one (edges may touch). */
    public boolean contains(Envelope other) {
        return !isEmpty() && !other.isEmpty() && other.xmin >= xmin && other.xmax <= xmax
                && other.ymin >= ymin && other.ymax <= ymax;
    }

    public boolean contains(Point p) {
        return !isEmpty() && !p.isEmpty() && p.getX() >= xmin && p.getX() <= xmax
                && p.getY() >= ymin && p.getY() <= ymax;
    }

    public void merge(Envelope other) {
        if (other.isEmpty()) {
            return;
        }
        if (isEmpty()) {
            setCoords(other.xmin, other.ymin, other.xmax, other.ymax);
        } else {
            setCoords(Math.min(xmin, other.xmin), Math.min(ymin, other.ymin),
                    Math.max(xmax, other.xmax), Math.max(ymax, other.ymax));
        }
    }

    public void merge(Point p) {
        if (!p.isEmpty()) {
            merge(new Envelope(p.getX(), p.getY(), p.getX(), p.getY()));
        }
    }

    @Override
    public Type getType() {
        return Type.ENVELOPE;
    }

    @Override
    public void queryEnvelope(Envelope envelope) {
        envelope.setEmpty();
        envelope.merge(this);
    }

    @Override
    public boolean isEmpty() {
        return Double.isNaN(xmin);
    }

    @Override
    public double calculateArea2D() {
        return getWidth() * getHeight();
    }

    @Override
    public double calculateLength2D() {
        return 2 * (getWidth() + getHeight());
    }
}
