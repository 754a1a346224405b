// Stand-in for com.esri.core.geometry.MultiPath (ArcGIS Runtime SDK 10.2): the vertices of one or
// more paths; Polyline and Polygon differ only in whether a path closes back to its start.
package com.esri.core.geometry;

import java.util.ArrayList;

public abstract class MultiPath extends Geometry {

    private final ArrayList<Point> points = new ArrayList<Point>();
    private final ArrayList<Integer> pathStarts = new ArrayList<Integer>();

    /** True when each path has an implied segment from its last vertex back to its first. */
    abstract boolean isClosed();

    /** Starts a new path at a copy of the point. */
    public void startPath(Point p) {
        pathStarts.add(points.size());
        lineTo(p);
    }

    /** Adds a copy of the point to the current path. */
    public void lineTo(Point p) {
        points.add(new Point(p.getX(), p.getY()));
        stateFlag++;
    }

    public int getPathCount() {
        return pathStarts.size();
    }

    /** Index of the first vertex of the path, in the numbering of getPoint. */
    public int getPathStart(int pathIndex) {
        return pathStarts.get(pathIndex);
    }

    public int getPathSize(int pathIndex) {
        int end = pathIndex + 1 < pathStarts.size() ? pathStarts.get(pathIndex + 1) : points.size();
        return end - pathStarts.get(pathIndex);
    }

    /** A copy of the vertex at the index over all paths. */
    public Point getPoint(int index) {
        Point p = points.get(index);
        return new Point(p.getX(), p.getY());
    }

    public int getPointCount() {
        return points.size();
    }

    public int getSegmentCount() {
        int count = 0;
        for (int i = 0; i < getPathCount(); i++) {
            int size = getPathSize(i);
            count += isClosed() && size > 1 ? size : Math.max(size - 1, 0);
        }
        return count;
    }

    @Override
    public double calculateLength2D() {
        double length = 0;
        for (int i = 0; i < getPathCount(); i++) {
            int start = getPathStart(i), size = getPathSize(i);
            for (int j = 1; j < size; j++) {
                length += distance(points.get(start + j - 1), points.get(start + j));
            }
            if (isClosed() && size > 1) {
                length += distance(points.get(start + size - 1), points.get(start));
            }
        }
        return length;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
    }

    @Override
    public void queryEnvelope(Envelope envelope) {
        envelope.setEmpty();
        for (Point p : points) {
            envelope.merge(p);
        }
    }

    @Override
    public boolean isEmpty() {
        return points.isEmpty();
    }
}
