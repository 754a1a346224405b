/*
 * Helpers that turn ArcGIS geometries and Android locations into numbers and display text.
 * getShapeDetailsFromGeometry uses getShapeTypeFromGeometry to choose a format, then measures a
 * simplified copy of the geometry. The two enum-to-label methods map Note values to text.
 * calcDistance and locationToString serve BackgroundLocationListener, for its running distance and
 * its CSV lines.
 */
package nz.co.oblatec.geomastermobile.utilities;

import android.location.Location;
import android.util.Log;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Line;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;

import java.util.Locale;

import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.NotesSpatialDatabase;

public class GISUtils {

    //Get the shape details based on the shape type
    public static String getShapeDetailsFromGeometry(Geometry geometry, SpatialReference spatialReference){
        if (geometry != null){
            // Stays empty for NONE, and also when the polygon measurement throws.
            String details = "" ;

            //Remove any weirdness from the arcgis data
            Geometry simplifyHybrid = GeometryEngine.simplify(geometry, spatialReference);
            // The type is taken from the original geometry, while lengths and areas use the
            // simplified copy.
            NotesSpatialDatabase.ShapeType oShapeType = getShapeTypeFromGeometry (geometry);

            switch (oShapeType) {
                case LINE:
                    //qqq also consider the use of getEsriPath on the Line type
                    double lineLength = GeometryEngine.geodesicLength(simplifyHybrid, spatialReference, null);

                    // Over 1000 m switches to km with two decimals: 1500 m gives "1.50 km", and
                    // exactly 1000 m gives "1000 m". The "en" locale keeps '.' as the decimal
                    // point.
                    if(lineLength > 1000){
                        details = String.format(new Locale("en"), "%.2f km", (lineLength/1000));
                    }
                    else{
                        details = String.format(new Locale("en"), "%.0f m", lineLength);
                    }
                    break;
                case POLYGON:
                    try{
                        //area in hectares
                        double area = GeometryEngine.geodesicArea(simplifyHybrid,spatialReference,null) / 10000;

                        //calculate the perimeter and add it on next to area
                        double pyrLength = GeometryEngine.geodesicLength(simplifyHybrid, spatialReference, null);
                        // Area is divided by 10000 for hectares, so 25000 and a 640 m perimeter
                        // give "2.50 ha 640 m".
                        details = String.format(new Locale("en"), "%.02f ha %.0f m", area, pyrLength);
                    } catch (Exception e) {
                        //TODO handle this better or log not sure what exceptions we are getting
                        Log.i("startRecording", String.valueOf(e.getMessage()));
                    }
                    break;
                case POINT:
                    //the point references
                    Point loc = (Point)geometry;

                    // Coordinates are rounded to whole map units and the string ends with a space;
                    // the prefix is the spatial reference name looked up by ID.
                    details = String.format(new Locale("en"), "%s %.0f %.0f ", SpatialReferenceName.GetName(spatialReference.getID()),  loc.getX(), loc.getY());
                    break;
                case NONE:
                    details = "";
                    break;
            }

            return  details;
        }
        else{
            // A null geometry gives this fixed message rather than an empty string.
            return "Geometry missing";
        }
    }

    public static NotesSpatialDatabase.ShapeType getShapeTypeFromGeometry (Geometry oGeometry) {
        if (oGeometry instanceof Point) {
            return NotesSpatialDatabase.ShapeType.POINT;
        } else if ((oGeometry instanceof Line || oGeometry instanceof Polyline)) {
            return NotesSpatialDatabase.ShapeType.LINE;
        } else if (oGeometry instanceof Polygon) {
            return NotesSpatialDatabase.ShapeType.POLYGON;
        } else {
            // Any other geometry type, and null, fall through to NONE.
            return NotesSpatialDatabase.ShapeType.NONE;
        }
    }

    public static String getShapeTextFromShapeType (Note.JSONShapeType oJSONShapeType) {
        switch (oJSONShapeType) {
            case UNKNOWN:
                return "Unknown";
            case LINE:
                return "Line";
            case POINT:
                return "Point";
            case POLYGON:
                return "Polygon";
            // PROFILE has its own label rather than a plain shape name.
            case PROFILE:
                return "DEM Profile";
            default:
                return "Unknown";
        }
    }

    public static String getShapeSourceTextFromShapeSource (Note.JSONShapeSource oJSONShapeSource) {
        switch (oJSONShapeSource) {
            // Only GPS-sourced shapes get a label; drawn and unknown sources show nothing.
            case UNKNOWN:
                return "";
            case DRAWN:
                return "";
            case GPS:
                return "GPS";
            default:
                return "";
        }
    }

    //Great-circle distance in km using the spherical law of cosines
    public static double calcDistance(double lat1, double long1, double lat2, double long2) {
        // Degrees are converted to radians for the trig functions.
        double rlat2 = lat2*(Math.PI/180.0);
        double rlat1 = lat1*(Math.PI/180.0);
        double rlong2 = long2*(Math.PI/180.0);
        double rlong1 = long1*(Math.PI/180.0);
        // Earth radius in km, so the result is in km. From (0,0) to (0,1), d = cos(1°) ≈ 0.99985,
        // and acos gives 0.017453 rad, or about 111.2 km.
        double R = 6371.2;
        double d = (Math.sin(rlat2)*Math.sin(rlat1)) + (Math.cos(rlat2)*Math.cos(rlat1)*Math.cos(rlong2-rlong1));
        // Identical points give d = 1, and rounding can push d just above 1, where acos would
        // return NaN; both cases return 0.
        if (d < 1.0) {
            return (R * Math.acos(d));
        } else {
            return 0.0;
        }
    }

    /**
     * Convert location to String - for CSV file.
     */
    public static String locationToString(Location l) {
        // Columns are time in ms, latitude, longitude, altitude, bearing, speed, accuracy and
        // provider, with no quoting and Java's default number text.
        return
                l.getTime()+Constants.CSV_SEPARATOR+
                        l.getLatitude()+Constants.CSV_SEPARATOR+
                        l.getLongitude()+Constants.CSV_SEPARATOR+
                        l.getAltitude()+Constants.CSV_SEPARATOR+
                        l.getBearing()+Constants.CSV_SEPARATOR+
                        l.getSpeed()+Constants.CSV_SEPARATOR+
                        l.getAccuracy()+Constants.CSV_SEPARATOR+
                        l.getProvider();
    }
}
