/*
 * Runs a map-tap search in the background and opens the screen that fits what lies under the
 * tapped point. Each start request reads the tap point, an optional box and the configured field
 * names, then queues a SearchRunnable on a single-thread executor. The runnable chains three
 * lookups: the patch feature table, then the setting feature table, then the SpatiaLite tables and
 * the notes service, each step filling in what earlier ones left unset and moving on after any
 * error. It then launches a stand, patch, setting, note or results activity, or shows a toast, and
 * broadcasts a message that lets the caller close its progress dialog.
 */
package nz.co.oblatec.geomastermobile.SpatialDataAccess;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.esri.core.geometry.Point;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nz.co.oblatec.geomastermobile.ApplicationState;
import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.SettingID;
import nz.co.oblatec.geomastermobile.HarvestSettingActivity;
import nz.co.oblatec.geomastermobile.PatchActivity;
import nz.co.oblatec.geomastermobile.SpatialSearchResultActivity;
import nz.co.oblatec.geomastermobile.StandActivity;
import nz.co.oblatec.geomastermobile.StandNoteActivity;

/**
 * A started-only service: each onStartCommand may queue one search, and the single worker thread
 * runs queued searches one after another.
 */
public class SpatialSearchService extends Service {

    /**
     * Fetched from ApplicationState on every start; the runnable uses it as the fallback for patch
     * and setting lookups.
     */
    protected SpatialDatabase spatialDb;
    /**
     * Intent extra keys a caller uses to pass the map SRID, the tap point and the corners of a
     * search box.
     */
    public static final String STORAGE_DIRCTORY = "storageDirectory";
    public static final String MAP_SRID_EXTRA = "mapSRID";
    public static final String SEARCHPOINT_X_EXTRA = "searchXExtra";
    public static final String SEARCHPOINT_Y_EXTRA = "searchYExtra";
    public static final String SEARCHPOINT_X_TOPLEFT_EXTRA = "searchXTLExtra";
    public static final String SEARCHPOINT_Y_TOPLEFT_EXTRA = "searchYTLExtra";
    public static final String SEARCHPOINT_X_BOTRIGHT_EXTRA = "searchXBRExtra";
    public static final String SEARCHPOINT_Y_BOTRIGHT_EXTRA = "searchYBRExtra";
    /**
     * Action of the local broadcast sent when a search reaches an outcome, so the UI can close its
     * progress dialog.
     */
    public static final String DISMISS_SEARCH_DIALOG_MESSAGE = "dismissSearchDialog";

    @Override
    public void onCreate() {
        super.onCreate();
        // With one worker thread, a second tap's search waits until the first has finished its
        // whole lookup chain.
        _executorService = Executors.newSingleThreadExecutor();

    }

    /**
     * Can be null; the field names are then blanked and the runnable reports that the GeoMaster
     * database was not found.
     */
    protected DatabaseHelper db;
    /**
     * Set only when an SRID was supplied; while null, no note search is made and the branches
     * treat this like an empty note list.
     */
    protected SpatialNotesService notesSpatialService;
    /**
     * Only compared with -1; a missing MAP_SRID_EXTRA leaves it at -1, which disables the note
     * search.
     */
    private int srid;

    public int onStartCommand (Intent intent, int flags, int startId) {

        spatialDb = ((ApplicationState)getApplication()).getSpatialDatabase();
        db = DatabaseHelper.getInstance(getApplicationContext());
        srid = intent.getIntExtra(MAP_SRID_EXTRA,-1);
        if (srid != -1) notesSpatialService = ((ApplicationState)getApplication()).getSpatialNotesService();

        // Without a database all field names become empty strings, which makes both feature-table
        // queries skip straight to the next step.
        if (db != null)
        {
            patchLinkKeyFieldName = db.getPatchLinkKeyFieldName();
            settingForestFieldName = db.getSettingForestFieldName();
            settingBlockFieldName = db.getSettingBlockFieldName();
            settingHarvestAreaFieldName = db.getSettingHarvestAreaFieldName();
            settingSettingFieldName = db.getSettingSettingFieldName();

        }
        else
        {
            patchLinkKeyFieldName = "";
            settingForestFieldName = "";
            settingBlockFieldName = "";
            settingHarvestAreaFieldName = "";
            settingSettingFieldName = "";
        }

        FeatureTable patchTable = ((ApplicationState)getApplication()).getPatchFeatureTable();
        FeatureTable settingTable = ((ApplicationState)getApplication()).getSettingFeatureTable();

        // NaN marks a missing extra. Only x and y are required; corner values may stay NaN and are
        // passed unchanged to the note search.
        double x = intent.getDoubleExtra(SEARCHPOINT_X_EXTRA,Double.NaN);
        double y = intent.getDoubleExtra(SEARCHPOINT_Y_EXTRA,Double.NaN);
        double xTopLeft = intent.getDoubleExtra(SEARCHPOINT_X_TOPLEFT_EXTRA,Double.NaN);
        double yTopLeft = intent.getDoubleExtra(SEARCHPOINT_Y_TOPLEFT_EXTRA,Double.NaN);
        double xBotRight = intent.getDoubleExtra(SEARCHPOINT_X_BOTRIGHT_EXTRA,Double.NaN);
        double yBotRight = intent.getDoubleExtra(SEARCHPOINT_Y_BOTRIGHT_EXTRA,Double.NaN);

        if (!Double.isNaN(x) && !Double.isNaN(y))
        {
            SearchRunnable searchRunnable = new SearchRunnable(this,patchTable,settingTable,x,y,xTopLeft,yTopLeft,xBotRight,yBotRight);
            _executorService.execute(searchRunnable);
        }

        // START_NOT_STICKY: the system does not recreate the service just to redeliver a search
        // that was lost when the process was killed.
        return START_NOT_STICKY;
    }

    private ExecutorService _executorService;

    /**
     * Last message passed to updateStatus; it is written from the worker thread.
     */
    String _statusMessage;

     /**
      * Static, so it holds no implicit reference to the service; it reaches the service and tables
      * only through weak references.
      */
     static class SearchRunnable implements Runnable {

         private WeakReference<SpatialSearchService> serviceRef;
         /**
          * Each table is checked for null before querying; a cleared reference makes that step
          * fall through to the next one.
          */
         private WeakReference<FeatureTable> patchTableRef;
         private WeakReference<FeatureTable> settingTableRef;
         /**
          * Results of the feature-table queries; null means that step found nothing usable, so the
          * SpatiaLite lookup is used instead.
          */
         private String patchFeatureTableLinkKey;
         private SettingID settingFeatureTableSettingID;
         private double _x;
         private double _y;
         private double _topLeftX;
         private double _topLeftY;
         private double _bottomRightX;
         private double _bottomRightY;
        /**
         * Created in run() on the worker thread but bound to the main looper, so posted toasts
         * appear on the UI thread.
         */
        Handler _handler;

        SearchRunnable(SpatialSearchService service, FeatureTable patchTable, FeatureTable settingTable, double x, double y, double xTopLeft, double yTopLeft, double xBotRight, double yBotRight) {

            serviceRef = new WeakReference(service);
            patchTableRef = new WeakReference<FeatureTable>(patchTable);
            settingTableRef = new WeakReference<FeatureTable>(settingTable);
            _x = x;
            _y = y;
            _topLeftX = xTopLeft;
            _topLeftY = yTopLeft;
            _bottomRightX = xBotRight;
            _bottomRightY = yBotRight;

        }

        /**
         * The handler is set up first because updateStatus can be reached from any later step of
         * the chain.
         */
        @Override
        public void run() {

            setupHandler();
            searchPatchFeatureTable();

        }

        private void searchPatchFeatureTable() {

            // An empty field name means patch lookups are not configured, so the query is skipped.
            final String patchLinkKeyFieldName = serviceRef.get().patchLinkKeyFieldName;

            if (patchLinkKeyFieldName.equals("")) {
                searchSettingFeatureTable();
                return;
            }

            final FeatureTable patchTable = patchTableRef.get();
            try {
                if (patchTable != null) {

                    Point searchPoint = new Point(_x, _y);
                    QueryParameters query = new QueryParameters();
                    query.setGeometry(searchPoint);
                    query.setSpatialRelationship(SpatialRelationship.CONTAINS);
                    query.setReturnGeometry(true);
                    // queryFeatures reports through the listener; onCallback and onError both
                    // continue to the setting search, so the chain never stops here.
                    patchTable.queryFeatures(query, new CallbackListener<FeatureResult>() {
                        @Override
                        public void onError(Throwable throwable) {
                            searchSettingFeatureTable();
                        }

                        @Override
                        public void onCallback(FeatureResult result) {
                            // Take the link key from a single matching patch, then continue with the setting search
                            if (result.featureCount()==1)
                            {
                                Feature patchFeature = (Feature) result.iterator().next();
                                patchFeatureTableLinkKey = getFeatureAttributeValueIgnoreCase(patchFeature,patchLinkKeyFieldName);
                            }
                            // A count of zero or of two or more leaves the link key null, so
                            // searchSpatiaLiteTables asks spatialDb for it.
                            searchSettingFeatureTable();
                        }
                    });
                }
                else searchSettingFeatureTable();
            }
            catch (Exception ex)
            {
                // Catching the exception allows progress to continue in the quest for a patch or setting - patch is assumed to exist in the SpatiaLite table
                searchSettingFeatureTable();
            }

        }

        /**
         * Scans every attribute entry; if two keys differ only in case, whichever the map yields
         * first wins.
         */
        private String getFeatureAttributeValueIgnoreCase(Feature feature, String attributeName) {

            for(Map.Entry<String, Object> entry : feature.getAttributes().entrySet()) {
                String key = entry.getKey();         // Get the key.
                Object value = entry.getValue();

                // Matching ignores case, so a configured field name still finds an attribute key
                // that differs only in case. Returns null when no attribute matches or its value is
                // null.
                if (key.equalsIgnoreCase(attributeName)) return value != null ? value.toString() : null;
            }
            return null;
        }

        private void searchSettingFeatureTable()  {

            SpatialSearchService service = serviceRef.get();
            // Copied into final locals so the anonymous listener below can read them.
            final String settingForestFieldName = service.settingForestFieldName;
            final String settingBlockFieldName = service.settingBlockFieldName;
            final String settingHarvestAreaFieldName = service.settingHarvestAreaFieldName;
            final String settingSettingFieldName = service.settingSettingFieldName;

            // Setting lookups depend on the forest field name alone; when it is empty, the other
            // three names are not consulted.
            if (settingForestFieldName.equals("")) {
                searchSpatiaLiteTables();
                return;
            }

            // Cleared before querying, so an ID is kept only when this query matches exactly one
            // setting.
            settingFeatureTableSettingID = null;

            final FeatureTable settingTable = settingTableRef.get();
            try {
                if (settingTable != null) {

                    Point searchPoint = new Point(_x, _y);
                    QueryParameters query = new QueryParameters();
                    query.setGeometry(searchPoint);
                    query.setSpatialRelationship(SpatialRelationship.CONTAINS);
                    query.setReturnGeometry(true);
                    settingTable.queryFeatures(query, new CallbackListener<FeatureResult>() {

                        @Override
                        public void onError(Throwable throwable) {
                            searchSpatiaLiteTables();
                        }

                        @Override
                        public void onCallback(FeatureResult result) {
                            // Take the setting ID from a single matching setting, then continue with the SpatiaLite search
                            if (result.featureCount() == 1) {
                                Feature settingFeature = (Feature) result.iterator().next();

                                // Any of the four parts is null when the feature lacks that
                                // attribute; the SettingID is still built from them.
                                String settingForest = getFeatureAttributeValueIgnoreCase(settingFeature, settingForestFieldName);
                                String settingBlock = getFeatureAttributeValueIgnoreCase(settingFeature, settingBlockFieldName);
                                String settingHarvestArea = getFeatureAttributeValueIgnoreCase(settingFeature, settingHarvestAreaFieldName);
                                String settingSetting = getFeatureAttributeValueIgnoreCase(settingFeature, settingSettingFieldName);

                                settingFeatureTableSettingID = new SettingID(settingForest, settingBlock, settingHarvestArea, settingSetting);
                            }
                            searchSpatiaLiteTables();
                        }
                    });
                } else searchSpatiaLiteTables();
            }
            catch (Exception ex)
            {
                // Catching the exception allows progress to continue in the quest for a patch or setting - patch is assumed to exist in the SpatiaLite table
                searchSpatiaLiteTables();
            }

        }

        private void searchSpatiaLiteTables() {

            SpatialSearchService service = serviceRef.get();

            // A key from the patch table takes precedence, and spatialDb is asked only when that
            // step left it null. linkKey is dereferenced below, so the lookup must return a
            // string, with "" meaning no patch.
            String linkKey = patchFeatureTableLinkKey;
            if (linkKey == null) linkKey = service.spatialDb.getPatchLinkKeyFromPoint(_x, _y);

            SettingID settingID = settingFeatureTableSettingID;
            // The same precedence applies to the setting: a null ID after both lookups means no
            // setting at the point.
            if (settingID == null) settingID = service.spatialDb.getSettingFromPoint(_x, _y);

            // Stays null when there is no notes service; every branch below treats null like an
            // empty list.
            ArrayList <UUID> noteKeys = null;
            if (service.notesSpatialService != null)
            {
                noteKeys = service.notesSpatialService.getNoteKeyfromPoint(_x,_y,_topLeftX,_topLeftY,_bottomRightX,_bottomRightY);
            }

            // When only one kind of hit is found, its own screen opens; when nothing is found, a
            // toast is shown; any mix goes to the results page. Example: a patch plus two notes
            // fails this test and the next three, so the results page receives linkkey and
            // notekeys.
            if (!linkKey.equals("") && settingID == null   // Only patches found
                    && (noteKeys == null || noteKeys.size() == 0)) // No stand notes
            {
                    if (service.db != null) {
                        // A stand takes priority over a patch with the same link key; the patch
                        // screen opens only when no stand matches.
                        boolean stand = service.db.standExistsWithPatchLinkKey(linkKey);
                        if (stand) {
                            dismissProgressDialog();
                            Intent intent = new Intent(service.getApplicationContext(), StandActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("LinkKey", linkKey);
                            service.getApplication().startActivity(intent);
                        } else {
                            boolean patchExists = service.db.patchWithLinkKeyExists(linkKey);
                            if (patchExists) {
                                // no stand found with this link key but a patch exists.
                                dismissProgressDialog();
                                Intent intent = new Intent(service.getApplicationContext(), PatchActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("LinkKey", linkKey);
                                // Tells PatchActivity which screen it was opened from, passed as
                                // the integer form of the enum value.
                                intent.putExtra("Sender", PatchActivity.paSendingActivity.toInteger(PatchActivity.paSendingActivity.MainActivity));
                                service.getApplication().startActivity(intent);

                            } else {
                                dismissProgressDialog();
                                // Patch polygon found but neither a stand nor a patch record
                                // exists for its key in the database.
                                updateStatus("No Stands or Patches found at this location");
                            }
                        }
                    } else {
                        dismissProgressDialog();
                        updateStatus("Unable to locate stand - GeoMaster database not found");
                    }
            }
            else
            if (linkKey.equals("") && settingID != null   // Only a setting found
                    && (noteKeys == null || noteKeys.size() == 0)) // No stand notes
            {
                if (service.db != null) {
                    // The setting found spatially must also exist in the database before its
                    // screen is opened.
                    if (service.db.getHarvestSetting(settingID) != null) {
                        dismissProgressDialog();
                        Intent intent = new Intent(service.getApplicationContext(), HarvestSettingActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The four SettingID parts travel as separate string extras; any of them
                        // may be null.
                        intent.putExtra("forestExtra", settingID.Forest);
                        intent.putExtra("blockExtra", settingID.Block);
                        intent.putExtra("harvestAreaExtra", settingID.HarvestArea);
                        intent.putExtra("settingExtra", settingID.Setting);
                        service.getApplication().startActivity(intent);
                    }
                    else {
                        dismissProgressDialog();
                        updateStatus("Setting not found");
                    }
                }
                else
                {
                    dismissProgressDialog();
                    updateStatus("Unable to locate setting - GeoMaster Database not found");
                    }
            }
            else
            if (linkKey.equals("") && settingID == null && noteKeys != null && noteKeys.size() == 1)
            {
                dismissProgressDialog();
                UUID noteKey = noteKeys.get(0);
                Intent intent = new Intent(service.getApplicationContext(), StandNoteActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("StandNoteID", noteKey.toString());
                intent.putExtra("Sender", StandNoteActivity.SendingActivity.toInteger(StandNoteActivity.SendingActivity.MainActivity));
                service.getApplication().startActivity(intent);

            }
            else if (linkKey.equals("") && settingID == null && (noteKeys == null || noteKeys.size() <= 0))
            {
                dismissProgressDialog();
                updateStatus("No stands or notes found at this location");
                return;
            }
            else // launch the results page
                {
                dismissProgressDialog();
                Intent intent = new Intent(service.getApplicationContext(), SpatialSearchResultActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only the parts that were found are added, so the results activity sees absent
                // extras for the rest.
                if (!linkKey.equals("")) intent.putExtra("linkkey", linkKey);

                if ( settingID != null)
                {
                    intent.putExtra("forestExtra", settingID.Forest);
                    intent.putExtra("blockExtra", settingID.Block);
                    intent.putExtra("harvestAreaExtra", settingID.HarvestArea);
                    intent.putExtra("settingExtra", settingID.Setting);
                }
                if (noteKeys != null && noteKeys.size() > 0)
                {
                    // UUIDs are converted to strings so the list can travel as an
                    // ArrayList<String> extra.
                    ArrayList <String> noteIDs = new ArrayList<String>();
                    for(UUID noteID: noteKeys)
                    {
                        noteIDs.add(noteID.toString());
                    }
                    intent.putExtra("notekeys",noteIDs);
                }

                service.getApplication().startActivity(intent);

            }
        }

        /**
         * The Handler is bound to the service's main looper, so work posted from the worker thread
         * runs on the UI thread.
         */
        private void setupHandler() {

            SpatialSearchService service = serviceRef.get();
            _handler = new Handler(service.getMainLooper());

        }

        /**
         * Records the message on the service and posts a toast to the main thread, since the
         * search itself runs on the worker thread.
         */
        private void updateStatus(String message)
        {
            SpatialSearchService service = serviceRef.get();
            service._statusMessage = message;
            _handler.post(new statusRunnable(service,message));

        }

        /**
         * Shows the message as a long toast, holding the service weakly just as the outer runnable
         * does.
         */
        private static class statusRunnable implements Runnable
        {
            private WeakReference<SpatialSearchService> serviceRef;
            private String message;
            statusRunnable(SpatialSearchService service, String msg)
            {
                serviceRef = new WeakReference(service);
                message = msg;
            }

            @Override
            public void run() {
                Toast toast = Toast.makeText(serviceRef.get(), message,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }

        /**
         * Sent through LocalBroadcastManager, so only receivers inside this app that registered
         * for this action receive it.
         */
        private void dismissProgressDialog() {
            Intent localIntent = new Intent(DISMISS_SEARCH_DIALOG_MESSAGE);
            LocalBroadcastManager.getInstance(serviceRef.get().getApplicationContext()).sendBroadcast(localIntent);
        }

    }

    /**
     * shutdown lets searches already queued run to the end but accepts no new ones; those
     * runnables hold the service only weakly.
     */
    @Override
    public void onDestroy() {
        // Drops only this service's reference; the database object comes from ApplicationState and
        // is not closed here.
        if (spatialDb != null ) {
            spatialDb = null;
        }
        // onCreate makes a new executor when the service is created again.
        _executorService.shutdown();

        super.onDestroy();
    }

    /**
     * Returns null: the service is used only through start requests and offers no binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Filled in onStartCommand and read by SearchRunnable on the worker thread; an empty string
     * switches off the matching feature-table query.
     */
    public String patchLinkKeyFieldName;
    public String settingForestFieldName;
    public String settingBlockFieldName;
    public String settingHarvestAreaFieldName;
    public String settingSettingFieldName;

}
