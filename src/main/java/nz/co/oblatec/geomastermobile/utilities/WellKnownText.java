package nz.co.oblatec.geomastermobile.utilities;

import android.util.Log;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
//noinspection ConstantConditions
public class WellKnownText {

	private static DecimalFormat decimalFormat;

	private static DecimalFormat getDecimalFormat() {
		if (decimalFormat == null) {
			// English symbols keep "." as the decimal separator whatever the device locale. The
			// "0" pattern has no grouping and at most 8 fraction digits, e.g. 165.123456789
			// becomes "165.12345679" and 174.0 becomes "174".
			decimalFormat = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
			decimalFormat.setMaximumFractionDigits(8);
		}
		return decimalFormat;
	}

	public static String PointToWKT(Point point) {
		return "POINT(" +
				getDecimalFormat().format(point.getX()) + " " +
				getDecimalFormat().format(point.getY()) +
				")";
	}

	public static Point WKTToPoint(String wktString) {
		// Only the exact "POINT(" prefix is accepted, so "POINT (1 2)" returns null. The last
		// character is assumed to be ")".
		if (wktString != null && wktString.trim().startsWith("POINT(")) {
			String workString = wktString.trim();
			workString = workString.substring("POINT(".length());
			workString = workString.substring(0, workString.length() - 1);

			return pointFromXYPair(workString);
		} else {
			return null;
		}
	}

	public static String PolylineToWKT(Polyline polyline) {

		if (polyline != null && polyline.getPointCount() > 0) {
			StringBuilder wktString = new StringBuilder();
			wktString.append("LINESTRING(");
			final int numPoints = polyline.getPointCount();
			for (int i = 0; i < numPoints; i++) {
				Point nextPoint = polyline.getPoint(i);
				wktString.append(getDecimalFormat().format(nextPoint.getX()));
				wktString.append(" ");
				wktString.append(getDecimalFormat().format(nextPoint.getY()));
				wktString.append(", ");
			}
			// Removes the trailing ", " left after the last point.
			int positionOfLastComma = wktString.lastIndexOf(", ");
			wktString.delete(positionOfLastComma, positionOfLastComma + 2);
			wktString.append(")");
			return wktString.toString();
		} else {
			return "";
		}
	}
	public static String PolylineToWKT(ArrayList<Point> points) {

		// Needs at least two points, unlike the Polyline version, which accepts one. Null points
		// are skipped, and if all are null the result is "LINESTRING()".
		if (points != null && points.size() > 1) {
			StringBuilder wktString = new StringBuilder();
			wktString.append("LINESTRING(");
			for (Point nextPoint: points) {
				if (nextPoint != null) {
					wktString.append(getDecimalFormat().format(nextPoint.getX()));
					wktString.append(" ");
					wktString.append(getDecimalFormat().format(nextPoint.getY()));
					wktString.append(", ");
				}
			}
			int positionOfLastComma = wktString.lastIndexOf(", ");
			if (positionOfLastComma >=0) {
				wktString.delete(positionOfLastComma, positionOfLastComma + 2);
			}
			wktString.append(")");
			return wktString.toString();
		} else {
			return "";
		}
	}

	public static Polyline WKTToPolyline(String wktString) {
		if (wktString != null && wktString.trim().startsWith("LINESTRING(")) {
			wktString = wktString.trim();
			wktString = wktString.substring(("LINESTRING(").length());
			wktString = wktString.substring(0, wktString.length() - 1);

			// Pairs are split on commas and trimmed in pointFromXYPair, so "1 2, 3 4" and "1 2,3
			// 4" both parse.
			String[] pairs = wktString.split(",");
			Polyline polyline = new Polyline();
			for (String pair : pairs) {
				// a state flag of 0 means no path has been started yet
				if (polyline.getStateFlag() == 0) {
					polyline.startPath(pointFromXYPair(pair));
				} else {
					polyline.lineTo(pointFromXYPair(pair));
				}
			}
			return polyline;
		}
		return null;
	}

	/**
	 * --------------------------------------------------------------------
	 * Polygons.
	 * -----------------------------------------------------------------
	 */

	public static String PolygonToWKT(Polygon poly) {

		if (poly != null && poly.getPointCount() > 0) {
			StringBuilder wktString = new StringBuilder();
			wktString.append("POLYGON((");
			// A square given as 4 points is written with 5 coordinate pairs, the first repeated at
			// the end.
			final int numPoints = poly.getPointCount();
			for (int i = 0; i < numPoints; i++) {
				Point nextPoint = poly.getPoint(i);
				wktString.append(getDecimalFormat().format(nextPoint.getX()));
				wktString.append(" ");
				wktString.append(getDecimalFormat().format(nextPoint.getY()));
				wktString.append(", ");
			}
			// the first point is added again to the end to close the ring.
			Point point = poly.getPoint(0);
			wktString.append(getDecimalFormat().format(point.getX()));
			wktString.append(" ");
			wktString.append(getDecimalFormat().format(point.getY()));
			wktString.trimToSize();
			wktString.append("))");
			return wktString.toString();
		} else {
			return "";
		}
	}
	public static String PolygonToWKT(ArrayList<Point> points) {

		// Points must not be null; unlike PolylineToWKT(ArrayList), null entries are not skipped.
		if (points != null && points.size() > 0) {
			StringBuilder wktString = new StringBuilder();
			wktString.append("POLYGON((");
			for (Point nextPoint: points) {
				wktString.append(getDecimalFormat().format(nextPoint.getX()));
				wktString.append(" ");
				wktString.append(getDecimalFormat().format(nextPoint.getY()));
				wktString.append(", ");
			}
			// the first point is added again to the end to close the ring.
			Point point = points.get(0);
			wktString.append(getDecimalFormat().format(point.getX()));
			wktString.append(" ");
			wktString.append(getDecimalFormat().format(point.getY()));
			wktString.trimToSize();
			wktString.append("))");
			return wktString.toString();
		} else {
			return "";
		}
	}

	public static Polygon WKTToPolygon(String wktString) {
		// Only a single ring is read: the "POLYGON((" prefix and the closing "))" are cut off
		// before splitting on commas.
		if (wktString != null && wktString.trim().startsWith("POLYGON(")) {
			wktString = wktString.trim();
			wktString = wktString.substring(("POLYGON((").length());
			wktString = wktString.substring(0, wktString.length() - 2);

			String[] pairs = wktString.split(",");
			Polygon polygon = new Polygon();
			for (String pair : pairs) {
				// a state flag of 0 means no path has been started yet
				if (polygon.getStateFlag() == 0) {
					polygon.startPath(pointFromXYPair(pair));
				} else {
					polygon.lineTo(pointFromXYPair(pair));
				}
			}
			return polygon;
		}
		return null;
	}

	/**
	 * ==========================================================
	 * Private method that does the parse of a set of 2 numbers that
	 * represents the X and Y coordinates for a point.
	 * ----------------------------------------------------------------------
	 */
	private static Point pointFromXYPair(String xyPair)
	// A string that contains the x and y coordinate for the point this
	// string is assumed to hold the information in 2 sub strings separated
	// by a space.
	// 		E.g. 165.43 141.28
	{
		try {
			String workString = xyPair;
			workString = workString.trim();
			// Exactly one whitespace character must separate the numbers: "1  2" splits into three
			// items and gives null.
			String[] numbers = workString.split("\\s"); // split
			//  code should handle only 2 items.
			if (numbers.length == 2) {
				return new Point(Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]));
			}
		} catch (Exception e) {
			Log.i("pointFromXYPair error",  xyPair + "\n" + e.getMessage());
		}
		// null for anything but two parsable numbers; parse errors are logged, not thrown.
		return null;
	}
}
