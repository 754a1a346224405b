/*
 * Parses polygon text in well-known-text form (POLYGON or MULTIPOLYGON) into map polygons, and
 * supplies one shared red hatched fill symbol for highlighting them.
 */
package nz.co.oblatec.geomastermobile.utilities;

import android.graphics.Color;
import android.util.Log;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class MapHighlighter {
    private static SimpleFillSymbol fillSymbol;

    /**
     * Built on the first call, as a red forward-diagonal hatch at alpha 96 of 255 with a red
     * outline 2 wide. Every later call returns the same instance, so changing it changes it for
     * every caller.
     */
    public static SimpleFillSymbol getFillSymbol() {
        if (fillSymbol == null) {
            fillSymbol = new SimpleFillSymbol(Color.RED, SimpleFillSymbol.STYLE.FORWARD_DIAGONAL);
            fillSymbol.setColor(Color.RED);
            fillSymbol.setAlpha(96);

            SimpleLineSymbol lineSymbol = new SimpleLineSymbol(Color.RED, 2);
            fillSymbol.setOutline(lineSymbol);
        }

        return fillSymbol;
    }


    /**
     * Text must start exactly with POLYGON(( or MULTIPOLYGON(((, otherwise the result is null. The
     * prefix is removed and the last two or three characters are dropped as closing brackets.
     * Splitting needs separators with exactly one space, such as ")), ((". For example, POLYGON((0
     * 0,10 0,10 10,0 0)) yields one polygon with a four-point ring, and each ring of a polygon
     * becomes a separate path.
     */
    public static ArrayList<Polygon> getPolygonFromText(String polygon) {
        String ret = "";
        if (polygon.startsWith("POLYGON((")) {
            ret = polygon.substring(9, polygon.length());
            ret = ret.substring(0, ret.length()-2);
        } else if (polygon.startsWith("MULTIPOLYGON(((")) {
            ret = polygon.substring(15, polygon.length());
            ret = ret.substring(0, ret.length()-3);
        } else {
            return null;
        }

        // split ret into polygons using ")), ((", each polygon into rings using "), ("
        // and each ring into points using ","
        String[] polygonArray = ret.split(Pattern.quote(")), (("));
        int size = polygonArray.length;
        ArrayList<Polygon> polygonList = new ArrayList<Polygon>();
        for (int i=0; i<size; i++) {
            String polygonText = polygonArray[i];
            String[] lineArray = polygonText.split(Pattern.quote("), ("));
            int lineSize = lineArray.length;
            Polygon messageArea= new Polygon();
            for (int j = 0; j < lineSize; j++) {
                String line = lineArray[j];
                String[] arr = line.split(",");
                int messageSize = arr.length;
                // Rings with fewer than three coordinate pairs are skipped, so a polygon can come
                // back with no paths.
                if (messageSize > 2) {
                    messageArea.startPath(getPointFromText(arr[0]));
                    for (int m = 1; m < messageSize; m++) {
                        messageArea.lineTo(getPointFromText(arr[m]));
                    }
                }
            }

            polygonList.add(messageArea);
        }

        return polygonList;
    }

    /**
     * Reads an "x y" pair separated by one space. On any parse failure it logs the text and
     * returns null, and that null is passed on to startPath or lineTo.
     */
    private static Point getPointFromText(String polygonPart) {
        try {
            String[] bits = polygonPart.trim().split(" ");

            double x = Double.parseDouble(bits[0].trim());
            double y = Double.parseDouble(bits[1].trim());

            return new Point(x, y);
        } catch (Exception ex) {
            Log.i("getPointFromText", "Error parsing : '" + polygonPart + "'");
        }
        return null;
    }

}
