/*
 * Robolectric tests of the main screen's start-up over the sample data. They cover the layer stack
 * and feature tables it builds, crash reporting, the message shown when the records database is
 * missing, feature-table names read from the records database's Config, and the database key. Most
 * tests go through start, which builds the activity, runs the services it started and drains the
 * main looper, so loading has finished before any assertion. Tests that edit the sample files or
 * preferences do so before calling start or the storage check, because those read the files only
 * once.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;

import com.esri.android.map.Layer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.utilities.Storage;
import sampledata.SampleData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start: the map screen on the crew's data, the storage message, and the database key. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Rule
    public SampleDataRule data = new SampleDataRule();

    /**
     * Used by the other test classes too. The order matters: setup runs the lifecycle up to
     * resume, runStartedServices then runs the services queued during it, and idling the main
     * looper runs whatever they posted back. Asserting before the last step would see a partly
     * loaded map.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SampleDataRule.runStartedServices();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void startShowsTheRegionLayersInOrderWithTheNotesDatabase() {
        MainActivity activity = start();

        // A null latest dialog means no message was shown during the start.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(SampleData.REGION1, activity.currentRegion);
        // 2193 is the NZTM reference (NavigateTest names it so), and the map view and the
        // application state must agree on it.
        assertEquals(2193, activity.mapView.getSpatialReference().getID());
        assertEquals(2193, ((ApplicationState) activity.getApplication()).getCurrentSRID());
        List<String> names = new ArrayList<>();
        for (Layer layer : activity.mapView.getLayers())
            names.add(layer.getName());
        // Bottom to top: the Basemap package, the region's layers in reverse list order, then the
        // app's graphics layers.
        assertEquals("[Basemap, Topo, Patches, Settings, Patches, null, null, null, null]", names.toString());
        ApplicationState app = (ApplicationState) activity.getApplication();
        // The patch and setting feature tables come from the region's geodatabase under the names
        // the sample data uses.
        assertEquals(SampleData.PATCH_TABLE, app.getPatchFeatureTable().getTableName());
        assertEquals(SampleData.SETTING_TABLE, app.getSettingFeatureTable().getTableName());
        // The notes database is created on start under Notes in the GeoMaster directory.
        assertTrue(new File(data.geoMaster, "Notes/NoteShapes.sqlite").exists());
        // The opened region is stored under Storage.CURRENT_BASEMAP_DIRECTORY in the MapState
        // preferences.
        assertEquals(SampleData.REGION1, activity.getSharedPreferences("MapState", Context.MODE_PRIVATE)
                .getString(Storage.CURRENT_BASEMAP_DIRECTORY, ""));
        assertNotNull(activity.mapView.getExtent());
    }

    @Test
    public void crashesAreReportedToTheErrorLogAndStepsToTheLogFile() throws Exception {
        // The default handler is saved here and restored in finally, so the handler the activity
        // installs does not outlive this test. The lambda records whatever the activity's handler
        // passes on to the handler that was default before it.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            // Turned: the screen is recreated, and one crash still gives one report.
            Robolectric.buildActivity(MainActivity.class).setup().recreate();
            // Calls the handler that is now default directly on this thread instead of throwing,
            // so the test keeps running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        File storage = android.os.Environment.getExternalStorageDirectory();
        String report = new String(java.nio.file.Files.readAllBytes(new File(storage, "GeoMasterMobile_ErrorLog.txt").toPath()));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is exactly
        // the number of occurrences. For example, one occurrence gives 2 pieces and 2 - 1 = 1.
        assertEquals(1, report.split("java.lang.IllegalStateException: boom", -1).length - 1);
        // Exactly one hand-on, carrying the original exception, shows the chain reaches the
        // earlier handler once.
        assertEquals(1, handedOn.size());
        assertEquals("boom", handedOn.get(0).getMessage());
        String log = new String(java.nio.file.Files.readAllBytes(new File(storage, "GeoMasterLog.txt").toPath()));
        // The step log must also record the data-source check finishing without problems.
        assertTrue(log.contains("[LoadAndCheckDataSources]: No problems found"));
    }

    @Test
    public void withoutTheRecordsDatabaseTheStartShowsTheMessageAndTheRegionLayers() {
        // Deleted before start, so the data-source check finds no records database.
        new File(data.geoMaster, "GeoMaster.db").delete();
        MainActivity activity = start();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView messages = (ListView) dialog.findViewById(R.id.messages_lv);
        assertEquals("File GeoMaster.db does not exist in the GeoMaster directory on the SD card.",
                messages.getAdapter().getItem(0).toString());
        assertEquals(SampleData.REGION1, activity.currentRegion);
        // Nine layers, the same as the full start: the missing records database does not stop the
        // region's layers from loading.
        assertEquals(9, activity.mapView.getLayers().length);
    }

    /** The records database's Config names the patch and setting tables of the geodatabase; a row without a value is skipped. */
    @Test
    public void theFeatureTablesAreTheOnesTheConfigNames() throws Exception {
        // Both databases are edited over JDBC before start, because the app reads them only when
        // it loads.
        String records = SampleData.recordsUrl(new File(data.geoMaster, "GeoMaster.db"));
        String gdb = "jdbc:sqlite:" + new File(data.geoMaster, "Basemaps/" + SampleData.REGION1 + "/Forest.geodatabase");
        try (Connection c = DriverManager.getConnection(records); Connection g = DriverManager.getConnection(gdb)) {
            // Each row holds the Config key, the table's current name and the new name. The table
            // is renamed both as a table and in the GDB_FeatureTables catalogue, so it can only be
            // found under the new name.
            for (String[] name : new String[][]{{"PatchLayerName", SampleData.PATCH_TABLE, "FOREST_PATCHES"},
                    {"SettingLayerName", SampleData.SETTING_TABLE, "HARVEST_SETTINGS"}}) {
                c.createStatement().executeUpdate("UPDATE Config SET ConfigValue = '" + name[2] + "' WHERE ConfigKey = '" + name[0] + "'");
                g.createStatement().executeUpdate("ALTER TABLE " + name[1] + " RENAME TO " + name[2]);
                g.createStatement().executeUpdate("UPDATE GDB_FeatureTables SET TableName = '" + name[2] + "' WHERE TableName = '" + name[1] + "'");
            }
            // A Config row with a NULL value is added alongside the real keys, so loading must
            // cope with it.
            c.createStatement().executeUpdate("INSERT INTO Config VALUES ('Comment', NULL)");
        }
        ApplicationState app = (ApplicationState) start().getApplication();
        assertEquals("FOREST_PATCHES", app.getPatchFeatureTable().getTableName());
        assertEquals("HARVEST_SETTINGS", app.getSettingFeatureTable().getTableName());
    }

    @Test
    public void theKeyIsTakenFromCredentialsAndAWrongKeyOpensNothing() throws Exception {
        // Runs the storage check directly on the application context, without starting any
        // activity.
        Context context = RuntimeEnvironment.getApplication();
        Storage.getInstance(context).loadAndCheckDataSources();
        DatabaseHelper db = DatabaseHelper.getInstance(context);

        // The key ends up in the MapState preferences under Storage.ENCRYPTION_KEY.
        assertEquals(SampleData.KEY, context.getSharedPreferences("MapState", Context.MODE_PRIVATE).getString(Storage.ENCRYPTION_KEY, ""));
        // Once the key is loaded, the credentials file no longer exists.
        assertFalse(new File(data.geoMaster, "Credentials.dat").exists());
        // The records database opens with that key, and the patch table name can be read from it.
        assertNotNull(db.getReadableDatabase());
        assertEquals("PATCHES", db.getPatchTableName());

    }

    @Test
    public void aWrongStoredKeyOpensNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting the credentials file leaves the stored preference as the only source of the
        // key.
        new File(data.geoMaster, "Credentials.dat").delete();
        // commit, not apply, so the wrong key is written before the check reads it.
        context.getSharedPreferences("MapState", Context.MODE_PRIVATE).edit().putString(Storage.ENCRYPTION_KEY, "wrong").commit();
        Storage.getInstance(context).loadAndCheckDataSources();

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // A null database means that opening with the wrong key failed.
        assertNull(db.getReadableDatabase());
        // The readers answer as for no rows.
        assertTrue(db.getCompartments("KEA").isEmpty());
        assertNull(db.getStand(SampleData.ONE_PATCH_LINK_KEY));
        assertTrue(db.GetStandOperations(SampleData.PATCH_STAND_KEY).isEmpty());
    }
}
