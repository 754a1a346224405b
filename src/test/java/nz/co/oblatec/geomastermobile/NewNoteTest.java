/*
 * Robolectric tests that create notes from MainActivity's map and edit a note's shape, ending on
 * the note screen the map opens. Each test starts the map with MainActivityStartTest.start. It
 * then picks a note kind through chooseNewNote, which round-trips EditTypeActivity's result back
 * to the map. Next it feeds taps, drags or simulated GPS fixes, finishes the edit, and checks with
 * openedNote the launched screen and the stored note. The helpers X, Y, notes and fix are static,
 * so NoteScreenTest reuses them. Every GPS fix goes through the shadow LocationManager after the
 * main looper has been advanced.
 */
package nz.co.oblatec.geomastermobile;

import android.content.*;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.esri.core.geometry.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.UUID;

import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialNotesService;
import nz.co.oblatec.geomastermobile.utilities.BackgroundGPSTrackLogger;
import nz.co.oblatec.geomastermobile.utilities.BackgroundGpsService;
import nz.co.oblatec.geomastermobile.utilities.BackgroundLocationListenerHolder;
import sampledata.SampleData;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** New notes from the map (point, polygon, GPS point, GPS track) and editing a note's shape. */
@RunWith(RobolectricTestRunner.class)
public class NewNoteTest {

    /**
     * Supplies the sample data for each test; data.geoMaster is the directory where the Notes
     * files are checked.
     */
    @Rule
    public SampleDataRule data = new SampleDataRule();

    /**
     * Base coordinates in the sample data's projected reference (SampleData.WKID); tests offset
     * from them in map units, so X + 600 is 600 units east.
     */
    static final double X = SampleData.EMPTY_X, Y = SampleData.EMPTY_Y;

    static SpatialNotesService notes() {
        // The service comes from the application object, so notes stored by the activities are
        // visible here and in NoteScreenTest.
        return ((ApplicationState) RuntimeEnvironment.getApplication()).getSpatialNotesService();
    }

    /** The user picks the kind of note on EditTypeActivity, which hands its result to the map. */
    static void chooseNewNote(MainActivity map, int radioButton) {
        shadowOf(map).clickMenuItem(R.id.action_new_note);
        // Robolectric only records the request and does not launch EditTypeActivity, so the test
        // builds that screen from the recorded intent.
        ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
        EditTypeActivity types = Robolectric.buildActivity(EditTypeActivity.class, request.intent).setup().get();
        types.findViewById(radioButton).performClick();
        types.findViewById(R.id.okButton).performClick();
        // Passing the type screen's result code and intent back runs the map's result handling, as
        // if Android had returned it.
        shadowOf(map).receiveResult(request.intent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
    }

    static MotionEvent at(MainActivity map, double x, double y) {
        // Converting through mapView.toScreenPoint makes the event's pixels land on the given map
        // coordinates at the current extent and resolution.
        Point screen = map.mapView.toScreenPoint(new Point(x, y));
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (float) screen.getX(), (float) screen.getY(), 0);
    }

    /** Checks the note screen the map opened and the stored note's shape type and source. */
    static Note openedNote(MainActivity map, Note.JSONShapeType type, Note.JSONShapeSource source) {
        // Pops the next started intent, so each call consumes one launch.
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(StandNoteActivity.class.getName(), intent.getComponent().getClassName());
        // The map sends 1 as the sending-activity extra.
        assertEquals(1, intent.getIntExtra(StandNoteActivity.SENDING_ACTIVITY_EXTRA, -1));
        Note note = notes().getNote(UUID.fromString(intent.getStringExtra("StandNoteID")));
        assertEquals(type.ordinal(), note.ShapeType);
        assertEquals(source.ordinal(), note.ShapeSource);
        // A note made on the map is tied to no stand, so StandKey stays -1.
        assertEquals(-1, note.StandKey);
        // The notes layer shows exactly the one new note.
        assertEquals(1, map.notesLayer.getNumberOfGraphics());
        return note;
    }

    static String text(MainActivity map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    @Test
    public void aDrawnPointIsStoredAndOpensTheNoteScreenCancelClearsTheSketch() {
        MainActivity map = MainActivityStartTest.start();
        chooseNewNote(map, R.id.pointRadioButton);
        map.mapEditor.onSingleTap(at(map, X, Y));
        assertEquals(1, map.editLayer.getNumberOfGraphics());
        // Cancelling the first sketch must clear the edit layer and hide the status bar before the
        // second attempt starts.
        shadowOf(map).clickMenuItem(R.id.action_cancel_edit);
        assertEquals(0, map.editLayer.getNumberOfGraphics());
        assertEquals(View.GONE, map.findViewById(R.id.statusBar).getVisibility());

        chooseNewNote(map, R.id.pointRadioButton);
        map.mapEditor.onSingleTap(at(map, X, Y));
        // A second tap in point mode replaces the point, so the stored point is at PATCH, not at
        // the first tap.
        map.mapEditor.onSingleTap(at(map, SampleData.PATCH_X, SampleData.PATCH_Y));
        // The status shows the point as NZTM easting and northing of seven digits each, separated
        // by two spaces.
        assertTrue(text(map, R.id.StatusTextView).matches("NZTM \\d{7}  \\d{7}"));
        assertTrue(text(map, R.id.GPSLocationTextView).startsWith("WGS84 17"));
        shadowOf(map).clickMenuItem(R.id.action_finish_edit);

        Note note = openedNote(map, Note.JSONShapeType.POINT, Note.JSONShapeSource.DRAWN);
        Point point = (Point) notes().getNoteShape(note.NoteKey);
        // The tolerance is one screen pixel in map units, the precision a tap can reach.
        assertEquals(SampleData.PATCH_X, point.getX(), map.mapView.getResolution());
        assertEquals(SampleData.PATCH_Y, point.getY(), map.mapView.getResolution());
        assertEquals(0, map.editLayer.getNumberOfGraphics());
    }

    @Test
    public void aDrawnTriangleIsStoredWithItsVerticesAfterDragAndDoubleTap() {
        MainActivity map = MainActivityStartTest.start();
        chooseNewNote(map, R.id.polygonRadioButton);
        // Four vertices are tapped; the double tap below removes the fourth, leaving (X,Y),
        // (X+600,Y), (X+600,Y+300).
        for (double[] c : new double[][]{{X, Y}, {X + 600, Y}, {X + 600, Y + 300}, {X - 300, Y + 900}})
            map.mapEditor.onSingleTap(at(map, c[0], c[1]));
        // A double tap removes the last vertex; a drag moves the third one.
        map.mapEditor.onDoubleTap(at(map, X - 300, Y + 900));
        // Moves the third vertex from Y+300 to Y+600, giving a right triangle with 600-unit legs:
        // area 600·600/2 = 180000 m² = 18.00 ha, perimeter 600 + 600 + 848.5 ≈ 2.05 km.
        map.mapEditor.onDragPointerMove(at(map, X + 600, Y + 300), at(map, X + 600, Y + 600));
        assertTrue(text(map, R.id.StatusTextView).matches("1[78]\\.\\d\\dha   2\\.0\\dkm"));
        shadowOf(map).clickMenuItem(R.id.action_finish_edit);

        Note note = openedNote(map, Note.JSONShapeType.POLYGON, Note.JSONShapeSource.DRAWN);
        Polygon polygon = (Polygon) notes().getNoteShape(note.NoteKey);
        // Four points for a triangle; the next checks show the fourth has exactly the first's Y,
        // as a ring closed on its first vertex would.
        assertEquals(4, polygon.getPointCount());
        // The area may be off by 2% because the vertices were placed through screen pixels.
        assertEquals(180000, polygon.calculateArea2D(), 180000 * 0.02);
        assertEquals(polygon.getPoint(0).getY(), polygon.getPoint(3).getY(), 0);
        assertEquals(Y + 600, polygon.getPoint(2).getY(), map.mapView.getResolution());
    }

    static Location fix(double x, double y, float accuracy) {
        // Projects from the sample reference to WGS84, because Location holds longitude and
        // latitude.
        Point wgs84 = (Point) GeometryEngine.project(new Point(x, y), SpatialReference.create(SampleData.WKID),
                SpatialReference.create(SpatialReference.WKID_WGS84));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(wgs84.getX());
        location.setLatitude(wgs84.getY());
        location.setAccuracy(accuracy);
        // Stamps the fix with the current wall-clock time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The GPS reports a fix 3 s after the last one. */
    static void simulate(Location fix) {
        // Advances the main looper first so consecutive fixes are 3 s apart on the simulated
        // clock.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Elapsed realtime is read after the advance, so the fix's age matches the clock the app
        // sees.
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void aPointFromGpsIsStoredAtTheFixInTheMapsSpatialReference() {
        MainActivity map = MainActivityStartTest.start();
        // The fix arrives before the GPS point is chosen, so the note is made from a fix already
        // received.
        simulate(fix(SampleData.PATCH_X, SampleData.PATCH_Y, 4));
        chooseNewNote(map, R.id.gpsPointRadioButton);

        Note note = openedNote(map, Note.JSONShapeType.POINT, Note.JSONShapeSource.GPS);
        Point point = (Point) notes().getNoteShape(note.NoteKey);
        // 0.01 allows for the projection round trip to WGS84 and back.
        assertEquals(SampleData.PATCH_X, point.getX(), 0.01);
        assertEquals(SampleData.PATCH_Y, point.getY(), 0.01);
    }

    @Test
    public void aGpsTrackIsDrawnWhileLoggedAndStoredAsALineNote() {
        MainActivity map = MainActivityStartTest.start();
        // Android binds the app to its GPS service.
        BackgroundGpsService service = Robolectric.buildService(BackgroundGpsService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(map, BackgroundGpsService.class), new ComponentName(map, BackgroundGpsService.class), service.onBind(null));
        chooseNewNote(map, R.id.gpsRadioButton);
        simulate(fix(X, Y, 30));                       // not accurate enough to start the track
        // Logging has started even though the 30 m fix was rejected.
        assertTrue(service.isLogging());
        assertEquals("Waiting for GPS Fix...", text(map, R.id.GPSLocationTextView));
        simulate(fix(X, Y, 5));
        // GPS switched off and on again: logging goes on.
        LocationManager gps = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A second usable fix 50 units east of the first; the first fix (5 m) is at (X,Y).
        simulate(fix(X + 50, Y, 8));
        // Lets the track be drawn on the map, which the next assertions need.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, map.editLayer.getNumberOfGraphics());
        assertEquals("Accuracy 8 m", text(map, R.id.GPSLocationTextView));
        assertFalse(service.hasGPSTrackChanged());     // drawn, so no longer changed
        File backup = new File(data.geoMaster, "Notes/GPSTrackBackup.json");
        assertTrue(backup.exists());
        // Logging also writes a CSV in external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "OpenGeoTracker.csv").exists());

        map.findViewById(R.id.StatusButton).performClick();
        // Stopping from the status button ends logging and deletes the backup file.
        assertFalse(service.isLogging() || backup.exists());
        Note note = openedNote(map, Note.JSONShapeType.LINE, Note.JSONShapeSource.GPS);
        Polyline track = (Polyline) notes().getNoteShape(note.NoteKey);
        // Only the 5 m and 8 m fixes are kept; the 30 m one is not, so the line has two points 50
        // units apart.
        assertEquals(2, track.getPointCount());
        assertEquals(50, track.calculateLength2D(), 0.01);
        assertEquals(0, map.editLayer.getNumberOfGraphics());
    }

    @Test
    public void startingTrackLoggingAgainStopsTheFirstListener() {
        Context app = RuntimeEnvironment.getApplication();
        SpatialReference nztm = SpatialReference.create(SampleData.WKID);
        BackgroundGPSTrackLogger first = new BackgroundGPSTrackLogger(nztm, data.geoMaster + "/1.json");
        // Registers the first logger, then the second start replaces it.
        BackgroundLocationListenerHolder.startLogging(null, app, 2, first);
        BackgroundLocationListenerHolder.startLogging(null, app, 2, new BackgroundGPSTrackLogger(nztm, data.geoMaster + "/2.json"));
        BackgroundLocationListenerHolder.stopLogging();
        simulate(fix(X, Y, 5));
        // Idles so any delivery of the fix to a listener would have happened before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first logger never got the fix, so starting again must have detached its listener.
        assertNull(first.getGpsTrack());
    }

    @Test
    public void anEditedShapeIsStoredAndTheNoteScreenReopens() {
        MainActivity map = MainActivityStartTest.start();
        // A 600 × 600 square, area 360000, stored directly without the map editor.
        Polygon square = new Polygon();
        square.startPath(new Point(X, Y));
        square.lineTo(new Point(X + 600, Y));
        square.lineTo(new Point(X + 600, Y + 600));
        square.lineTo(new Point(X, Y + 600));
        Note note = new Note();
        note.ShapeType = Note.JSONShapeType.POLYGON.ordinal();
        // saveNewNote fills note.NoteKey, which the intent below uses.
        notes().saveNewNote(square, note);

        Intent open = new Intent(map, StandNoteActivity.class).putExtra("StandNoteID", note.NoteKey.toString())
                .putExtra(StandNoteActivity.SENDING_ACTIVITY_EXTRA, 1);
        StandNoteActivity screen = Robolectric.buildActivity(StandNoteActivity.class, open).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_edit_shape);
        // The edit-shape action's intent is delivered to the already running map instead of
        // building a new MainActivity.
        map.onNewIntent(shadowOf(screen).getNextStartedActivity());
        // The ring as read back, closed by its first vertex.
        assertEquals(5, map.mapEditor.getVertices().size());
        // The closing vertex repeats the first, so its Y is exactly Y.
        assertEquals(Y, map.mapEditor.getVertices().get(4).getY(), 0);
        // Drags the (X+600, Y+600) corner to Y+1200, making a trapezoid with parallel sides 600
        // and 1200, 600 apart: (600 + 1200)/2 · 600 = 540000.
        map.mapEditor.onDragPointerMove(at(map, X + 600, Y + 600), at(map, X + 600, Y + 1200));
        shadowOf(map).clickMenuItem(R.id.action_finish_edit);

        // The same key shows the note was updated in place; the source stays UNKNOWN because the
        // note was saved without one.
        assertEquals(note.NoteKey, openedNote(map, Note.JSONShapeType.POLYGON, Note.JSONShapeSource.UNKNOWN).NoteKey);
        assertEquals(540000, notes().getNoteShape(note.NoteKey).calculateArea2D(), 540000 * 0.02);
    }
}
