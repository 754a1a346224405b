// Stand-in helper of the ArcGIS Runtime SDK 10.2 stand-in (no counterpart in the SDK): reads the
// WKT held in the SHAPE column of the stand-in geodatabase files.
package com.esri.core.geometry;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WktParser {

    /** An innermost parenthesised coordinate list, e.g. "(1 2, 3 4)". */
    private static final Pattern COORDINATE_LIST = Pattern.compile("\\(([^()]*)\\)");

    private WktParser() {
    }

    /**
     * Parses POINT, LINESTRING, MULTILINESTRING, POLYGON and MULTIPOLYGON text. Each coordinate
     * list becomes a path or ring; a ring's repeated closing vertex is dropped, since a Polygon's
     * closing segment is implied.
     */
    public static Geometry parse(String wkt) {
        String type = wkt.substring(0, wkt.indexOf('(')).trim().toUpperCase(Locale.ROOT);
        boolean polygon = type.endsWith("POLYGON");
        MultiPath multiPath = polygon ? new Polygon() : new Polyline();
        Matcher matcher = COORDINATE_LIST.matcher(wkt);
        while (matcher.find()) {
            String[] pairs = matcher.group(1).trim().split("\\s*,\\s*");
            Point[] points = new Point[pairs.length];
            for (int i = 0; i < pairs.length; i++) {
                String[] xy = pairs[i].split("\\s+");
                points[i] = new Point(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
            }
            if (type.equals("POINT")) {
                return points[0];
            }
            int count = points.length;
            if (polygon && count > 1 && points[0].getX() == points[count - 1].getX()
                    && points[0].getY() == points[count - 1].getY()) {
                count--;
            }
            multiPath.startPath(points[0]);
            for (int i = 1; i < count; i++) {
                multiPath.lineTo(points[i]);
            }
        }
        return multiPath;
    }
}
