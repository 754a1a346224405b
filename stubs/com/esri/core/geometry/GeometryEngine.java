// Stand-in for com.esri.core.geometry.GeometryEngine (ArcGIS Runtime SDK 10.2): projection through
// proj4j (EPSG codes), geodesic measures through GeographicLib, Esri JSON output.
package com.esri.core.geometry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.PolygonArea;
import net.sf.geographiclib.PolygonResult;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class GeometryEngine {

    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final Map<Integer, CoordinateReferenceSystem> CRS_BY_WKID =
            new HashMap<Integer, CoordinateReferenceSystem>();

    private GeometryEngine() {
    }

    /** A projected copy of the geometry (a plain copy when both references have the same id). */
    public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
        CoordinateTransform transform = from.getID() == to.getID() ? null
                : new CoordinateTransformFactory().createTransform(crs(from.getID()), crs(to.getID()));
        return copy(geometry, transform, false);
    }

    /**
     * A copy without repeated consecutive vertices, without a ring's repeated closing vertex, and
     * without paths too short to have length (rings too small to have area).
     */
    public static Geometry simplify(Geometry geometry, SpatialReference spatialReference) {
        // Only repeated vertices and degenerate paths are removed, and the spatial reference is
        // ignored; the library's simplify also repairs topology such as self-intersections and
        // ring orientation.
        return copy(geometry, null, true);
    }

    /** Length in metres on the WGS84 ellipsoid; a ring's closing segment is included. */
    public static double geodesicLength(Geometry geometry, SpatialReference spatialReference, Unit lengthUnit) {
        // The unit is ignored, so the result is always in metres; the library converts it to the
        // unit given.
        return geodesicMeasures(geometry, spatialReference)[0];
    }

    /** Area in square metres on the WGS84 ellipsoid; holes (rings of opposite direction) subtract. */
    public static double geodesicArea(Geometry geometry, SpatialReference spatialReference, Unit areaUnit) {
        // The unit is ignored, so the result is always in square metres; the library converts it
        // to the unit given.
        return Math.abs(geodesicMeasures(geometry, spatialReference)[1]);
    }

    /** Esri JSON of a Point, Polyline or Polygon; polygon rings are written closed. */
    public static String geometryToJson(SpatialReference spatialReference, Geometry geometry) {
        StringBuilder json = new StringBuilder("{");
        if (geometry instanceof Point) {
            Point p = (Point) geometry;
            json.append("\"x\":").append(number(p.getX())).append(",\"y\":").append(number(p.getY()));
        } else {
            // Anything but a Point is cast to MultiPath, so an Envelope throws ClassCastException
            // here, whereas the library writes it as Esri JSON with xmin, ymin, xmax and ymax.
            MultiPath multiPath = (MultiPath) geometry;
            boolean polygon = multiPath instanceof Polygon;
            json.append(polygon ? "\"rings\":[" : "\"paths\":[");
            for (int i = 0; i < multiPath.getPathCount(); i++) {
                int start = multiPath.getPathStart(i), size = multiPath.getPathSize(i);
                json.append(i > 0 ? ",[" : "[");
                for (int j = 0; j < size; j++) {
                    appendCoordinate(json.append(j > 0 ? "," : ""), multiPath.getPoint(start + j));
                }
                Point first = multiPath.getPoint(start), last = multiPath.getPoint(start + size - 1);
                if (polygon && (first.getX() != last.getX() || first.getY() != last.getY())) {
                    appendCoordinate(json.append(","), first);
                }
                json.append("]");
            }
            json.append("]");
        }
        return json.append(",\"spatialReference\":{\"wkid\":").append(spatialReference.getID())
                .append("}}").toString();
    }

    private static void appendCoordinate(StringBuilder json, Point p) {
        json.append("[").append(number(p.getX())).append(",").append(number(p.getY())).append("]");
    }

    private static String number(double value) {
        return BigDecimal.valueOf(value).toPlainString();
    }

    private static synchronized CoordinateReferenceSystem crs(int wkid) {
        CoordinateReferenceSystem crs = CRS_BY_WKID.get(wkid);
        if (crs == null) {
            // Ids are resolved as EPSG codes through proj4j, so an id the library knows that is
            // not an EPSG code fails here.
            crs = CRS_FACTORY.createFromName("EPSG:" + wkid);
            CRS_BY_WKID.put(wkid, crs);
        }
        return crs;
    }

    /** {length, signed area} of each path or ring, summed, after projecting to WGS84. */
    private static double[] geodesicMeasures(Geometry geometry, SpatialReference spatialReference) {
        double[] measures = new double[2];
        if (!(geometry instanceof MultiPath)) {
            return measures;
        }
        MultiPath multiPath = (MultiPath) project(geometry, spatialReference,
                SpatialReference.create(SpatialReference.WKID_WGS84));
        boolean polygon = multiPath instanceof Polygon;
        for (int i = 0; i < multiPath.getPathCount(); i++) {
            PolygonArea path = new PolygonArea(Geodesic.WGS84, !polygon);
            int start = multiPath.getPathStart(i);
            for (int j = 0; j < multiPath.getPathSize(i); j++) {
                Point p = multiPath.getPoint(start + j);
                path.AddPoint(p.getY(), p.getX());
            }
            PolygonResult result = path.Compute(false, true);
            measures[0] += result.perimeter;
            if (polygon) {
                measures[1] += result.area;
            }
        }
        return measures;
    }

    private static Geometry copy(Geometry geometry, CoordinateTransform transform, boolean simplify) {
        if (geometry instanceof Point) {
            return copy((Point) geometry, transform);
        }
        if (geometry instanceof Envelope) {
            Envelope source = (Envelope) geometry, result = new Envelope();
            if (!source.isEmpty()) {
                result.merge(copy(new Point(source.getXMin(), source.getYMin()), transform));
                result.merge(copy(new Point(source.getXMin(), source.getYMax()), transform));
                result.merge(copy(new Point(source.getXMax(), source.getYMin()), transform));
                result.merge(copy(new Point(source.getXMax(), source.getYMax()), transform));
            }
            return result;
        }
        MultiPath source = (MultiPath) geometry;
        boolean polygon = source instanceof Polygon;
        MultiPath result = polygon ? new Polygon() : new Polyline();
        for (int i = 0; i < source.getPathCount(); i++) {
            ArrayList<Point> path = new ArrayList<Point>();
            int start = source.getPathStart(i);
            for (int j = 0; j < source.getPathSize(i); j++) {
                Point p = copy(source.getPoint(start + j), transform);
                if (!simplify || path.isEmpty() || !samePlace(p, path.get(path.size() - 1))) {
                    path.add(p);
                }
            }
            if (simplify && polygon && path.size() > 1 && samePlace(path.get(0), path.get(path.size() - 1))) {
                path.remove(path.size() - 1);
            }
            if (simplify && path.size() < (polygon ? 3 : 2)) {
                continue;
            }
            result.startPath(path.get(0));
            for (int j = 1; j < path.size(); j++) {
                result.lineTo(path.get(j));
            }
        }
        return result;
    }

    private static Point copy(Point p, CoordinateTransform transform) {
        if (transform == null || p.isEmpty()) {
            return new Point(p.getX(), p.getY());
        }
        ProjCoordinate c = transform.transform(new ProjCoordinate(p.getX(), p.getY()), new ProjCoordinate());
        return new Point(c.x, c.y);
    }

    private static boolean samePlace(Point a, Point b) {
        return a.getX() == b.getX() && a.getY() == b.getY();
    }
}
