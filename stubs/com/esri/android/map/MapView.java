// Stand-in for com.esri.android.map.MapView (ArcGIS Runtime SDK 10.2 for Android): a view holding
// the map's layers, spatial reference, extent and rotation, with the screen/map transform. It
// draws no tiles, only a plain background.
package com.esri.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private final List<Layer> layers = new ArrayList<>();
    private SpatialReference spatialReference;
    /** Map point at the centre of the view; null before an extent exists. */
    private Point center;
    /** Map units per pixel; 0 before an extent exists. */
    private double resolution;
    /** Degrees counter-clockwise: a map turned by 90 shows east at the top. */
    private double rotation;
    private OnLongPressListener onLongPressListener;
    private OnPinchListener onPinchListener;
    private LocationDisplayManager locationDisplayManager;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new MapOnTouchListener(context, this));
    }

    /** Adds the layer on top. */
    public void addLayer(Layer layer) {
        addLayer(layer, layers.size());
    }

    /** Adds the layer at this position (0 is the bottom layer). */
    public void addLayer(Layer layer, int index) {
        layers.add(index, layer);
        if (spatialReference == null)
            spatialReference = layer.getSpatialReference();
        Envelope full = layer.getFullExtent();
        if (!hasExtent() && full != null && !full.isEmpty())
            setExtent(full);
        postInvalidate();
    }

    public void removeLayer(Layer layer) {
        layers.remove(layer);
        postInvalidate();
    }

    /** Removes every layer; spatial reference and extent are then taken from the next layer added. */
    public void removeAll() {
        layers.clear();
        spatialReference = null;
        center = null;
        resolution = 0;
        postInvalidate();
    }

    /** The layers, bottom first. */
    public Layer[] getLayers() {
        return layers.toArray(new Layer[0]);
    }

    /** The spatial reference of the first layer added that has one, or null. */
    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public void setExtent(Geometry geometry) {
        setExtent(geometry, 0);
    }

    /**
     * Shows the geometry's envelope as large as fits inside the view less the padding on each side.
     * An envelope of a single point only centres the map on it.
     */
    public void setExtent(Geometry geometry, int padding) {
        Envelope env = new Envelope();
        geometry.queryEnvelope(env);
        if (env.isEmpty())
            return;
        double a = Math.toRadians(rotation);
        double cos = Math.abs(Math.cos(a)), sin = Math.abs(Math.sin(a));
        double w = env.getWidth() * cos + env.getHeight() * sin;
        double h = env.getWidth() * sin + env.getHeight() * cos;
        double fitW = width() - 2 * padding > 0 ? width() - 2 * padding : width();
        double fitH = height() - 2 * padding > 0 ? height() - 2 * padding : height();
        if (w > 0 || h > 0)
            resolution = Math.max(w / fitW, h / fitH);
        else if (resolution <= 0)
            resolution = 1;
        center = env.getCenter();
        postInvalidate();
    }

    /** The visible area as a polygon of the view's four corners, or null before an extent exists. */
    public Polygon getExtent() {
        if (!hasExtent())
            return null;
        Polygon polygon = new Polygon();
        polygon.startPath(toMapPoint(0, 0));
        polygon.lineTo(toMapPoint(width(), 0));
        polygon.lineTo(toMapPoint(width(), height()));
        polygon.lineTo(toMapPoint(0, height()));
        return polygon;
    }

    /** Map units per pixel, 0 before an extent exists. */
    public double getResolution() {
        return resolution;
    }

    public void centerAt(Point point, boolean animated) {
        center = new Point(point.getX(), point.getY());
        if (resolution <= 0)
            resolution = 1;
        postInvalidate();
    }

    public Point toMapPoint(Point screen) {
        return toMapPoint((float) screen.getX(), (float) screen.getY());
    }

    /** The map point under this screen position, or null before an extent exists. */
    public Point toMapPoint(float x, float y) {
        if (!hasExtent())
            return null;
        double a = Math.toRadians(rotation);
        double ux = (x - width() / 2.0) * resolution;
        double uy = (height() / 2.0 - y) * resolution;
        return new Point(center.getX() + ux * Math.cos(a) + uy * Math.sin(a),
                center.getY() - ux * Math.sin(a) + uy * Math.cos(a));
    }

    /** The screen position of this map point, or null before an extent exists. */
    public Point toScreenPoint(Point map) {
        if (!hasExtent() || map == null || map.isEmpty())
            return null;
        double a = Math.toRadians(rotation);
        double dx = map.getX() - center.getX();
        double dy = map.getY() - center.getY();
        double ux = (dx * Math.cos(a) - dy * Math.sin(a)) / resolution;
        double uy = (dx * Math.sin(a) + dy * Math.cos(a)) / resolution;
        return new Point(width() / 2.0 + ux, height() / 2.0 - uy);
    }

    /** Degrees counter-clockwise, 0 to 360. */
    public double getRotationAngle() {
        return rotation;
    }

    public void setRotationAngle(double degrees) {
        rotation = (degrees % 360 + 360) % 360;
        postInvalidate();
    }

    public void setRotationAngle(double degrees, boolean animated) {
        setRotationAngle(degrees);
    }

    public void setOnLongPressListener(OnLongPressListener listener) {
        onLongPressListener = listener;
    }

    public OnLongPressListener getOnLongPressListener() {
        return onLongPressListener;
    }

    public void setOnPinchListener(OnPinchListener listener) {
        onPinchListener = listener;
    }

    OnPinchListener getOnPinchListener() {
        return onPinchListener;
    }

    public synchronized LocationDisplayManager getLocationDisplayManager() {
        if (locationDisplayManager == null)
            locationDisplayManager = new LocationDisplayManager(this);
        return locationDisplayManager;
    }

    /** Moves the map so the map point under screen position 1 comes under screen position 2. */
    void pan(float x1, float y1, float x2, float y2) {
        if (hasExtent())
            shift(toMapPoint(x1, y1), toMapPoint(x2, y2));
    }

    /** Zooms in by factor and turns by degrees, keeping the map point under (x, y) in place. */
    void zoomRotate(float x, float y, double factor, double degrees) {
        if (!hasExtent() || !(factor > 0) || Double.isInfinite(factor))
            return;
        Point before = toMapPoint(x, y);
        resolution /= factor;
        setRotationAngle(rotation + degrees);
        shift(before, toMapPoint(x, y));
    }

    private void shift(Point from, Point to) {
        center = new Point(center.getX() + from.getX() - to.getX(), center.getY() + from.getY() - to.getY());
        postInvalidate();
    }

    private boolean hasExtent() {
        return center != null && resolution > 0;
    }

    /** The view's size, or 800 x 1200 before it is laid out. */
    private int width() {
        return getWidth() > 0 ? getWidth() : 800;
    }

    private int height() {
        return getHeight() > 0 ? getHeight() : 1200;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(238, 238, 238));
    }
}
