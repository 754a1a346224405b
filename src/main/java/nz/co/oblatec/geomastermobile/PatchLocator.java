/*
 * Runs as an AsyncTask that finds a patch by link key and briefly highlights it on the map.
 * onPreExecute clears the graphics layer and records the map's full extent on the UI thread.
 * doInBackground then gets the patch polygon in one of two ways. With a feature table, it queries
 * the table and busy-waits, with timeouts, for the asynchronous callback. Without one, it parses
 * well-known-text geometry from the spatial database. createPatchFullExtentFromPatch builds the
 * fill graphic and extent and sets patchOnMap when the patch lies inside the recorded map extent.
 * onPostExecute then either draws and zooms to the patch for three seconds before hiding it, or
 * shows a toast.
 */
package nz.co.oblatec.geomastermobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.query.QueryParameters;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialDatabase;
import nz.co.oblatec.geomastermobile.utilities.FullExtentCalculator;
import nz.co.oblatec.geomastermobile.utilities.MapHighlighter;

/**
 * Parameters are link key strings. The String result is empty on every path and onPostExecute does
 * not read it.
 */
public final class PatchLocator extends AsyncTask<String, Integer, String> {
    private WeakReference<DatabaseHelper> dbRef;
    private WeakReference<SpatialDatabase> spatialDbRef;
    private WeakReference<ProgressDialog> progressRef;
    private WeakReference<MapView> mapViewRef;
    private WeakReference<GraphicsLayer> graphicsLayerRef;
    /**
     * Captured in onPreExecute and read during background work to decide whether the patch lies
     * within the map's full extent.
     */
    private Envelope mapFullExtent = null;
    /**
     * Filled during doInBackground and added to the graphics layer in onPostExecute.
     */
    private ArrayList<Graphic> patchGraphics = new ArrayList<Graphic>();
    private Envelope patchFullExtent = null;
    private WeakReference<FeatureTable> patchFeatureTableRef;
    private WeakReference<Context> contextRef;
    /**
     * Both flags are written by the feature-query callback and polled by the background thread,
     * hence volatile. They are null until a search assigns them, so each must be set before a loop
     * reads it.
     */
    private volatile Boolean patchSearchInProgress;
    private volatile Boolean patchSearchComplete;
    /**
     * Counts queries issued in the current search. The callback compares it with its own searchId
     * so that only the most recent query marks the search complete.
     */
    private int linkKeysSearched;
    private WeakReference<ToggleButton> toggleStandButtonRef;
    private Polygon patchPolygon;
    /**
     * Becomes true once a polygon's envelope lies within mapFullExtent. It selects the highlight
     * or the toast branch of onPostExecute.
     */
    private boolean patchOnMap;

    public PatchLocator(MapView mapView, GraphicsLayer graphicsLayer,
                        DatabaseHelper database, SpatialDatabase spatialDatabase, FeatureTable patchFeatureTable,
                        ProgressDialog progressDialog, Context context, ToggleButton toggleStandButton) {

        mapViewRef = new WeakReference<MapView>(mapView);
        graphicsLayerRef = new WeakReference<GraphicsLayer>(graphicsLayer);
        dbRef = new WeakReference<DatabaseHelper>(database);
        spatialDbRef = new WeakReference<SpatialDatabase>(spatialDatabase);
        patchFeatureTableRef = new WeakReference<FeatureTable>(patchFeatureTable);
        progressRef = new WeakReference<ProgressDialog>(progressDialog);
        contextRef = new WeakReference<Context>(context);
        toggleStandButtonRef = new WeakReference<ToggleButton>(toggleStandButton);
    }

    @Override
    // Can use UI thread here
    protected void onPreExecute() {
        GraphicsLayer graphicsLayer = graphicsLayerRef.get();
        if (graphicsLayer != null) {
            graphicsLayer.removeAll();                                                              // delete old patch graphics
        }
        MapView mapView = mapViewRef.get();
        if (mapView != null) {
            // Computed here, before doInBackground starts, so the background work never reads the
            // MapView for it.
            mapFullExtent = FullExtentCalculator.getFullExtent(mapView);
        }

        super.onPreExecute();
    }

    @Override
    // Can use UI thread here
    protected void onPostExecute(final String result) {

        ProgressDialog progressDialog = progressRef.get();
        // patchOnMap is set only for a polygon found inside the map's full extent. A patch found
        // outside that extent also takes the toast branch.
        if (patchOnMap) {

            GraphicsLayer graphicsLayer = graphicsLayerRef.get();
            if (graphicsLayer != null) {
                for (Graphic graphic : patchGraphics) {
                    graphicsLayer.addGraphic(graphic);
                }
            }
            if (patchFullExtent != null) {
                MapView mapView = mapViewRef.get();
                if (mapView != null) {
                    // Zooms to patchFullExtent, which holds the envelope of the last polygon
                    // passed to createPatchFullExtentFromPatch.
                    mapView.setExtent(patchFullExtent, 10);
                }
            }

            if (graphicsLayer != null) {
                // Made visible here and hidden again by hidePatchRunnable.
                graphicsLayer.setVisible(true);
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Delay time to display the Patch
            Handler hidePatchHandler = new Handler();
            final hidePatchRunnable hidePatchRunnable = new hidePatchRunnable(this);
            // The no-argument Handler is bound to the current UI thread's looper, so
            // hidePatchHighlight runs there after 3000 ms.
            hidePatchHandler.postDelayed(hidePatchRunnable, 3000);
        } else {
            // Dismiss the progress spinner.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Context context = contextRef.get();
            if (context != null) {
                String messageText = "Stand not found";

                Toast messageToast = Toast.makeText(context.getApplicationContext(), messageText, Toast.LENGTH_LONG);
                messageToast.show();
            }
        }
    }

    // Static inner class doesn't hold an implicit reference to the outer class
    private static final class hidePatchRunnable implements Runnable {
        // Do not use a weak reference here
        // There is no way of know whether the runnable will complete before the garbage collector gets its hands on the reference.
        private PatchLocator patchLocator;

        public hidePatchRunnable(PatchLocator patchLocator) {
            this.patchLocator = patchLocator;
        }

        @Override
        public void run() {
            // UI thread
            if (patchLocator != null) {
                patchLocator.hidePatchHighlight();
            }
            // Dropping the reference after the single run lets the task be collected.
            patchLocator = null;
        }
    }

    /**
     * Ends the highlight by hiding the patch graphics and showing the stand toggle button,
     * unchecked.
     */
    private void hidePatchHighlight() {
        GraphicsLayer graphicsLayer = graphicsLayerRef.get();
        if (graphicsLayer != null) {
            graphicsLayer.setVisible(false);                                                             // hide patch graphics
        }

        ToggleButton toggleStandButton = toggleStandButtonRef.get();
        if (toggleStandButton != null) {
            toggleStandButton.setVisibility(View.VISIBLE);
            toggleStandButton.setChecked(false);
        }

    }

    @Override
    protected String doInBackground(String... linkkey) {
        // This method runs on a background thread. The specified parameters
        // are the parameters passed to execute by the caller of this task.
        // This method can call publishProgress to publish updates
        // on the UI thread.

        try {

            //region Validate Parameters

            // check parameters
            if (linkkey.length != 1) {
                // Exactly one non-null link key is required. Anything else ends with patchOnMap
                // false, so onPostExecute shows the toast.
                return "";
            }
            if (linkkey[0] == null) {
                return "";
            }

            // check if patch exist
            String currLinkKey = linkkey[0];
            // Without the database the search stops here and the not-found toast follows.
            if (dbRef.get() == null) {
                return "";
            }
            //endregion

            //region Locate the patch on the map

            patchOnMap = false;

            // With a feature table the polygon comes from an asynchronous query. Without one it is
            // read from the local spatial database as text.
            FeatureTable patchFeatureTable = patchFeatureTableRef.get();
            if (patchFeatureTable != null) {
                // Set false before the query so the loop below waits until the callback, an error
                // or a fallback branch sets it true.
                patchSearchComplete = false;

                getPatchPolygonFromLinkKey(currLinkKey);                                   // Contacts ESRI

                long startTime = System.currentTimeMillis();
                // Busy-waits for up to about 5000 ms after the query helper returns. On timeout,
                // patchOnMap keeps whatever the callback has set so far.
                while (!patchSearchComplete) {                                  // Wait for a patchPolygon to be filled out
                    long endTime = System.currentTimeMillis();

                    if ((endTime - startTime) > 5000) {
                        break;
                    }
                }
            } else {                                                                        // You don't need an Internet connection to locate the patch
                ArrayList<String> patchLinkKeys = new ArrayList<>();
                patchLinkKeys.add(currLinkKey);
                SpatialDatabase spatialDb = spatialDbRef.get();
                if (spatialDb != null) {
                    // The key is passed as a one-element list. The result is geometry text, null
                    // or empty when nothing matches.
                    String polygonsText = spatialDb.getPatchExtentFromLinkKey(patchLinkKeys);

                    if (polygonsText != null) {
                        if (!polygonsText.equals("")) {
                            ArrayList<Polygon> stPolygons = getPolygonFromText(polygonsText);
                            if (stPolygons != null) {
                                // Only the first parsed polygon is used. getPolygonFromText
                                // returns null for text that is neither POLYGON nor MULTIPOLYGON.
                                createPatchFullExtentFromPatch(stPolygons.get(0));
                            }
                        }
                    }
                }
            }
            //endregion

        } catch (Exception Ex) {
            // Any exception is logged and the task still returns normally, so onPostExecute runs
            // with whatever patchOnMap holds.
            Log.e("Do in background Error", String.valueOf(Ex.getMessage()));
        }

        return "";
    }

    private void getPatchPolygonFromLinkKey(String currLinkKey) {
        // Query the patch feature table for the link key and block this background
        // thread until the asynchronous query has completed or timed out.

        linkKeysSearched = 0;

        DatabaseHelper db = dbRef.get();
        if (db != null) {
            String patchLinkKeyFieldName = db.getPatchLinkKeyFieldName();

            // Set up exit conditions based on search criteria and initialise search flags

            patchSearchInProgress = true;

            // linkKeysSearched is reset to 0 above and incremented here, so this query gets
            // searchId 1.
            linkKeysSearched++;

            final int searchId = linkKeysSearched;

            QueryParameters parameters = new QueryParameters();
            // Single quotes in the key are doubled to keep it one SQL string literal. For example,
            // with field name F and key ab'c the clause is F='ab''c'.
            parameters.setWhere(String.format("%s='%s'", patchLinkKeyFieldName, currLinkKey.replace("'", "''")));

            parameters.setOutFields(new String[]{"*"});
            parameters.setReturnGeometry(true);

            MapView mapView = mapViewRef.get();
            if (mapView != null) {
                // Geometry comes back in the map's spatial reference, so it can be compared with
                // mapFullExtent and drawn directly.
                parameters.setOutSpatialReference(mapView.getSpatialReference());

                FeatureTable patchFeatureTable = patchFeatureTableRef.get();
                    if (patchFeatureTable != null) {
                        // ESRI can do the query Async
                        patchFeatureTable.queryFeatures(parameters, new CallbackListener<FeatureResult>() {
                            @Override
                            public void onError(Throwable callbackError) {
                                // On error both flags are set so the two waiting loops end.
                                // Nothing new is added to the graphics list.
                                patchSearchComplete = true;
                                patchSearchInProgress = false;
                            }

                            @Override
                            public void onCallback(FeatureResult features) {
                                // Keep the geometry of the last feature returned
                                for (Object element : features) {
                                    Feature feature = (Feature) element;

                                    patchPolygon = (Polygon) feature.getGeometry();
                                }

                                if (patchPolygon != null) {
                                    createPatchFullExtentFromPatch(patchPolygon);
                                }

                                // Mark spatial search as complete if this is the last query executed.
                                // This will return the patch to the display if found.
                                if (searchId == linkKeysSearched) {
                                    patchSearchComplete = true;
                                }
                                // Cleared only after the graphics and extent are stored, so the
                                // waiting loop below exits once results are in place.
                                patchSearchInProgress = false;
                            }
                        });

                        long startTime = System.currentTimeMillis();
                        // Busy-waits for up to about 5000 ms for the callback. The caller then
                        // waits on patchSearchComplete for up to another 5000 ms.
                        while (patchSearchInProgress) {                                  // Wait for a patchPolygon to be filled out
                            long endTime = System.currentTimeMillis();

                            if ((endTime - startTime) > 5000) {
                                break;
                            }
                        }
                    } else {
                        // use Spatialite - just don't display the patch
                        patchSearchComplete = true;
                        patchSearchInProgress = false;
                    }

            }else{
                // Without a MapView or database no query is issued, and setting both flags lets
                // the waits end at once.
                patchSearchComplete = true;
                patchSearchInProgress = false;
            }
        }else{
            patchSearchComplete = true;
            patchSearchInProgress = false;
        }
    }

    private void createPatchFullExtentFromPatch(Polygon patchPolygon) {
        // Add Polygon to patches graphics list.
        // Calculate the full extent of the patch(es)

        SimpleFillSymbol fillSymbol = MapHighlighter.getFillSymbol();

        // A fresh envelope is merged with only this polygon on each call, so patchFullExtent holds
        // the extent of the most recent polygon.
        patchFullExtent = new Envelope();

        Envelope polygonEnvelope = new Envelope();
        patchPolygon.queryEnvelope(polygonEnvelope);

        // Once set, patchOnMap stays true. contains requires the polygon's envelope to lie fully
        // inside the map extent, so a patch only crossing its edge does not set it.
        if (!patchOnMap) {
            if(mapFullExtent != null) {
                if (mapFullExtent.contains(polygonEnvelope)) {
                    patchOnMap = true;
                }
            }
        }

        // The graphic uses MapHighlighter's fill symbol and reaches the layer later, in
        // onPostExecute.
        patchGraphics.add(new Graphic(patchPolygon, fillSymbol));

        // Keep track of the full extent of all the polygons so that the display can be sized to
        // include them.
        patchFullExtent.merge(polygonEnvelope);

    }

    private ArrayList<Polygon> getPolygonFromText(String polygonsText) {

        // Parses WKT such as POLYGON((1 2, 3 4, 5 6)). The 9-character prefix and 2-character tail
        // are stripped, leaving 1 2, 3 4, 5 6. That gives one polygon with one ring of three
        // points, drawn from (1,2) through (3,4) and (5,6) and back to (1,2). MULTIPOLYGON text
        // loses a 15-character prefix and a 3-character tail instead.
        String polygonList;
        // strip pre text
        if (polygonsText.startsWith("POLYGON((")) {
            polygonList = polygonsText.substring(9, polygonsText.length());
            // strip off tail
            polygonList = polygonList.substring(0, polygonList.length() - 2);
        } else {
            if (polygonsText.startsWith("MULTIPOLYGON(((")) {
                polygonList = polygonsText.substring(15, polygonsText.length());
                // strip off tail
                polygonList = polygonList.substring(0, polygonList.length() - 3);
            } else {
                return null;
            }
        }

        // Polygons are split on ')), ((' and rings on '), (', so the text must have exactly one
        // space after each of these commas for the splits to match.
        String[] polygons = polygonList.split(Pattern.quote(")), (("));

        ArrayList<Polygon> list = new ArrayList<Polygon>();
        for (String polygon : polygons) {
            String[] rings = polygon.split(Pattern.quote("), ("));
            Polygon realPolygon = new Polygon();
            for (String ring : rings) {
                String[] points = ring.split(",");
                int pointNumber = points.length;
                // Rings of two or fewer points are skipped. A polygon whose rings are all skipped
                // is still added to the list, empty.
                if (pointNumber > 2) {                            // skip rings with too few points
                    realPolygon.startPath(getPointFromText(points[0]));
                    for (int i = 1; i < pointNumber; i++) {
                        realPolygon.lineTo(getPointFromText(points[i]));
                    }
                    // Ending at the first point closes the ring.
                    realPolygon.lineTo(getPointFromText(points[0]));
                }

            }
            list.add(realPolygon);
        }

        return list;
    }

    private Point getPointFromText(String point) {

        Point realPoint = null;

        try {
            // The two coordinates must be separated by a single space. A point that fails to parse
            // is logged and returned as null.
            String[] coords = point.trim().split(" ");
            double _x = Double.parseDouble(coords[0].trim());
            double _y = Double.parseDouble(coords[1].trim());

            realPoint = new Point(_x, _y);
        } catch (Exception ex) {
            Log.i("getPointFromText", "Error parsing : '" + point + "'");
        }
        return realPoint;
    }

}
