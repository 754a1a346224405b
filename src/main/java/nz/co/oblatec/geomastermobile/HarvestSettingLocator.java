/*
 * Highlights one harvest setting on the map from a background thread and zooms to it. onPreExecute
 * clears the graphics layer and records the map's full extent. doInBackground gets the setting's
 * polygons, either by querying the feature table and waiting up to five seconds for its callback,
 * or by parsing shape text from the spatial database, and turns them into graphics and one
 * combined envelope. onPostExecute draws them and zooms, or shows "Setting not found". Three
 * seconds after a highlight is shown, a posted runnable hides the layer and shows the stand toggle
 * again.
 */
package nz.co.oblatec.geomastermobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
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

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.SettingID;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialDatabase;
import nz.co.oblatec.geomastermobile.utilities.FullExtentCalculator;
import nz.co.oblatec.geomastermobile.utilities.MapHighlighter;

class HarvestSettingLocator extends AsyncTask<SettingID, Integer, String>{
    /**
     * Bounds recorded on the UI thread before the background work starts; a setting counts as on
     * the map only if the envelope of its first polygon lies inside them.
     */
    private Envelope mapFullExtent = null;
    /**
     * Graphics are built in the background and added to the layer only in onPostExecute, on the UI
     * thread.
     */
    private ArrayList<Graphic> settingGraphics = new ArrayList<>();
    private Envelope settingFullExtent = null;
    /**
     * Chooses between drawing the highlight and showing the "Setting not found" toast in
     * onPostExecute; it stays false unless a polygon was accepted.
     */
    private boolean settingOnMap;

    /**
     * Volatile, so the wait loop on the background thread sees the value written by the query
     * callback.
     */
    private volatile Boolean settingSearchInProgress;
    private ArrayList<Polygon> settingPolygons;

    private WeakReference<MapView> mapViewRef;
    private WeakReference<GraphicsLayer> graphicsLayerRef;
    private WeakReference<SpatialDatabase> spatialDbRef;
    private WeakReference<FeatureTable> settingFeatureTableRef;
    private WeakReference<ProgressDialog> progressRef;
    private WeakReference<DatabaseHelper> dbRef;
    private WeakReference<Context> contextRef;
    private WeakReference<ToggleButton> toggleStandButtonRef;

    HarvestSettingLocator(MapView mapView, GraphicsLayer graphicsLayer, DatabaseHelper db, SpatialDatabase spatialDatabase, FeatureTable settingFT, ProgressDialog loadingDialog, Context context, ToggleButton standButton){
        this.mapViewRef = new WeakReference<>(mapView);
        this.graphicsLayerRef = new WeakReference<>(graphicsLayer);
        this.dbRef = new WeakReference<>(db);
        this.spatialDbRef = new WeakReference<>(spatialDatabase);
        this.settingFeatureTableRef = new WeakReference<>(settingFT);
        this.progressRef = new WeakReference<>(loadingDialog);
        this.contextRef = new WeakReference<>(context);
        this.toggleStandButtonRef = new WeakReference<>(standButton);
    }

    @Override
    protected void onPreExecute(){
        GraphicsLayer graphicsLayer = this.graphicsLayerRef.get();
        if (graphicsLayer != null){
            graphicsLayer.removeAll();
        }
        MapView mapView = this.mapViewRef.get();
        if (mapView != null){
            this.mapFullExtent = FullExtentCalculator.getFullExtent(mapView);
        }
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        ProgressDialog loadingDialog = this.progressRef.get();
        if (this.settingOnMap) {
            GraphicsLayer graphicsLayer = this.graphicsLayerRef.get();
            if (graphicsLayer != null) {
                for (Graphic graphic : this.settingGraphics)
                    graphicsLayer.addGraphic(graphic);
            }
            if (this.settingFullExtent != null) {
                MapView mapView = this.mapViewRef.get();
                // Zooms to the combined envelope with a padding of 10.
                if (mapView != null)
                    mapView.setExtent(this.settingFullExtent, 10);
            }
            if (graphicsLayer != null)
                graphicsLayer.setVisible(true);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            // A Handler created here posts to the UI thread's looper; the runnable hides the
            // highlight after 3000 ms.
            new Handler().postDelayed(new hideSettingRunnable(this), 3000);
        }
        else{ // not on map, could not find
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            Context context = this.contextRef.get();
            if (context != null){
                Toast.makeText(context.getApplicationContext(), "Setting not found", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ends the highlight: hides the layer and makes the stand toggle visible again, unchecked.
     */
    private void hideSettingHighlight(){
        GraphicsLayer graphicsLayer = this.graphicsLayerRef.get();
        if (graphicsLayer != null) {
            graphicsLayer.setVisible(false);
        }
        ToggleButton standButton = this.toggleStandButtonRef.get();
        if (standButton != null){
            standButton.setVisibility(View.VISIBLE);
            standButton.setChecked(false);
        }
    }

    @Override
    protected String doInBackground(SettingID... params) {
        // Only a single non-null SettingID is handled; any other input leaves settingOnMap false,
        // so onPostExecute reports the setting as not found.
        if (params.length == 1 && params[0] != null){
            SettingID settingID = params[0];
            this.settingOnMap = false;

            FeatureTable settingFT = this.settingFeatureTableRef.get();
            // The feature table is used first; the spatial database's shape text is read only when
            // the table reference has been cleared.
            if (settingFT != null){
                this.getSettingPolygonsFromSettingID(settingID);
            }
            else {
                SpatialDatabase spatialDb = spatialDbRef.get();
                if (spatialDb != null) {
                    String setting = spatialDb.getSettingShapeFromSettingID(settingID);
                    // A null or empty shape yields no polygons, so settingOnMap stays false.
                    if (setting != null && !setting.equals("")) {
                        ArrayList<Polygon> polygons = MapHighlighter.getPolygonFromText(setting);
                        if (polygons != null) {
                            this.createSettingFullExtendFromSettings(polygons);
                        }
                    }
                }
            }
        }
        // The result string is always empty; the outcome travels in the fields instead.
        return "";
    }

    // Doubles single quotes so a value cannot break out of its quoted SQL literal
    private static String escapeSqlValue(Object value){
        // Example: O'Neil becomes O''Neil. A null value stays null, and String.format then writes
        // the text null inside the quotes.
        return value == null ? null : value.toString().replace("'", "''");
    }

    /**
     * Runs on the background thread. The query is asynchronous, so this method spins until the
     * callback or error handler clears settingSearchInProgress, or until 5000 ms pass, and then
     * returns with whatever polygons have arrived.
     */
    private void getSettingPolygonsFromSettingID(SettingID settingID){
        this.settingPolygons = new ArrayList<>();
        this.settingSearchInProgress = true;
        DatabaseHelper db = this.dbRef.get();
        FeatureTable settingFT = this.settingFeatureTableRef.get();
        if (db != null && settingFT != null){
            QueryParameters query = new QueryParameters();
            query.setWhere(String.format("%s='%s' AND %s='%s' AND %s='%s' AND %s='%s'",
                    db.getSettingForestFieldName(), escapeSqlValue(settingID.Forest),
                    db.getSettingBlockFieldName(), escapeSqlValue(settingID.Block),
                    db.getSettingHarvestAreaFieldName(), escapeSqlValue(settingID.HarvestArea),
                    db.getSettingSettingFieldName(), escapeSqlValue(settingID.Setting)));
            // Requests all attributes and the geometry; the geometry is projected to the map's
            // spatial reference when the map view is still alive, so its envelope can be compared
            // with mapFullExtent.
            query.setOutFields(new String[]{"*"});
            query.setReturnGeometry(true);
            MapView mapView = this.mapViewRef.get();
            if (mapView != null){
                query.setOutSpatialReference(mapView.getSpatialReference());
            }
            settingFT.queryFeatures(query, new CallbackListener<FeatureResult>() {
                @Override
                public void onCallback(FeatureResult featureResult) {
                    // Each feature's geometry is cast to Polygon, so the setting layer must hold
                    // polygon features.
                    for (Object o : featureResult) {
                        Feature feature = (Feature) o;
                        Polygon polygon = (Polygon) feature.getGeometry();
                        settingPolygons.add(polygon);
                    }
                    if (settingPolygons.size() > 0)
                        createSettingFullExtendFromSettings(settingPolygons);
                    settingSearchInProgress = false;
                }

                @Override
                public void onError(Throwable throwable) {
                    settingSearchInProgress = false;
                }
            });
            long searchStarted = System.currentTimeMillis();
            // Waits by polling the flag and the clock without sleeping, for at most 5 seconds.
            while (this.settingSearchInProgress && System.currentTimeMillis() - searchStarted <= 5000) {
            }
        }
        else{
            this.settingSearchInProgress = false;
        }
    }

    /**
     * Turns the polygons into graphics with the shared highlight fill and merges their envelopes
     * into settingFullExtent. Only the first polygon is tested against mapFullExtent: if it lies
     * outside, the method returns with nothing added, and once settingOnMap is set, the later
     * polygons are added without a test. Example: two polygons with the first inside the map give
     * two graphics and an extent that covers both.
     */
    private void createSettingFullExtendFromSettings(ArrayList<Polygon> settings){
        SimpleFillSymbol fillSymbol = MapHighlighter.getFillSymbol();
        this.settingFullExtent = new Envelope();
        for (int i=0 ; i<settings.size() ; i++){
            Polygon setting = settings.get(i);
            Envelope settingEnvelope = new Envelope();
            setting.queryEnvelope(settingEnvelope);
            if (!this.settingOnMap){
                if (this.mapFullExtent.contains(settingEnvelope)){
                    this.settingOnMap = true;
                }
                else{
                    return; // Setting outside the map extent
                }
            }

            Graphic newSettingGraphic = new Graphic(setting, fillSymbol);
            this.settingGraphics.add(newSettingGraphic);
            this.settingFullExtent.merge(settingEnvelope);
        }
    }

    private static final class hideSettingRunnable implements Runnable {
        /**
         * Holds the locator strongly until run, then drops it, so the locator can be collected
         * once the highlight is hidden.
         */
        private HarvestSettingLocator settingLocator;

        hideSettingRunnable(HarvestSettingLocator settingLocator){
            this.settingLocator = settingLocator;
        }

        public void run() {
            if (this.settingLocator != null) {
                this.settingLocator.hideSettingHighlight();
            }
            this.settingLocator = null;
        }
    }
}
