/*
 * Tests the map's Locate. An intent carrying a stand key, a patch link key, a setting's four parts
 * or a note key reaches MainActivity, which shows a progress dialog, draws the shapes found on
 * highlightLayer, zooms to them and hides the highlight after 3 s. Helpers build the intent as a
 * detail screen's Locate item sends it, hand it to the running map through onNewIntent, and poll
 * the main looper until the dialog closes. Shapes come from several sources across the tests: the
 * feature tables, a table whose answers are delayed, GeoMaster.sqlite for a region without a
 * geodatabase, and a saved note. Misses must give their not-found toasts.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.query.QueryParameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.utilities.MapHighlighter;
import nz.co.oblatec.geomastermobile.utilities.Storage;
import nz.co.oblatec.geomastermobile.utilities.WellKnownText;
import sampledata.SampleData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Locate on the map: a stand, patch, setting or note highlighted for 3 s and zoomed to. */
@RunWith(RobolectricTestRunner.class)
public class LocateTest {

    /**
     * This rule gives each test a fresh copy of the sample data.
     */
    @Rule
    public SampleDataRule data = new SampleDataRule();

    /** The intent the screen's Locate menu item sends to the map. */
    static Intent locateFrom(Class<? extends Activity> screen, Intent extras) {
        // Builds the detail screen from the extras and clicks its Locate item. The map is not
        // launched; the intent is only recorded.
        Activity activity = Robolectric.buildActivity(screen, extras).setup().get();
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_locate);
        Intent sent = Shadows.shadowOf(activity).getNextStartedActivity();
        // The sent intent must target the map, and callers pass it on themselves.
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    /** Hands the intent to the running map, as singleTop does, and waits for the locator. */
    static void locate(MainActivity map, Intent intent) throws InterruptedException {
        ShadowToast.reset();
        // Calls onNewIntent directly, as a singleTop activity receives a new intent while it is
        // running.
        map.onNewIntent(intent);
        awaitLocator();
    }

    static void awaitLocator() throws InterruptedException {
        // The latest dialog is taken to be the locator's progress dialog, so this must be called
        // right after the locate starts.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits at most 1000 polls of 10 ms, about 10 s, idling the main looper so results posted
        // there are handled.
        for (int i = 0; i < 1000 && progress.isShowing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(progress.isShowing());
    }

    /**
     * The highlight shows the shapes with the envelope given (one graphic per shape), the map shows
     * that envelope as large as fits, and the highlight hides after 3 s.
     */
    static void assertLocated(MainActivity map, int shapes, double xmin, double ymin, double xmax, double ymax) {
        // Any toast here means the locate failed.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(map.highlightLayer.isVisible());
        // One graphic is expected per shape; for example, stand 3's three patches give 3.
        assertEquals(shapes, map.highlightLayer.getNumberOfGraphics());
        Envelope all = new Envelope(), one = new Envelope();
        // The graphics' envelopes are merged into one, compared against the expected bounds.
        for (int id : map.highlightLayer.getGraphicIDs()) {
            map.highlightLayer.getGraphic(id).getGeometry().queryEnvelope(one);
            all.merge(one);
        }
        // Compared as text so a mismatch shows all four bounds at once.
        assertEquals(xmin + " " + ymin + " " + xmax + " " + ymax,
                all.getXMin() + " " + all.getYMin() + " " + all.getXMax() + " " + all.getYMax());
        Envelope shown = new Envelope();
        map.mapView.getExtent().queryEnvelope(shown);
        // The shown extent must contain the shapes. Below, it must also be under 1.1 times their
        // size on the tighter axis, so the map has zoomed in and not just panned.
        assertTrue(shown.contains(all));
        // Fitted to the view less 10 pixels of padding on each side.
        assertTrue(Math.min(shown.getWidth() / all.getWidth(), shown.getHeight() / all.getHeight()) < 1.1);

        // Advancing the looper clock 3 s runs the delayed hide of the highlight.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(map.highlightLayer.isVisible());
        // Once the highlight is hidden, the stands button is visible and unchecked.
        assertEquals(View.VISIBLE, map.standsButton.getVisibility());
        assertFalse(map.standsButton.isChecked());
    }

    @Test
    public void aLinkKeyFromThePatchScreenZoomsToThePatchWhenTheMapStarts() throws Exception {
        MainActivityStartTest.start();
        Intent sent = locateFrom(PatchActivity.class, new Intent()
                .putExtra(PatchActivity.PATCH_LINKKEY_EXTRA, SampleData.PATCH_LINK_KEY).putExtra("Sender", 0));

        // As when Android had ended the map screen meanwhile: a new one is created with the intent.
        MainActivity map = Robolectric.buildActivity(MainActivity.class, sent).setup().get();
        // The new map started the locator from its launch intent, so only the wait remains.
        awaitLocator();

        // One patch, a 400 m square.
        assertLocated(map, 1, 1622800, 5422000, 1623200, 5422400);
    }

    /** A setting named in lower case is found: the value goes into the query as it is. */
    @Test
    public void settingExtrasQueryTheSettingTableWithTheSettingAsGiven() throws Exception {
        // Edits the region's Forest.geodatabase over JDBC before the map starts, renaming setting
        // A to a.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(data.geoMaster, "Basemaps/"
                + SampleData.REGION1 + "/Forest.geodatabase"))) {
            c.createStatement().execute("UPDATE SETTINGS SET Setting = 'a' WHERE Setting = 'A'");
        }
        MainActivity map = MainActivityStartTest.start();

        locate(map, new Intent().putExtra("forestExtra", "KEA").putExtra("blockExtra", "B7")
                .putExtra("harvestAreaExtra", "HA2").putExtra("settingExtra", "a"));

        // The setting is still found and drawn as one 900 by 600 m shape.
        assertLocated(map, 1, 1622600, 5421100, 1623500, 5421700);
    }

    /** The patch queries answer on another thread after all three are asked: each patch is shown. */
    @Test
    public void aStandWaitsForTheAnswerToEachOfItsPatchQueries() throws Exception {
        MainActivity map = MainActivityStartTest.start();
        ApplicationState app = (ApplicationState) map.getApplication();
        FeatureTable table = app.getPatchFeatureTable();
        // A single thread answers each patch query after 100 ms, so every query is asked before
        // the first answer arrives.
        ExecutorService answers = Executors.newSingleThreadExecutor();
        // The wrapper forwards each query, callback included, to the original table inside the
        // delayed task. The other three methods also delegate to that table.
        app.setPatchFeatureTable(new FeatureTable() {
            public Future<FeatureResult> queryFeatures(QueryParameters query, CallbackListener<FeatureResult> callback) {
                return answers.submit(() -> { Thread.sleep(100); return table.queryFeatures(query, callback).get(); });
            }
            public String getTableName() { return table.getTableName(); }
            public SpatialReference getSpatialReference() { return table.getSpatialReference(); }
            public Envelope getExtent() { return table.getExtent(); }
        });

        // Stand 3 has three patches, and all three must be drawn, so the locator cannot stop at
        // the first answer.
        locate(map, new Intent().putExtra("StandKey", 3));
        assertLocated(map, 3, 1621500, 5421000, 1622500, 5422000);
    }

    /** A region without the geodatabase: the shapes come from GeoMaster.sqlite as WKT. */
    @Test
    public void withoutFeatureTablesEachLocatorZoomsToItsShapeFromTheSpatialDatabase() throws Exception {
        // Selects the second sample region before the map starts. That region has no geodatabase,
        // so no patch feature table is loaded.
        RuntimeEnvironment.getApplication().getSharedPreferences("MapState", 0).edit()
                .putString(Storage.CURRENT_BASEMAP_DIRECTORY, SampleData.REGION2).commit();
        MainActivity map = MainActivityStartTest.start();
        ApplicationState app = (ApplicationState) map.getApplication();
        assertEquals(null, app.getPatchFeatureTable());

        // Stand 1 has two patches side by side: their union is one polygon.
        locate(map, new Intent().putExtra("StandKey", 1));
        // Stand 1's two patches merge into one graphic spanning both.
        assertLocated(map, 1, 1620500, 5421500, 1621500, 5422000);
        // A single patch by link key gives one graphic, the southern half of the stand's extent.
        locate(map, new Intent().putExtra("LinkKey", SampleData.ONE_PATCH_LINK_KEY));
        assertLocated(map, 1, 1620500, 5421000, 1621500, 5421500);
        String[] id = SampleData.BOTH_SETTING_ID;
        // The setting intent comes from the setting screen's Locate item, so its extras are
        // exactly what that screen sends.
        locate(map, locateFrom(HarvestSettingActivity.class, new Intent().putExtra("forestExtra", id[0])
                .putExtra("blockExtra", id[1]).putExtra("harvestAreaExtra", id[2]).putExtra("settingExtra", id[3])));
        assertLocated(map, 1, 1620600, 5421300, 1621200, 5421800);
    }

    @Test
    public void aNoteKeyZoomsToTheNoteShape() throws Exception {
        MainActivity map = MainActivityStartTest.start();
        Polygon shape = new Polygon();
        shape.startPath(new Point(1621100, 5421100));
        shape.lineTo(new Point(1621300, 5421100));
        shape.lineTo(new Point(1621300, 5421250));
        Note note = new Note();
        // The note is marked as a polygon, matching the shape it is saved with.
        note.ShapeType = Note.JSONShapeType.POLYGON.ordinal();
        ((ApplicationState) map.getApplication()).getSpatialNotesService().saveNewNote(shape, note);

        locate(map, new Intent().putExtra("NoteKey", note.NoteKey.toString()));

        // The expected bounds are those of the three vertices given.
        assertLocated(map, 1, 1621100, 5421100, 1621300, 5421250);
    }

    @Test
    public void whatIsNotOnTheMapToastsNotFound() throws Exception {
        MainActivity map = MainActivityStartTest.start();
        // The four misses are an unknown stand key, an unknown link key, a setting Z that is not
        // in the data, and a random note key.
        Intent[] intents = {new Intent().putExtra("StandKey", 99), new Intent().putExtra("LinkKey", "KEA-9-9-9"),
                new Intent().putExtra("forestExtra", "KEA").putExtra("blockExtra", "B7")
                        .putExtra("harvestAreaExtra", "HA2").putExtra("settingExtra", "Z"),
                new Intent().putExtra("NoteKey", UUID.randomUUID().toString())};
        // Stand and patch misses give the same toast.
        String[] toasts = {"Stand not found", "Stand not found", "Setting not found", "Note shape not found"};
        for (int i = 0; i < intents.length; i++) {
            locate(map, intents[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // A miss leaves the highlight layer with no graphics.
            assertEquals(0, map.highlightLayer.getNumberOfGraphics());
        }
    }

    /** The locators read SpatiaLite's AsText output: ", " between points, rings and polygons. */
    @Test
    public void polygonTextIsReadRingByRingAndPolygonByPolygon() {
        // The first polygon has an outer ring and a hole, and the second polygon is a triangle.
        ArrayList<Polygon> polygons = MapHighlighter.getPolygonFromText(
                "MULTIPOLYGON(((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 3 2, 3 3, 2 2)), ((15 5, 16 5, 16 6.5, 15 5)))");
        assertEquals(2, polygons.size());
        assertEquals(2, polygons.get(0).getPathCount());
        // The hole keeps all 4 of its points, including the closing repeat.
        assertEquals(4, polygons.get(0).getPathSize(1));
        assertEquals(6.5, polygons.get(1).getPoint(2).getY(), 0);
        assertEquals(1, MapHighlighter.getPolygonFromText("POLYGON((0 0, 1 0, 1 1, 0 0))").size());
        // A point text is not a polygon, so the result is null, not an empty list.
        assertEquals(null, MapHighlighter.getPolygonFromText("POINT(1 2)"));

        Polygon note = WellKnownText.WKTToPolygon("POLYGON((1 2, 3 2, 3 4, 1 2))");
        // WKTToPolygon also keeps the closing repeat, so point 3 has y 2.
        assertEquals(4, note.getPointCount());
        assertEquals(2, note.getPoint(3).getY(), 0);
    }
}
