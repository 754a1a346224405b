/*
 * Guides the user toward a destination given in WGS84 coordinates. startNavigatingToPoint projects
 * the destination into the map's reference, starts the map's location display and, when location
 * permission is held, subscribes to GPS fixes. Each fix redraws the destination marker, its label
 * and a dotted line from the current position, and puts the line's details in the status bar.
 * stopNavigating undoes all of this. The navigation layer must be set before navigating, because
 * fixes and stopping both read it.
 */
package nz.co.oblatec.geomastermobile.utilities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.TextSymbol;

import java.lang.ref.WeakReference;

public class NavigationTool  implements LocationListener {
    private WeakReference<MapView> mMapView;
    private WeakReference<StatusBar> mStatusBar;
    private WeakReference<GraphicsLayer> mNavigationGraphicsLayer;
    private WeakReference<Context> ctx;

    private LocationManager locationManager;

    /**
     * True only after GPS updates have been requested; fixes that arrive while it is false are
     * ignored.
     */
    private boolean isNavigating;
    private boolean hasCompass;
    /**
     * Held already projected into the map's reference, so it can be drawn and joined without
     * converting again.
     */
    private Point destinationPoint;
    private String pointName;

    private SimpleMarkerSymbol destinationMarkerSymbol =
            new SimpleMarkerSymbol(Color.RED, 18, SimpleMarkerSymbol.STYLE.DIAMOND);

    /**
     * Looks up the location service and whether the device has a compass once, here, rather than
     * on each use.
     */
    public NavigationTool(Context context, MapView mv, StatusBar sb) {
        ctx = new WeakReference<>(context);
        mMapView = new WeakReference<>(mv);
        mStatusBar =  new WeakReference<StatusBar>(sb);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        hasCompass = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        isNavigating = false;
    }

    /**
     * Fixes and stopNavigating draw into and clear this layer; it is held weakly, so the caller
     * must keep it alive.
     */
    public void setNavigationGraphicsLayer(GraphicsLayer gl) {
        if (mNavigationGraphicsLayer != null)
            mNavigationGraphicsLayer = null;
        mNavigationGraphicsLayer = new WeakReference<>(gl);

    }

    /**
     * Does nothing if the map view has been collected. Auto-pan is switched off before the
     * location display starts, then set to compass mode when the device has a compass and
     * navigation mode otherwise. The location display starts even when no permission is granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void startNavigatingToPoint(Point destPoint, String locationName) 		{
        MapView mv = mMapView.get();
        if (mv != null) {
            // destPoint must be longitude and latitude in WGS84, since it is projected from that
            // reference into the map's.
            this.destinationPoint = (Point) GeometryEngine.project(destPoint, SpatialReference.create(SpatialReference.WKID_WGS84), mv.getSpatialReference());
            this.pointName = locationName;

            LocationDisplayManager lm = mv.getLocationDisplayManager();
            lm.setAutoPanMode(LocationDisplayManager.AutoPanMode.OFF);

            lm.start();

            if (hasCompass) {
                lm.setAutoPanMode(LocationDisplayManager.AutoPanMode.COMPASS);
            } else {
                lm.setAutoPanMode(LocationDisplayManager.AutoPanMode.NAVIGATION);
            }

            Context context = ctx.get();
            if (context != null) {
                // Updates are requested only with a permission the GPS provider takes: fine location,
                // or from Android 12 coarse too (its fixes made approximate). Without one,
                // isNavigating stays false and no line is ever drawn.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                    // A minimum time of 2000 ms and a minimum distance of 0 ask for a fix about
                    // every two seconds, however little the device moves.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);

                    // Show status bar with stop Navigating button.
                    StatusBar sb = mStatusBar.get();
                    if (sb != null) {
                        sb.showstatusBar();
                        sb.setRightText("Waiting for GPS Fix...");
                        sb.showStatusButton();
                        sb.setButtonText("Stop Navigating");
                    }

                    // Set only after the subscription, so fixes are drawn only when updates were
                    // actually requested.
                    isNavigating = true;
                }
            }
        }
    }

    /**
     * Besides unsubscribing, this stops the map's location display and turns the map's rotation
     * back to 0. It also clears the button text, both status texts and the layer, then hides the
     * button and the bar.
     */
    public void stopNavigating() {
        // Stop location updates and clear the navigation graphics and status bar
        isNavigating = false;

        locationManager.removeUpdates(this);

        MapView mv = mMapView.get();
        if (mv != null) {
            LocationDisplayManager lm = mv.getLocationDisplayManager();
            lm.stop();
            mv.setRotationAngle(0, true);
        }

        GraphicsLayer gl = mNavigationGraphicsLayer.get();
        if (gl != null) {
            gl.removeAll();
        }

        StatusBar sb = mStatusBar.get();
        if (sb != null) {
            sb.setButtonText("");
            sb.setLeftText("");
            sb.setRightText("");
            sb.hideStatusButton();
            sb.hideStatusBar();

        }
    }

    /**
     * Draws the destination as a red diamond. When a non-empty name was given, it also adds a red
     * label of size 20, offset by 10 in x and y, in the same call.
     */
    private void drawEmergencyLocationAtPoint(Point mapPoint) {
        // Draw the EL at the map point
        GraphicsLayer gl = mNavigationGraphicsLayer.get();
        if (gl != null) {
            SimpleMarkerSymbol pointSymbol = destinationMarkerSymbol;

            // Add the point to the graphics layer
            Graphic gPoint = new Graphic(mapPoint, pointSymbol);

            if (this.pointName != null && !this.pointName.equals("")) {
                TextSymbol ts = new TextSymbol(20, this.pointName, Color.RED);
                ts.setOffsetX(10);
                ts.setOffsetY(10);
                Graphic gName = new Graphic(mapPoint, ts);
                gl.addGraphics(new Graphic[]{gPoint, gName});
            } else {
                gl.addGraphic(gPoint);
            }
        }
    }

    /**
     * currentLocation must already be in the map's reference. The red dotted line, 4 wide, is
     * returned so the caller can measure it.
     */
    private Polyline drawNavigationLineToDestination(Point currentLocation) {
        Polyline route = new Polyline();

        route.startPath(currentLocation);
        route.lineTo(destinationPoint);

        Graphic lineToDestination = new Graphic(route, new SimpleLineSymbol(Color.RED, 4, SimpleLineSymbol.STYLE.DOT));

        GraphicsLayer gl = mNavigationGraphicsLayer.get();
        if (gl != null) {
            gl.addGraphic(lineToDestination);
        }

        return route;
    }


    /**
     * Each fix clears the whole layer and redraws from scratch, so only the latest line is shown.
     * The fix's longitude becomes x and its latitude y before projecting from WGS84 into the map's
     * reference. The status text joins "EL: name", a newline and "Distance : " to the text
     * GISUtils returns for the line.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (isNavigating) {
            // Draw the destination point and line
            // Clear layer
            GraphicsLayer gl = mNavigationGraphicsLayer.get();
            if (gl != null) {
                gl.removeAll();
            }

            drawEmergencyLocationAtPoint(destinationPoint);

            MapView mv = mMapView.get();
            if (mv != null) {
                Point currentMapPoint = new Point();
                currentMapPoint.setX(location.getLongitude());
                currentMapPoint.setY(location.getLatitude());

                Polyline messageLine = drawNavigationLineToDestination((Point) GeometryEngine.project(currentMapPoint, SpatialReference.create(SpatialReference.WKID_WGS84), mv.getSpatialReference()));
                String msg = GISUtils.getShapeDetailsFromGeometry(messageLine, mv.getSpatialReference());
                // An empty name still takes this branch, so the status shows "EL: " with nothing
                // after it.
                if (pointName != null)
                    msg = String.format("EL: %s\nDistance : %s", pointName, msg);
                else
                    msg = String.format("Distance : %s", msg);

                StatusBar sb = mStatusBar.get();
                if (sb != null) {
                    sb.setRightText(msg);
                }
            }
        }
    }

    /**
     * Neither status changes nor enabling need any action, because drawing waits for the next fix.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
        // The updates stay requested, so fixes come again when the provider is re-enabled.
    }

}
