/*
 * Drives identify end to end under Robolectric. A simulated long press on the map starts
 * SpatialSearchService, the test runs that service from the started-service queue, then polls the
 * main looper until the map either starts a screen or shows a toast. The intent that started the
 * search is kept in the static field search so a test can check its extras afterwards. Answers are
 * turned into one text of screen and sorted extras, so a test states the whole outcome in one
 * string. The static helpers are package-visible, and IdentifyDataTest uses detachFromStand.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.esri.core.geometry.Point;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialSearchService;
import sampledata.SampleData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Identify: a long press on the map searches there and opens the matching screen or says why not. */
@RunWith(RobolectricTestRunner.class)
public class IdentifyTest {

    /**
     * This rule gives each test a fresh copy of the sample data.
     */
    @Rule
    public SampleDataRule data = new SampleDataRule();

    /** The last search the map started. */
    static Intent search;

    /**
     * Long-presses the map at this map point as a finger does, runs the search service the map
     * started, waits for its answer and returns the screen it opened, or null when it toasted.
     */
    static Intent longPress(MainActivity map, double x, double y) {
        // Drains activities already started, so the next one read belongs to this press.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) ;
        // Clears the last toast so an older one cannot be taken as this search's answer.
        ShadowToast.reset();
        // Centring on the point first guarantees its screen position lies inside the view.
        map.mapView.centerAt(new Point(x, y), false);
        Point at = map.mapView.toScreenPoint(new Point(x, y));
        long down = SystemClock.uptimeMillis();
        // A down event, then idling the main looper past the long-press timeout plus 50 ms, lets
        // the map's long-press handling fire before the up event.
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) at.getX(), (float) at.getY(), 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) at.getX(), (float) at.getY(), 0));
        // Peeking leaves the service intent queued for runStartedServices while keeping a copy
        // here.
        search = app.peekNextStartedService();
        assertEquals(SpatialSearchService.class.getName(), search.getComponent().getClassName());
        // A progress dialog must be showing while the search runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        SampleDataRule.runStartedServices();
        // This allows at most 2400 polls of 25 ms, about 60 s. Each poll idles the main looper so
        // the service's broadcast and answer, posted there, are delivered.
        for (int i = 0; i < 2400; i++) {
            ShadowLooper.idleMainLooper();
            Intent opened = app.getNextStartedActivity();
            // Either a started screen or any toast ends the wait. In the toast case, opened is
            // null.
            if (opened != null || ShadowToast.getLatestToast() != null) {
                // The service's broadcast, sent before its answer, has closed the progress dialog.
                ShadowLooper.idleMainLooper();
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                return opened;
            }
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Reached only when 2400 polls pass with neither a screen nor a toast.
        throw new AssertionError("the search gave no answer");
    }

    /** The search's answer as text: the screen and its extras in key order, or the toast. */
    static String answer(Intent opened) {
        // No screen means the search toasted, so the toast text is the answer.
        if (opened == null)
            return ShadowToast.getTextOfLatestToast();
        StringBuilder s = new StringBuilder(opened.getComponent().getShortClassName());
        // The TreeSet sorts extras by key so the text does not depend on bundle order, for example
        // ".PatchActivity LinkKey=… Sender=0".
        for (String key : new TreeSet<>(opened.getExtras().keySet()))
            s.append(' ').append(key).append('=').append(opened.getExtras().get(key));
        return s.toString();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails if the intent targets a different screen, before building that screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The rows of a screen's detail list, as "label=value". */
    static List<String> rows(Activity screen, int listId) {
        // Each adapter item must be a Pair of label and value; any other item type fails the cast
        // below.
        ListView list = screen.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Pair<?, ?> row = (Pair<?, ?>) list.getAdapter().getItem(i);
            rows.add(row.first + "=" + row.second);
        }
        return rows;
    }

    static void assertRows(Activity screen, int listId, String... expected) {
        List<String> rows = rows(screen, listId);
        // Only checks that the expected rows are present, not their order or any extra rows. The
        // full row list is the failure message.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList(expected)));
    }

    /** Taps the first row whose label starts with this text and returns the screen it started. */
    static Intent tap(Activity screen, int listId, String label) {
        ListView list = screen.findViewById(listId);
        int position = 0;
        // Stops at the first row with this label prefix. With no match, reading past the last row
        // throws and fails the test.
        while (!rows(screen, listId).get(position).startsWith(label))
            position++;
        // Passes the position as both position and id, with no row view.
        list.performItemClick(null, position, position);
        return next();
    }

    static void assertUp(Class<?> parent, android.support.v7.app.AppCompatActivity screen) {
        // Checks the Up target the screen declares; nothing is started.
        assertEquals(parent.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
    }

    /** Saves a point note at this map point, as the map's new-note sketch does. */
    static String noteAt(MainActivity map, double x, double y) {
        Note note = new Note();
        note.Text = "Windthrow";
        ((ApplicationState) map.getApplication()).getSpatialNotesService().saveNewNote(new Point(x, y), note);
        // Returns the saved note's key as text, for comparing with a StandNoteID extra.
        return note.NoteKey.toString();
    }

    /** Takes the patch off its stand in the records database, as for a patch no stand holds yet. */
    static void detachFromStand(File geoMaster, String linkKey) throws Exception {
        // Writes straight to GeoMaster.db over JDBC. Every caller here does this before the map or
        // DatabaseHelper is opened.
        try (Connection c = DriverManager.getConnection(SampleData.recordsUrl(new File(geoMaster, "GeoMaster.db")));
             PreparedStatement st = c.prepareStatement("UPDATE Patch SET P_CurrentStandKey = NULL WHERE P_GisKey = ?")) {
            st.setString(1, linkKey);
            // Exactly one patch must carry the link key, or the update count fails the test.
            assertEquals(1, st.executeUpdate());
        }
    }

    @Test
    public void aLongPressOnAPatchOpensTheStandScreenOfItsStand() {
        MainActivity map = MainActivityStartTest.start();
        Intent opened = longPress(map, SampleData.PATCH_X, SampleData.PATCH_Y);

        // The search carries the map's spatial reference, 2193, and the pressed point to within 1
        // unit.
        assertEquals(2193, search.getIntExtra(SpatialSearchService.MAP_SRID_EXTRA, -1));
        assertEquals(SampleData.PATCH_X, search.getDoubleExtra(SpatialSearchService.SEARCHPOINT_X_EXTRA, 0), 1);
        assertEquals(SampleData.PATCH_Y, search.getDoubleExtra(SpatialSearchService.SEARCHPOINT_Y_EXTRA, 0), 1);
        // The search box, whose extras are named by string, must hold the point strictly inside. Y
        // lies between the bottom-right and top-left values because northing grows upward.
        assertTrue(search.getDoubleExtra("searchXTLExtra", 0) < SampleData.PATCH_X && SampleData.PATCH_X < search.getDoubleExtra("searchXBRExtra", 0));
        assertTrue(search.getDoubleExtra("searchYBRExtra", 0) < SampleData.PATCH_Y && SampleData.PATCH_Y < search.getDoubleExtra("searchYTLExtra", 0));
        // A patch held by a stand opens the stand screen, keyed by the patch's link key and with
        // no other extra.
        assertEquals(".StandActivity LinkKey=" + SampleData.PATCH_LINK_KEY, answer(opened));
        StandActivity stand = open(StandActivity.class, opened);
        // The row "Patches (2)" has the count in its label and ">" as its value.
        assertRows(stand, R.id.stand_detail_listView, "Forest=KEA", "Compartment=5", "Stand=1", "Patches (2)=>", "Species=E.nitens");
    }

    @Test
    public void aLongPressOnASettingOpensTheSettingScreen() {
        MainActivity map = MainActivityStartTest.start();
        HarvestSettingActivity setting = open(HarvestSettingActivity.class, longPress(map, SampleData.SETTING_X, SampleData.SETTING_Y));
        assertRows(setting, R.id.setting_detail_listView, "Forest=KEA", "Block=B7", "Harvest Area=HA2", "Setting=A");
    }

    @Test
    public void aLongPressOnANoteOpensTheNoteForTheMap() {
        MainActivity map = MainActivityStartTest.start();
        String note = noteAt(map, SampleData.EMPTY_X, SampleData.EMPTY_Y);
        // A note on empty ground is found and opens the note screen with Sender=1 and the note's
        // key.
        assertEquals(".StandNoteActivity Sender=1 StandNoteID=" + note, answer(longPress(map, SampleData.EMPTY_X, SampleData.EMPTY_Y)));
    }

    @Test
    public void aLongPressOnEmptyGroundSaysNothingWasFound() {
        MainActivity map = MainActivityStartTest.start();
        // Null means the search gave a toast and opened no screen.
        assertNull(longPress(map, SampleData.EMPTY_X, SampleData.EMPTY_Y));
        assertEquals("No stands or notes found at this location", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPatchNoStandHoldsOpensThePatchScreenWithUpToTheMap() throws Exception {
        detachFromStand(data.geoMaster, SampleData.ONE_PATCH_LINK_KEY);
        MainActivity map = MainActivityStartTest.start();
        Intent opened = longPress(map, SampleData.ONE_PATCH_X, SampleData.ONE_PATCH_Y);
        // With no stand holding the patch, the patch screen opens instead, carrying Sender=0.
        assertEquals(".PatchActivity LinkKey=" + SampleData.ONE_PATCH_LINK_KEY + " Sender=0", answer(opened));
        PatchActivity patch = open(PatchActivity.class, opened);
        assertRows(patch, R.id.patch_detail_listView, "Forest=TUI", "Compartment=12", "Patch=1", "Area=50.00 ha");
        // Up from this patch screen leads back to the map.
        assertUp(MainActivity.class, patch);
    }

    @Test
    public void theSpatiaLiteFallbackGivesTheFeatureTablesAnswers() {
        MainActivity map = MainActivityStartTest.start();
        double[][] points = {{SampleData.PATCH_X, SampleData.PATCH_Y}, {SampleData.SETTING_X, SampleData.SETTING_Y},
                {SampleData.BOTH_X, SampleData.BOTH_Y}, {SampleData.EMPTY_X, SampleData.EMPTY_Y}};
        // The test asks the same four points twice: once with the feature tables, then with both
        // tables cleared from the application state. The two answer lists must be equal.
        List<String> tables = new ArrayList<>(), fallback = new ArrayList<>();
        for (double[] p : points)
            tables.add(answer(longPress(map, p[0], p[1])));
        ApplicationState app = (ApplicationState) map.getApplication();
        app.setPatchFeatureTable(null);
        app.setSettingFeatureTable(null);
        for (double[] p : points)
            fallback.add(answer(longPress(map, p[0], p[1])));

        assertEquals(tables, fallback);
        // Where a patch and a setting overlap, the answer is a result screen carrying the
        // setting's four parts and the patch link key.
        assertEquals(".SpatialSearchResultActivity blockExtra=B1 forestExtra=TUI harvestAreaExtra=HA1 linkkey="
                + SampleData.ONE_PATCH_LINK_KEY + " settingExtra=1", tables.get(2));
    }
}
