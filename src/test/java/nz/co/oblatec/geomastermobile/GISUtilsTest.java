/*
 * Checks three kinds of pure calls, with no screen or data involved: the text GISUtils builds for
 * a geometry, its great-circle distance, and the names SpatialReferenceName gives to EPSG codes.
 * Shapes are built with the ArcGIS geometry classes in NZTM grid metres. Each expected string is
 * compared exactly, so spacing is part of what is checked, such as the space after each of a
 * point's coordinates.
 */
package nz.co.oblatec.geomastermobile;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.oblatec.geomastermobile.utilities.GISUtils;
import nz.co.oblatec.geomastermobile.utilities.SpatialReferenceName;

import static org.junit.Assert.assertEquals;

/** The distance and shape texts the navigation status bar and the notes show, and the spatial reference names. */
@RunWith(RobolectricTestRunner.class)
public class GISUtilsTest {

    /**
     * EPSG 2193 is New Zealand Transverse Mercator, so every coordinate below is in its metres.
     */
    private static final SpatialReference NZTM = SpatialReference.create(2193);

    /** A north-south line of this grid length on NZTM's central meridian (scale 0.9996). */
    private static String line(double gridLength) {
        Polyline line = new Polyline();
        line.startPath(new Point(1600000, 5420000));
        line.lineTo(new Point(1600000, 5420000 + gridLength));
        return GISUtils.getShapeDetailsFromGeometry(line, NZTM);
    }

    @Test
    public void lineLengthsAreMetresUpTo1000ThenKilometres() {
        // The expected texts do not depend on whether the 0.9996 scale is undone. For example, 999
        // / 0.9996 is 999.4, still under 1000, while 1000 / 0.9996 is 1000.4, which rounds to 1.00
        // km.
        assertEquals("600 m", line(600));
        assertEquals("999 m", line(999));
        assertEquals("1.00 km", line(1000));
        assertEquals("3.21 km", line(3210));
        // A zero-length line still gives a metre text, not an empty one.
        assertEquals("0 m", line(0));
    }

    @Test
    public void polygonPointAndMissingShapeDetails() {
        // This is a 200 m square whose ring is left open. Its expected text is 40000 m², shown as
        // 4.00 ha, and a perimeter of 4 × 200 = 800 m, which counts the closing edge.
        Polygon square = new Polygon();
        square.startPath(new Point(1620000, 5420000));
        square.lineTo(new Point(1620200, 5420000));
        square.lineTo(new Point(1620200, 5420200));
        square.lineTo(new Point(1620000, 5420200));
        assertEquals("4.00 ha 800 m", GISUtils.getShapeDetailsFromGeometry(square, NZTM));
        // A point's text gives the reference name, then each coordinate rounded to a whole metre
        // and followed by a space: 1620750.6 becomes 1620751 and 5421749.6 becomes 5421750.
        assertEquals("NZTM 1620751 5421750 ", GISUtils.getShapeDetailsFromGeometry(new Point(1620750.6, 5421749.6), NZTM));
        // Code 4326 is not in the name list, so the prefix falls back to Unknown.
        assertEquals("Unknown 2 3 ", GISUtils.getShapeDetailsFromGeometry(new Point(2, 3), SpatialReference.create(4326)));
        assertEquals("Geometry missing", GISUtils.getShapeDetailsFromGeometry(null, NZTM));
    }

    @Test
    public void greatCircleDistanceInKilometres() {
        // One degree of latitude is about 111.2 km. One degree of longitude at 41° S is that times
        // cos 41° (0.755), about 84 km, so the result is in kilometres.
        assertEquals(111.2, GISUtils.calcDistance(-41, 173, -42, 173), 0.05);
        assertEquals(84.0, GISUtils.calcDistance(-41, 173, -41, 174), 0.1);
        // Identical points must give exactly zero, with no tolerance allowed.
        assertEquals(0, GISUtils.calcDistance(-41.3, 173.2, -41.3, 173.2), 0);
    }

    @Test
    public void spatialReferenceNames() {
        // Each pair is a code and its expected name. Codes 3857 and 102100 share one name, and
        // 4326 and 0 give Unknown.
        String[][] names = {{"2193", "NZTM"}, {"27200", "NZMG"}, {"4283", "GDA 1994"},
                {"3857", "WGS_1984_Web_Mercator_Auxiliary_Sphere"}, {"102100", "WGS_1984_Web_Mercator_Auxiliary_Sphere"},
                {"28348", "MGA Zone 48"}, {"28355", "MGA Zone 55"}, {"28358", "MGA Zone 58"}, {"6732", "MGA Zone 41"},
                {"6735", "MGA Zone 44"}, {"6736", "MGA Zone 46"}, {"6738", "MGA Zone 59"}, {"32748", "UTM 48S"},
                {"32649", "UTM 49N"}, {"32718", "UTM 18S"}, {"32724", "UTM 24S"}, {"3460", "Fiji Map Grid"},
                {"4326", "Unknown"}, {"0", "Unknown"}};
        // The code is the assertion message, so a failure names the code that failed.
        for (String[] name : names)
            assertEquals(name[0], name[1], SpatialReferenceName.GetName(Integer.parseInt(name[0])));
    }
}
