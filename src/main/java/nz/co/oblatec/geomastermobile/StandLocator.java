/*
 * Finds a stand on the map as an AsyncTask: from one stand id it looks up the stand's link keys,
 * builds polygons for its patches, highlights them on a graphics layer and zooms to them, then
 * hides the highlight three seconds later. onPreExecute clears the layer and records the map's
 * full extent. doInBackground fills patchPolygons, patchGraphics, standFullExtent and standOnMap,
 * either by querying the patch feature table once per link key or, if that table is gone, by
 * parsing stand shape text from the spatial database. onPostExecute reads those fields to draw the
 * patches or to show a toast. Each view and data source is held through a WeakReference, and each
 * step checks for null before using one.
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
 * The String result is always empty; the outcome reaches onPostExecute through the fields below.
 */
public final class StandLocator extends AsyncTask<Integer, Integer, String> {

    /**
     * Set in onPreExecute from FullExtentCalculator; a patch only counts as on the map if its
     * envelope lies inside it, so null makes every stand count as off the map.
     */
    private Envelope mapFullExtent = null;
    private WeakReference<Context> contextRef;
    private WeakReference<MapView> mapViewRef;
    private WeakReference<GraphicsLayer> graphicsLayerRef;
    private WeakReference<DatabaseHelper> dbRef;
    private WeakReference<SpatialDatabase> spatialDbRef;
    private WeakReference<FeatureTable> patchFeatureTableRef;
    private WeakReference<ProgressDialog> progressRef;
    private WeakReference<ToggleButton> toggleStandButtonRef;
    /**
     * Decides in onPostExecute between drawing the highlight and the "Stand not found" toast.
     */
    private boolean standOnMap;
    /**
     * Written by the query callbacks and read by the waiting loops; volatile so each write is seen
     * by the loop that reads it.
     */
    private volatile Boolean patchSearchInProgress;
    private volatile Boolean patchSearchComplete;
    private Envelope standFullExtent;
    private ArrayList<Polygon> patchPolygons;
    /**
     * Rebuilt by createStandFullExtentFromPatches and added to the graphics layer in
     * onPostExecute.
     */
    private ArrayList<Graphic> patchGraphics = new ArrayList<Graphic>();
    private int linkKeysSearched;

    /**
     * Only weak references are kept, so this task does not keep the views or databases alive; both
     * extents start null and are filled in by later steps.
     */
    public StandLocator(MapView mapView, GraphicsLayer graphicsLayer, DatabaseHelper db, SpatialDatabase spatialDB, FeatureTable patchFeatureTable, ProgressDialog progressDialog, Context context, ToggleButton toggleStandButton) {
        mapViewRef = new WeakReference<MapView>(mapView);
        graphicsLayerRef = new WeakReference<GraphicsLayer>(graphicsLayer);
        dbRef = new WeakReference<DatabaseHelper>(db);
        spatialDbRef = new WeakReference<SpatialDatabase>(spatialDB);
        patchFeatureTableRef = new WeakReference<FeatureTable>(patchFeatureTable);
        standFullExtent = null;
        this.mapFullExtent = null;
        progressRef = new WeakReference<ProgressDialog>(progressDialog);
        contextRef = new WeakReference<Context>(context);
        toggleStandButtonRef = new WeakReference<ToggleButton>(toggleStandButton);
    }

    @Override
    protected void onPreExecute() {
        // Clears any earlier highlight before a new search; AsyncTask runs this on the UI thread
        // before doInBackground.
        GraphicsLayer glayer = graphicsLayerRef.get();
        if (glayer != null)
            glayer.removeAll();
        MapView mv = mapViewRef.get();
        if (mv != null) {
            // Every patch envelope is later compared against this extent.
            mapFullExtent = FullExtentCalculator.getFullExtent(mv);
        }
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String s) {
        ProgressDialog progressDialog = progressRef.get();
        if (standOnMap) {
            GraphicsLayer glayer = graphicsLayerRef.get();
            if (glayer != null) {
                for (Graphic graphic : patchGraphics) {
                    glayer.addGraphic(graphic);
                }
            }
            if (standFullExtent != null) {
                MapView mv = mapViewRef.get();
                if (mv != null) {
                    // Zooms to the merged envelope of all drawn patches; 10 is the padding passed
                    // to setExtent.
                    mv.setExtent(standFullExtent, 10);
                }
            }

            if (glayer != null) {
                glayer.setVisible(true);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // This Handler uses the looper of the thread that creates it, here the UI thread, so
            // hideStandHighlight runs there about 3000 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new hideStandRunnable(this), 3000);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Let the user know that we didn't find the stand on the map
            Context context = contextRef.get();
            if (context != null) {
                Toast myToast = Toast.makeText(context.getApplicationContext(), "Stand not found", Toast.LENGTH_LONG);
                myToast.show();
            }


        }
    }

    /**
     * Ends the highlight: the layer is hidden but keeps its graphics until the next onPreExecute,
     * and the stand toggle button is shown unchecked.
     */
    private void hideStandHighlight() {
        GraphicsLayer glayer = graphicsLayerRef.get();
        if (glayer != null) {
            glayer.setVisible(false);
        }
        ToggleButton toggleButton = toggleStandButtonRef.get();
        if (toggleButton != null) {
            toggleButton.setVisibility(View.VISIBLE);
            toggleButton.setChecked(false);
        }

    }

    /**
     * Anything other than exactly one non-null id, a collected helper or an empty key list leaves
     * standOnMap false, which onPostExecute reports as not found.
     */
    protected String doInBackground(Integer... params) {
        try {
            if (params.length == 1) {
                Integer standId = params[0];
                if (standId != null) {
                    DatabaseHelper db = dbRef.get();
                    if (db != null) {
                        ArrayList<String> linkKeys = db.GetLinkKeysFromStand(standId);
                        if (linkKeys.size() > 0) {
                            // Reset before either search path so only
                            // createStandFullExtentFromPatches can turn it on.
                            standOnMap = false;
                            FeatureTable patchFeatureTable = patchFeatureTableRef.get();
                            if (patchFeatureTable != null) {
                                patchSearchComplete = false;
                                // After this returns, the loop waits up to 5000 ms for the last
                                // query to report; if time runs out first, onPostExecute uses
                                // whatever patches have arrived.
                                getPatchPolygonsFromLinkKeys(linkKeys);
                                long elapsedGraphicsTime = System.currentTimeMillis();
                                while (!patchSearchComplete && ((System.currentTimeMillis() - elapsedGraphicsTime) <= 5000)) {
                                }
                            } else {
                                SpatialDatabase spatialDB = spatialDbRef.get();
                                if (spatialDB != null) {
                                    // The shape comes back as text, which getPolygonFromText
                                    // accepts only in POLYGON or MULTIPOLYGON form.
                                    String standShape = spatialDB.getStandShapeFromLinkKeys(linkKeys);
                                    if (standShape != null && !standShape.equals("")) {
                                        ArrayList<Polygon> stand = getPolygonFromText(standShape);
                                        if (stand != null) {
                                            // All polygons from the text go in at once, so the
                                            // first of them decides standOnMap.
                                            createStandFullExtentFromPatches(stand);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return "";
        } catch (Exception ex) {
            // Any failure is handled like a stand with no patches; String.valueOf turns a null
            // message into text.
            Log.e("Do in background Error", String.valueOf(ex.getMessage()));
            return "";
        }
    }

    /**
     * Sends one feature-table query per link key; the callbacks add their results to
     * patchPolygons, while this method waits up to 5000 ms while patchSearchInProgress stays true.
     */
    private void getPatchPolygonsFromLinkKeys(ArrayList<String> linkKeys) {
        patchPolygons = new ArrayList<Polygon>();
        final int totalLinkKeys = linkKeys.size();
        linkKeysSearched = 0;
        DatabaseHelper db = dbRef.get();

        if (db != null) {
            String patchLinkKeyFieldname = db.getPatchLinkKeyFieldName();
            FeatureTable patchFT = patchFeatureTableRef.get();
            if (patchFT != null) {
                for (String linkKey : linkKeys) {
                    patchSearchInProgress = true;
                    QueryParameters qP = new QueryParameters();
                    // Quotes in the key are doubled for the SQL string literal, so key ab'c gives
                    // the clause field='ab''c'.
                    qP.setWhere(String.format("%s='%s'", patchLinkKeyFieldname, linkKey.replace("'", "''")));
                    qP.setOutFields(new String[]{"*"});
                    qP.setReturnGeometry(true);
                    // When the MapView still exists, geometry is returned in its spatial
                    // reference, so it can be compared with mapFullExtent.
                    MapView mv = mapViewRef.get();
                    if (mv != null)
                        qP.setOutSpatialReference(mv.getSpatialReference());

                    patchFT.queryFeatures(qP, new CallbackListener<FeatureResult>() {

                        @Override
                        public void onError(Throwable error) {
                            // A failed query marks the whole search complete, so doInBackground
                            // stops waiting even if other keys are still pending.
                            patchSearchComplete = true;
                            patchSearchInProgress = false;
                        }

                        @Override
                        public void onCallback(FeatureResult featureArray) {

                            for (Object featureObject : featureArray) {
                                Feature feature = (Feature) featureObject;
                                // The cast requires every patch feature to have polygon geometry.
                                Polygon patch = (Polygon) feature.getGeometry();
                                patchPolygons.add(patch);
                            }

                            // The extent and the graphics are rebuilt from every polygon
                            // collected so far, not just this result.
                            if (patchPolygons.size() > 0)
                                createStandFullExtentFromPatches(patchPolygons);

                            // linkKeysSearched counts queries answered. Completion is set by the
                            // callback that answers the last of them.
                            if (++linkKeysSearched == totalLinkKeys) {
                                patchSearchComplete = true;
                            }
                            patchSearchInProgress = false;
                        }
                    });
                }
                long elapsedGraphicsTime = System.currentTimeMillis();
                // The wait ends as soon as any callback clears the flag, or after 5000 ms.
                while (patchSearchInProgress && ((System.currentTimeMillis() - elapsedGraphicsTime) <= 5000)) {
                }
            } else {
                // With nothing to query, both flags are cleared so the wait in doInBackground ends
                // at once.
                patchSearchComplete = true;
                patchSearchInProgress = false;
            }
        } else {
            patchSearchComplete = true;
            patchSearchInProgress = false;
        }
    }

    /**
     * Rebuilds standFullExtent and patchGraphics from the whole list on each call. While
     * standOnMap is false, each patch is checked against mapFullExtent: the first one inside sets
     * it and later patches are added unchecked, but a patch outside stops the loop. Example on a
     * fresh call: A inside then B outside gives two graphics and an envelope covering both; B
     * first stops at once with nothing added, and the stand is reported not found.
     */
    private void createStandFullExtentFromPatches(ArrayList<Polygon> patchPolygons) {
        SimpleFillSymbol sfs = MapHighlighter.getFillSymbol();
        standFullExtent = new Envelope();
        // Cleared because each callback calls this again with the full list, which would otherwise
        // add earlier patches twice.
        patchGraphics.clear();
        for (int i = 0; i < patchPolygons.size(); i++) {
            Polygon patch = patchPolygons.get(i);
            Envelope patchEnvelope = new Envelope();
            patch.queryEnvelope(patchEnvelope);
            if (!standOnMap) {
                if (mapFullExtent != null && mapFullExtent.contains(patchEnvelope)) {
                    standOnMap = true;
                } else {
                    break;
                }
            }
            patchGraphics.add(new Graphic(patch, sfs));
            // merge grows the envelope, which starts empty above, to cover each added patch.
            standFullExtent.merge(patchEnvelope);
        }
    }

    /**
     * Holds a strong reference to the task and drops it after the first run, so the task can be
     * collected once the highlight is hidden.
     */
    private static final class hideStandRunnable implements Runnable {
        private StandLocator standLocator;

        public hideStandRunnable(StandLocator standLocator) {
            this.standLocator = standLocator;
        }

        @Override
        public void run() {
            if (standLocator != null) {
                standLocator.hideStandHighlight();
            }
            standLocator = null;
        }
    }

    /**
     * Parses by fixed prefixes and separators: "POLYGON((" is 9 characters and its closing "))" 2,
     * "MULTIPOLYGON(((" 15 and ")))" 3. Example: POLYGON((0 0, 10 0, 10 10)) leaves "0 0, 10 0, 10
     * 10", one ring of three points. Text in any other form gives null.
     */
    private ArrayList<Polygon> getPolygonFromText(String geoText) {
        String polygonText = "";
        if (geoText.startsWith("POLYGON((")) {
            polygonText = geoText.substring(9, geoText.length());
            polygonText = polygonText.substring(0, polygonText.length() - 2);
        } else if (geoText.startsWith("MULTIPOLYGON(((")) {
            polygonText = geoText.substring(15, geoText.length());
            polygonText = polygonText.substring(0, polygonText.length() - 3);
        } else {
            return null;
        }

        // The separators must match exactly, including the single space after each comma; with
        // other spacing the parts stay joined.
        String[] polys = polygonText.split(Pattern.quote(")), (("));
        ArrayList<Polygon> polygons = new ArrayList<Polygon>();

        for (String p : polys) {
            String[] paths = p.split(Pattern.quote("), ("));
            Polygon polygon = new Polygon();
            for (String path : paths) {
                String[] points = path.split(",");
                int pointCount = points.length;
                // Rings of two points or fewer are skipped.
                if (pointCount > 2) {

                    polygon.startPath(getPointFromText(points[0]));
                    for (int i = 1; i < pointCount; i++) {
                        polygon.lineTo(getPointFromText(points[i]));
                    }
                    // Closes the ring, so the example ring becomes 0 0, 10 0, 10 10, 0 0.
                    polygon.lineTo(getPointFromText(points[0]));
                }
            }
            // Each POLYGON or MULTIPOLYGON member becomes its own Polygon, with its rings as
            // separate paths.
            polygons.add(polygon);
        }
        return polygons;
    }

    /**
     * Reads x then y from text such as " 10 0", split on single spaces after trimming; values
     * after the second are ignored. Two spaces between the numbers make the second part empty, so
     * parsing fails, the text is logged and null is returned.
     */
    private Point getPointFromText(String text) {
        try {
            String[] coords = text.trim().split(" ");
            double x = Double.parseDouble(coords[0].trim());
            double y = Double.parseDouble(coords[1].trim());
            return new Point(x, y);

        } catch (Exception ex) {
            Log.i("getPointFromText", "Error parsing : '" + text + "'");
            return null;
        }

    }
}
