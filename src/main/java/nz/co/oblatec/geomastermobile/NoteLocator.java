/*
 * Looks up a note's stored shape by UUID off the UI thread and shows it on a map. onPreExecute
 * clears the graphics layer. doInBackground fetches the geometry from the spatial notes service
 * and builds a red graphic and bounding envelope for a point, polyline or polygon. onPostExecute
 * zooms the map to that envelope and, when highlighting is requested, shows the graphic for three
 * seconds. The two steps share their results through the noteOnMap, noteGraphic and noteFullExtent
 * fields. The progress dialog is dismissed either way, and a toast reports when no drawable shape
 * was found.
 */
package nz.co.oblatec.geomastermobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;

import java.lang.ref.WeakReference;
import java.util.UUID;

import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialNotesService;

// Used to asyncronously query the note database for a note geometry, and then add the geometry to the map
public final class NoteLocator extends AsyncTask<UUID, Integer, String> {

    /**
     * Written only in doInBackground and read in onPostExecute; when false, the UI step skips the
     * map and shows the not-found toast.
     */
    private boolean noteOnMap;
    private final ProgressDialog progress;
    /**
     * These UI objects are held weakly so a pending task does not keep them alive; each is
     * null-checked before use.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<MapView> mapViewRef;
    private Envelope noteFullExtent = null;
    private Graphic noteGraphic;
    private final GraphicsLayer graphicsLayer;
    private WeakReference<ToggleButton> toggleStandButtonRef;
    /**
     * When true, the graphic is drawn and the layer shown for three seconds; when false, the map
     * only zooms to the shape.
     */
    private final Boolean highlightNote;

    private final SpatialNotesService mSpatialNotesService;
    /**
     * All shapes are drawn in red: a size 20 circle for points, a width 3 solid line for
     * polylines, and the polygon symbol built in the constructor.
     */
    private SimpleMarkerSymbol mPointMarkerSymbol = new SimpleMarkerSymbol(Color.RED, 20, SimpleMarkerSymbol.STYLE.CIRCLE);
    private SimpleLineSymbol mPolylineLineSymbol = new SimpleLineSymbol(Color.RED, 3, SimpleLineSymbol.STYLE.SOLID);
    private SimpleFillSymbol mPolygonFillSymbol;

    public NoteLocator(MapView mapView, GraphicsLayer graphicsLayer, SpatialNotesService mSpatialNotesService,
                       ProgressDialog progress, Context context, ToggleButton toggleStandsButton, Boolean highlightNote) {
        mapViewRef = new WeakReference<>(mapView);
        this.graphicsLayer = graphicsLayer;
        this.mSpatialNotesService = mSpatialNotesService;
        this.progress = progress;
        this.contextRef = new WeakReference<>(context);
        this.toggleStandButtonRef = new WeakReference<>(toggleStandsButton);
        this.highlightNote = highlightNote;
        SimpleLineSymbol outline = new SimpleLineSymbol(Color.RED, 2, SimpleLineSymbol.STYLE.SOLID);
        // Polygons get a red diagonal cross-hatch fill with a width 2 solid red outline.
        mPolygonFillSymbol = new SimpleFillSymbol(Color.RED, SimpleFillSymbol.STYLE.DIAGONAL_CROSS);
        mPolygonFillSymbol.setOutline(outline);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the query, so graphics from an earlier lookup are gone even
        // if this one finds nothing.
        graphicsLayer.removeAll();
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        if (noteOnMap) {
            if (highlightNote)
                graphicsLayer.addGraphic(noteGraphic);
            // Zooms to the shape's envelope with a padding of 10; if the map view has been
            // collected, the zoom is skipped.
            if (noteFullExtent != null) {
                MapView mapView = mapViewRef.get();
                if (mapView != null)
                    mapView.setExtent(noteFullExtent, 10);
            }
            if (highlightNote)
                graphicsLayer.setVisible(true);
            progress.dismiss();


            // The Handler is created here on the UI thread, so the hide runs on that thread 3000
            // ms later; it also makes the stands toggle visible again and unchecks it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Hide the layer again after 3 seconds and reset the stands toggle button
                    if (highlightNote) {
                        graphicsLayer.setVisible(false);
                        ToggleButton toggleStandsButton = toggleStandButtonRef.get();
                        if (toggleStandsButton != null) {
                            toggleStandsButton.setVisibility(View.VISIBLE);
                            toggleStandsButton.setChecked(false);
                        }

                    }
                }
            }, 3000);

        } else {
            progress.dismiss();
            Context context = contextRef.get();
            if (context != null)
                Toast.makeText(context, "Note shape not found", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String doInBackground(UUID... params) {
        // Anything other than exactly one non-null UUID ends the task early; noteOnMap stays
        // false, so the UI step shows the not-found toast.
        if (params.length != 1 || params[0] == null)
            return "";

        UUID noteKey = params[0];
        noteOnMap = false;

        Geometry noteShape = mSpatialNotesService.getNoteShape(noteKey);
        if (noteShape != null) {
            // Each branch casts to its concrete type, copies the bounding envelope and picks the
            // matching symbol; a null shape or any other geometry type leaves noteOnMap false.
            if (noteShape.getType() == Geometry.Type.POINT) {
                Point pointShape = (Point) noteShape;
                Envelope noteExtent = new Envelope();
                pointShape.queryEnvelope(noteExtent);
                noteFullExtent = noteExtent;
                noteOnMap = true;
                noteGraphic = new Graphic(pointShape, mPointMarkerSymbol);
            } else if (noteShape.getType() == Geometry.Type.POLYLINE) {
                Polyline polylineShape = (Polyline) noteShape;
                Envelope noteExtent = new Envelope();
                polylineShape.queryEnvelope(noteExtent);
                noteFullExtent = noteExtent;
                noteOnMap = true;
                noteGraphic = new Graphic(polylineShape, mPolylineLineSymbol);
            } else if (noteShape.getType() == Geometry.Type.POLYGON) {
                Polygon polygonShape = (Polygon) noteShape;
                Envelope noteExtent = new Envelope();
                polygonShape.queryEnvelope(noteExtent);
                noteFullExtent = noteExtent;
                noteOnMap = true;
                noteGraphic = new Graphic(polygonShape, mPolygonFillSymbol);
            }
        }

        // The returned string is not used; results travel through the fields instead.
        return "";
    }

}
