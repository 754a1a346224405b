// Stand-in for com.esri.android.map.LocationDisplayManager (ArcGIS Runtime SDK 10.2 for Android):
// follows GPS fixes from the platform LocationManager and pans (and, navigating, turns) the map to
// them; it draws no location symbol.
package com.esri.android.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

public class LocationDisplayManager implements LocationListener {

    public enum AutoPanMode {
        OFF(0), LOCATION(1), NAVIGATION(2), COMPASS(3);

        private final int value;

        AutoPanMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final MapView mapView;
    private AutoPanMode autoPanMode = AutoPanMode.OFF;
    private boolean started;
    private Location location;

    LocationDisplayManager(MapView mapView) {
        this.mapView = mapView;
    }

    /** Asks for GPS fixes every second; does nothing without the fine location permission. */
    public void start() {
        Context context = mapView.getContext();
        if (started || context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
            return;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        started = true;
    }

    public void stop() {
        if (!started)
            return;
        ((LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setAutoPanMode(AutoPanMode mode) {
        autoPanMode = mode;
    }

    public AutoPanMode getAutoPanMode() {
        return autoPanMode;
    }

    /** The last fix, or null. */
    public Location getLocation() {
        return location;
    }

    /** The last fix in the map's spatial reference (WGS84 while the map has none), or null. */
    public Point getPoint() {
        if (location == null)
            return null;
        Point wgs84 = new Point(location.getLongitude(), location.getLatitude());
        SpatialReference sr = mapView.getSpatialReference();
        return sr == null ? wgs84 : (Point) GeometryEngine.project(wgs84, SpatialReference.create(SpatialReference.WKID_WGS84), sr);
    }

    @Override
    public void onLocationChanged(Location fix) {
        location = fix;
        if (autoPanMode == AutoPanMode.OFF)
            return;
        mapView.centerAt(getPoint(), true);
        if (autoPanMode == AutoPanMode.NAVIGATION && fix.hasBearing())
            mapView.setRotationAngle(fix.getBearing(), true);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
