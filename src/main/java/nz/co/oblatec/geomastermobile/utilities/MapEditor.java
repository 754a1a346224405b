/*
 * Turns touch gestures on a map view into edits of a point, polyline or polygon, held as an
 * ordered list of vertices in map coordinates. A tap adds a vertex or selects a vertex or
 * midpoint. A following tap or a drag moves the selection; a selected midpoint becomes a new
 * vertex inserted after it. A double tap deletes the nearest vertex. After each change, refresh
 * clears the editing layer, redraws the shape, midpoints and vertices, and writes area, length or
 * coordinates to the status bar; nothing is drawn until an editing layer has been set. While the
 * mode is NONE, drags and long presses go to the default map handling.
 */
package nz.co.oblatec.geomastermobile.utilities;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MapEditor extends MapOnTouchListener {

    /**
     * Taps treat SAVING like NONE and add or select nothing, but drags and double taps still edit
     * in SAVING, since those only test for NONE.
     */
    public enum EditMode {
        NONE,
        POINT,
        POLYLINE,
        POLYGON,
        SAVING
    }

    private EditMode editMode;
    /**
     * List order is drawing order, and in polygon mode the last vertex is joined back to the
     * first.
     */
    private ArrayList<Point> points = new ArrayList<Point>();
    /**
     * Rebuilt by drawMidPoints on every refresh. Midpoint i lies between vertex i and vertex i+1,
     * which is what lets movePoint insert at selectedIndex + 1.
     */
    private ArrayList<Point> midPoints = new ArrayList<Point>();
    private WeakReference<MapView> mMapView;
    private WeakReference<StatusBar> mStatusBar;
    private WeakReference<GraphicsLayer> mEditingGraphicsLayer;
    /**
     * Set by a long press and cleared on each new touch down; if it is still set when a drag ends,
     * the drag's end position is handled as a tap.
     */
    private MotionEvent mLongPressEvent;
    /**
     * At most one of the two flags is set at a time, and selectedIndex points into midPoints or
     * points to match; movePoint clears both flags.
     */
    private boolean midPointSelected = false;
    private boolean vertexSelected = false;
    private int selectedIndex;

    private SimpleMarkerSymbol redMarkerSymbol =
            new SimpleMarkerSymbol(Color.RED, 20, SimpleMarkerSymbol.STYLE.CIRCLE);
    private SimpleMarkerSymbol blackMarkerSymbol =
            new SimpleMarkerSymbol(Color.BLACK, 20, SimpleMarkerSymbol.STYLE.CIRCLE);
    private SimpleMarkerSymbol greenMarkerSymbol =
            new SimpleMarkerSymbol(Color.GREEN, 15,SimpleMarkerSymbol.STYLE.CIRCLE);

    /**
     * Taps stop adding vertices once the list holds this many; setEditMode resets it to no limit.
     */
    private int maxVertices = Integer.MAX_VALUE;
    private boolean showMidPoints = true;

    /**
     * The map view and status bar are held weakly, so the editor does not keep them alive; editing
     * starts in NONE.
     */
    public MapEditor(Context context, MapView mv, StatusBar sb) {
        super(context, mv);
        mMapView = new WeakReference<>(mv);
        mStatusBar = new WeakReference<StatusBar>(sb);
        editMode = EditMode.NONE;
    }

    /**
     * Call this only when the editor will not be used again, because the vertex and midpoint lists
     * and the marker symbols are gone afterwards.
     */
    public void removeReferences() {
        redMarkerSymbol = null;
        blackMarkerSymbol = null;
        greenMarkerSymbol = null;

        points.clear();
        points = null;

        midPoints.clear();
        midPoints = null;

        mLongPressEvent = null;
    }

    private void hideStatus() {
        StatusBar sb = mStatusBar.get();
        sb.hideStatusBar();
    }


    /**
     * This is the layer refresh clears and draws into; it is held weakly, so the caller must keep
     * it alive.
     */
    public void setEditingGraphicsLayer(GraphicsLayer gl) {
        if (mEditingGraphicsLayer != null)
            mEditingGraphicsLayer = null;
        mEditingGraphicsLayer = new WeakReference<>(gl);

    }
    public EditMode getEditMode() {
        return editMode;
    }
    /**
     * Switching mode resets the vertex cap and turns midpoints back on, so setShowMidPoints only
     * lasts if it is called after this. The vertex list is left unchanged.
     */
    public void setEditMode(EditMode editMode) {
        this.editMode = editMode;
        this.maxVertices = Integer.MAX_VALUE;
        this.showMidPoints = true;
    }

    public void setShowMidPoints(boolean showMidPoints) {
        this.showMidPoints = showMidPoints;
    }

    /**
     * Only empties the list; the map shows the change on the next refresh.
     */
    public void clearPoints() {
        points.clear();

    }

    /**
     * The line or fill is added first and the markers after it. drawMidPoints also rebuilds the
     * midPoints list that tap and drag hit-testing read, so hits always test the midpoints last
     * drawn.
     */
    public void refresh() {
        if (mEditingGraphicsLayer != null) {
            GraphicsLayer gl = mEditingGraphicsLayer.get();
            if (gl != null)
                gl.removeAll();

            drawPolylineOrPolygon();

            drawMidPoints();

            drawVertices();

            displayArea();
        }
    }

    public ArrayList<Point> getVertices() {
        return points;
    }

    /**
     * Appends the geometry's vertices to the current list instead of replacing them, so call
     * clearPoints first to load a new shape. Only the first path of a polyline or polygon is read,
     * and other geometry types change neither the list nor the mode.
     */
    public void setShape(Geometry geometry) {
        if (geometry.getType() == Geometry.Type.POINT) {
            Point pnt = (Point) geometry;
            points.add(pnt);
            editMode = EditMode.POINT;
        } else if (geometry.getType() == Geometry.Type.POLYLINE) {
            Polyline polyline = (Polyline) geometry;
            int pathLength = polyline.getPathSize(0);
            for (int i = 0; i < pathLength; i++) {
                Point pnt = polyline.getPoint(i);
                points.add(pnt);
            }
            editMode = EditMode.POLYLINE;
        } else if (geometry.getType() == Geometry.Type.POLYGON) {
            Polygon polygon = (Polygon) geometry;
            int pathLength = polygon.getPathSize(0);
            for (int i = 0; i < pathLength; i++) {
                Point pnt = polygon.getPoint(i);
                points.add(pnt);
            }
            editMode = EditMode.POLYGON;
        }
    }

    /**
     * Builds a new geometry from copies of the vertices, so later edits do not change the returned
     * object. Returns null unless the mode's count is met: exactly 1 vertex for POINT, at least 2
     * for POLYLINE, at least 3 for POLYGON. NONE and SAVING always give null.
     */
    public Geometry getShape() {
        if (editMode == EditMode.POINT && points.size() == 1) {
            if (points.get(0) != null)
                return new Point(points.get(0).getX(), points.get(0).getY());
            else
                return null;
        } else if (editMode == EditMode.POLYLINE && points.size() >= 2) {
            Polyline polyline = new Polyline();
            for(Point pt : points) {
                if (pt != null) {
                    // A state flag of 0 is used as the test for an empty path: the first non-null
                    // vertex starts the path and each later one extends it, and null entries are
                    // skipped.
                    if (polyline.getStateFlag() == 0)
                        polyline.startPath(new Point(pt.getX(), pt.getY()));
                    else
                        polyline.lineTo(new Point(pt.getX(), pt.getY()));
                }
            }
            return polyline;

        } else if (editMode == EditMode.POLYGON && points.size() > 2) {
            Polygon polygon = new Polygon();
            for(Point pt : points) {
                if (pt != null) {
                    if (polygon.getStateFlag() == 0)
                        polygon.startPath(new Point(pt.getX(), pt.getY()));
                    else
                        polygon.lineTo(new Point(pt.getX(), pt.getY()));
                }
            }
            return polygon;
        }

        return null;
    }

    /**
     * Needs at least two vertices. Any mode other than POLYLINE is drawn as a polygon, with a
     * yellow fill at alpha 100 of 255 and a black outline 4 wide.
     */
    private void drawPolylineOrPolygon() {
        if (mEditingGraphicsLayer == null)
            return;

        if (points.size() > 1) {
            MultiPath editingShape;

            if (editMode == MapEditor.EditMode.POLYLINE) {
                editingShape = new Polyline();
            } else {
                editingShape = new Polygon();
            }

            // Only the first vertex is checked for null, and the shape is drawn only when it is
            // present.
            if (points.get(0) != null) {
                editingShape.startPath(points.get(0));

                for (int ii = 1; ii < points.size(); ii++) {
                    editingShape.lineTo(points.get(ii));
                }

                Graphic gLine;
                if (editMode == MapEditor.EditMode.POLYLINE) {
                    gLine = new Graphic(editingShape, new SimpleLineSymbol(Color.BLACK, 4));

                } else {
                    SimpleFillSymbol fillSym = new SimpleFillSymbol(Color.YELLOW);
                    fillSym.setAlpha(100);
                    SimpleLineSymbol outlineSym = new SimpleLineSymbol(Color.BLACK, 4);
                    fillSym.setOutline(outlineSym);

                    gLine = new Graphic(editingShape, fillSym);
                }

                GraphicsLayer gl = mEditingGraphicsLayer.get();
                gl.addGraphic(gLine);
            }
        }
    }

    /**
     * Midpoint i is the average of vertex i and vertex i+1; for example, (0,0) and (10,4) give
     * (5,2). A polygon with three or more vertices gets one more midpoint on the closing edge, so
     * n vertices give n-1 midpoints on a line and n on a polygon. The list is cleared even when
     * midpoints are hidden, so hidden midpoints cannot be hit.
     */
    private void drawMidPoints() {
        midPoints.clear();
        if (showMidPoints && points.size() > 1) {
            if (points.get(0) != null) {
                for (int i = 1; i < points.size(); i++) {
                    Point pnt1 = points.get(i - 1);
                    Point pnt2 = points.get(i);
                    Point midPoint = new Point((pnt1.getX() + pnt2.getX()) / 2.0, (pnt1.getY() + pnt2.getY()) / 2.0);
                    midPoints.add(midPoint);
                }

                // Add the last midPoint as this will be the mid point between the last and first pnt
                if (editMode == EditMode.POLYGON && points.size() > 2) {
                    Point pnt1 = points.get(0);
                    Point pnt2 = points.get(points.size() - 1);
                    Point lastMidPoint = new Point((pnt1.getX() + pnt2.getX()) / 2.0, (pnt1.getY() + pnt2.getY()) / 2.0);
                    midPoints.add(lastMidPoint);
                }

                GraphicsLayer gl = mEditingGraphicsLayer.get();
                int ii = 0;
                for (Point pnt : midPoints) {
                    // Add the point to the graphics layer
                    Graphic gmidPoint;
                    // The selected midpoint is drawn red at size 20; the others are green at size
                    // 15, smaller than the vertex markers.
                    if (midPointSelected && selectedIndex == ii) {
                        gmidPoint = new Graphic(pnt, redMarkerSymbol);
                    } else {
                        gmidPoint = new Graphic(pnt, greenMarkerSymbol);
                    }
                    gl.addGraphic(gmidPoint);
                    ii++;

                }
            }
        }
    }

    /**
     * Vertices are black except for one red marker. It marks the selected vertex, or, when nothing
     * is selected, the last vertex, which is the one the next tapped point is joined to.
     */
    private void drawVertices() {
        GraphicsLayer gl = mEditingGraphicsLayer.get();

        int ii = 0;
        for (Point pnt : points) {
            SimpleMarkerSymbol markerSymbol = blackMarkerSymbol;

            if (vertexSelected && ii == selectedIndex)
                markerSymbol = redMarkerSymbol;
            else if (ii == points.size()-1 && !midPointSelected && !vertexSelected)
                markerSymbol = redMarkerSymbol;

            // Add the point to the graphics layer
            Graphic gPoint = new Graphic(pnt, markerSymbol);
            gl.addGraphic(gPoint);
            ii++;
        }
    }

    /**
     * For a polygon, the left text shows the area in hectares (planar area / 10000) and the
     * perimeter; for a polyline it shows the length. A length over 1000 is shown in km, so 1500
     * shows as 1.50km and 850 as 850.0m. For one point, the left text shows the reference name and
     * rounded map coordinates, and the right shows the point projected to WGS84 degrees. Both
     * texts are blank when the shape is incomplete.
     */
    private void displayArea() {
        StatusBar sb = mStatusBar.get();
        if (sb != null) {
            sb.showstatusBar();
            String rightStatus = "";
            String leftStatus = "";

            Geometry s = getShape();

            if (s != null) {
                if (editMode == EditMode.POLYGON && points.size() > 2) {
                    // Area in Ha
                    Double hectares = s.calculateArea2D() / 10000.0;
                    Double perimeter = s.calculateLength2D();
                    if (perimeter > 1000)
                        leftStatus = String.format("%.2fha   %.2fkm", hectares, perimeter/1000.0);
                    else
                        leftStatus = String.format("%.2fha   %.1fm", hectares, perimeter);

                } else if (editMode == EditMode.POLYLINE && points.size() > 1) {
                    Double perimeter = s.calculateLength2D();
                    if (perimeter > 1000)
                        leftStatus = String.format("%.2fkm", perimeter/1000.0);
                    else
                        leftStatus = String.format("%.1fm", perimeter);

                } else if (editMode == EditMode.POINT && points.size() == 1) {
                    MapView mv = mMapView.get();
                    String mapName = SpatialReferenceName.GetName(mv.getSpatialReference().getID());
                    Point pt = points.get(0);
                    leftStatus = String.format("%s %.0f  %.0f", mapName, pt.getX(), pt.getY());
                    Point wgsPoint = (Point) GeometryEngine.project(pt, mv.getSpatialReference(), SpatialReference.create(SpatialReference.WKID_WGS84));
                    rightStatus = String.format("WGS84 %.6f  %.6f", wgsPoint.getX(), wgsPoint.getY());
                }
            }

            sb.setLeftText(leftStatus);
            sb.setRightText(rightStatus);
        }
    }


    /**
     * In any mode but NONE a drag edits the shape instead of going to the map.
     */
    @Override
    public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
        if (editMode != EditMode.NONE) {
            return handleDrag(from, to);
        } else {
            return super.onDragPointerMove(from, to);
        }
    }

    /**
     * Hit-tests the drag's start position against vertices first, so a vertex wins over a midpoint
     * when both are in reach. The hit is then moved to the current finger position, converted to
     * map coordinates. Returns false when nothing lies within 40 pixels of the start.
     */
    private boolean handleDrag(MotionEvent from, MotionEvent to) {
        // Select the nearest Vertex - if none then select a mid pnt
        MapView mv = mMapView.get();
        int closestIndex = getSelectedIndex(from.getX(), from.getY(), points);
        if (closestIndex != -1) {
            vertexSelected = true;
            midPointSelected = false;
            selectedIndex = closestIndex;
            Point messageMapPoint = mv.toMapPoint(new Point(to.getX(), to.getY()));
            movePoint(messageMapPoint);
            return true;
        } else {
            closestIndex = getSelectedIndex(from.getX(), from.getY(), midPoints);
            if (closestIndex != -1) {
                vertexSelected = false;
                midPointSelected = true;
                selectedIndex = closestIndex;
                Point messageMapPoint = mv.toMapPoint(new Point(to.getX(), to.getY()));
                movePoint(messageMapPoint);
                return true;
            }
        }
        return false;
    }

    /**
     * A long press followed by a drag ends here. The release position is handled as a tap, then
     * the stored event is dropped so it is handled only once.
     */
    @Override
    public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
        if (mLongPressEvent != null) {
            handleTap(to);
            mLongPressEvent = null;
        }
        return super.onDragPointerUp(from, to);
    }

    /**
     * Clearing on each touch down stops an earlier long press from turning a later drag's end into
     * a tap.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int defaultAction = event.getActionMasked();
        if(defaultAction == MotionEvent.ACTION_DOWN) {
            mLongPressEvent = null;
        }
        return super.onTouch(v, event);
    }

    /**
     * While editing, a long press is only remembered for onDragPointerUp and is not passed to the
     * map.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        mLongPressEvent = e;
        if (editMode == EditMode.NONE) {
            super.onLongPress(e);
        }
    }

    /**
     * Always reports the tap as consumed, even in NONE, where handleTap does nothing.
     */
    @Override
    public boolean onSingleTap(MotionEvent e) {
        handleTap(e);
        return true;
    }

    /**
     * When a point is already selected, the tap moves it to the tap position. Otherwise a tap
     * within 40 pixels of a midpoint or vertex only selects it, and a tap elsewhere appends a
     * vertex while the count is below maxVertices. In POINT mode the list is emptied first, so
     * each tap replaces the single point. NONE and SAVING return before refresh, so nothing is
     * redrawn.
     */
    private void handleTap(MotionEvent e) {
        try {
            if (editMode == EditMode.NONE || editMode == EditMode.SAVING)
                return;

            MapView mv = mMapView.get();
            Point messageMapPoint = mv.toMapPoint(new Point(e.getX(), e.getY()));

            // if this is a Point then reset the array to only 1 pnt
            if (editMode == EditMode.POINT) {
                points.clear();
            }

            // Midpoints are tested before vertices here, the reverse of the order in handleDrag.
            if (midPointSelected || vertexSelected) {
                movePoint(messageMapPoint);
            } else {
                // Did the user press one of the mid points
                int closestIndex = getSelectedIndex(e.getX(), e.getY(), midPoints);
                if (closestIndex != -1) {
                    midPointSelected = true;
                    selectedIndex = closestIndex;
                } else {
                    // Did the user press one of the vertices
                    closestIndex = getSelectedIndex(e.getX(), e.getY(), points);
                    if (closestIndex != -1) {
                        vertexSelected = true;
                        selectedIndex = closestIndex;
                    } else {
                        if (points.size() < maxVertices) {
                            points.add(messageMapPoint);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Errors while editing are ignored; the display is redrawn anyway
        }
        refresh();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return handleDoubleTap(e);
    }

    /**
     * Removes the vertex within 40 pixels of the tap, clears the vertex selection and redraws.
     * Returns false in NONE or when no vertex is near enough.
     */
    private boolean handleDoubleTap(MotionEvent e) {
        if (editMode != EditMode.NONE) {
            // Delete the nearest vertex
            int closestIndex = getSelectedIndex(e.getX(), e.getY(), points);
            if (closestIndex != -1) {
                vertexSelected = false;
                selectedIndex = -1;
                points.remove(closestIndex);
                refresh();
                return true;
            }
        }
        return false;
    }

    /**
     * Converts each map point to screen pixels and keeps the closest by squared distance, so no
     * square root is needed; points that convert to null are skipped. The closest counts only if
     * its squared distance is under 1600 (40 squared): 30 px across and 20 down gives 1300 and is
     * selected, 30 and 30 gives 1800 and is not.
     */
    private int getSelectedIndex(double eventX, double eventY, ArrayList<Point> pntList) {
        // What index is the nearest and is it within 40 pixs
        if (pntList == null || pntList.size() == 0)
            return -1;

        double minDistSq = Double.MAX_VALUE;

        int closestIndex = -1;
        // return the index of the closet point

        MapView mv = mMapView.get();

        for (int ii = 0; ii < pntList.size(); ii++) {
            Point pnt = mv.toScreenPoint(pntList.get(ii));
            if (pnt != null) {
                double distSq = (pnt.getX() - eventX) * (pnt.getX() - eventX) + (pnt.getY() - eventY) * (pnt.getY() - eventY);
                if (distSq < minDistSq) {
                    minDistSq = distSq;
                    closestIndex = ii;
                }
            }
        }

        if (minDistSq < 1600) {
            return closestIndex;
        } else
            return -1;
    }


    /**
     * With four polygon vertices, the closing midpoint has index 3, so the insert at 4 appends the
     * new vertex after the last one, on the closing edge. An index out of range also appends at
     * the end. Clearing both flags means each selection is used for exactly one move.
     */
    private void movePoint(Point newPoint) {
        // Inserts a new vertex after the selected mid point,
        // or replaces the selected vertex with the new position

        if (midPointSelected) {
            if (selectedIndex >= 0 && selectedIndex+1 <= points.size()) {
                points.add(selectedIndex + 1, newPoint);
            } else {
                points.add(points.size(), newPoint);
            }
        } else {
            // Rebuild the list so the points keep their order
            ArrayList<Point> tmpList = new ArrayList<Point>();
            // Copies every vertex and swaps in the new position at selectedIndex; an index that
            // matches no vertex leaves the list as it was.
            for (int i=0; i<points.size(); i++) {
                if (i==selectedIndex) {
                    tmpList.add(newPoint);
                } else {
                    tmpList.add(points.get(i));
                }
            }
            points.clear();
            points.addAll(tmpList);
        }

        midPointSelected = false;
        vertexSelected = false;

        refresh();
    }
}
