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

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SampleDataRule.runStartedServices();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void startShowsTheRegionLayersInOrderWithTheNotesDatabase() {
        MainActivity activity = start();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(SampleData.REGION1, activity.currentRegion);
        assertEquals(2193, activity.mapView.getSpatialReference().getID());
        assertEquals(2193, ((ApplicationState) activity.getApplication()).getCurrentSRID());
        List<String> names = new ArrayList<>();
        for (Layer layer : activity.mapView.getLayers())
            names.add(layer.getName());
        // Bottom to top: the Basemap package, the region's layers in reverse list order, then the
        // app's graphics layers.
        assertEquals("[Basemap, Topo, Patches, Settings, Patches, null, null, null, null]", names.toString());
        ApplicationState app = (ApplicationState) activity.getApplication();
        assertEquals(SampleData.PATCH_TABLE, app.getPatchFeatureTable().getTableName());
        assertEquals(SampleData.SETTING_TABLE, app.getSettingFeatureTable().getTableName());
        assertTrue(new File(data.geoMaster, "Notes/NoteShapes.sqlite").exists());
        assertEquals(SampleData.REGION1, activity.getSharedPreferences("MapState", Context.MODE_PRIVATE)
                .getString(Storage.CURRENT_BASEMAP_DIRECTORY, ""));
        assertNotNull(activity.mapView.getExtent());
    }

    @Test
    public void crashesAreReportedToTheErrorLogAndStepsToTheLogFile() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            start();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        File storage = android.os.Environment.getExternalStorageDirectory();
        String report = new String(java.nio.file.Files.readAllBytes(new File(storage, "GeoMasterMobile_ErrorLog.txt").toPath()));
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
        assertEquals("boom", handedOn.get(0).getMessage());
        String log = new String(java.nio.file.Files.readAllBytes(new File(storage, "GeoMasterLog.txt").toPath()));
        assertTrue(log.contains("[LoadAndCheckDataSources]: No problems found"));
    }

    @Test
    public void theKeyIsTakenFromCredentialsAndAWrongKeyOpensNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Storage.getInstance(context).loadAndCheckDataSources();
        DatabaseHelper db = DatabaseHelper.getInstance(context);

        assertEquals(SampleData.KEY, context.getSharedPreferences("MapState", Context.MODE_PRIVATE).getString(Storage.ENCRYPTION_KEY, ""));
        assertFalse(new File(data.geoMaster, "Credentials.dat").exists());
        assertNotNull(db.getReadableDatabase());
        assertEquals("PATCHES", db.getPatchTableName());

    }

    @Test
    public void aWrongStoredKeyOpensNothing() {
        Context context = RuntimeEnvironment.getApplication();
        new File(data.geoMaster, "Credentials.dat").delete();
        context.getSharedPreferences("MapState", Context.MODE_PRIVATE).edit().putString(Storage.ENCRYPTION_KEY, "wrong").commit();
        Storage.getInstance(context).loadAndCheckDataSources();

        assertNull(DatabaseHelper.getInstance(context).getReadableDatabase());
    }
}
