/*
 * Robolectric tests of the notes store, each run against a fresh sample GeoMaster folder from
 * SampleDataRule. One test round-trips WKT strings through the WellKnownText converters. The
 * others either write a NoteShapes.sqlite file under Notes or leave it absent, start MainActivity
 * through MainActivityStartTest.start(), and then read and write notes through notes(), imported
 * from NewNoteTest. Whatever shapes the notes file must exist before the map starts, because the
 * checks that follow depend on what the start-up found.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Intent;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import jsqlite.Database;
import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.CreateSpatialDatabaseService;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.NotesSpatialDatabase;
import nz.co.oblatec.geomastermobile.utilities.Storage;
import nz.co.oblatec.geomastermobile.utilities.WellKnownText;

import static nz.co.oblatec.geomastermobile.NewNoteTest.notes;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The notes database's rules: WKT conversions, the migration of an old file, the SRID check. */
@RunWith(RobolectricTestRunner.class)
public class NotesDatabaseTest {

    /**
     * The rule's before() runs ahead of every test, so each test sees freshly generated data and
     * reset singletons; data.geoMaster is the folder the notes file is written into.
     */
    @Rule
    public SampleDataRule data = new SampleDataRule();

    @Test
    public void wellKnownTextRoundTrips() {
        // The expected strings fix the output format: one space after each comma and none after
        // the type name, so the input "2,3" is written back as "2, 3".
        assertEquals("POINT(1622650.5 5421850.25)", WellKnownText.PointToWKT(WellKnownText.WKTToPoint("POINT(1622650.5 5421850.25)")));
        assertEquals("LINESTRING(1 2, 3 4, 5 6)", WellKnownText.PolylineToWKT(WellKnownText.WKTToPolyline("LINESTRING(1 2,3 4, 5 6)")));
        // As SpatiaLite's AsText writes it: the ring is closed by repeating its first vertex.
        Polygon polygon = WellKnownText.WKTToPolygon("POLYGON((1 2, 3 4, 5 7, 1 2))");
        // The closing vertex is kept as a stored point, so the ring (1 2, 3 4, 5 7, 1 2) reads
        // back as four points, and point 3 is (1, 2).
        assertEquals(4, polygon.getPointCount());
        assertEquals(1, polygon.getPoint(3).getX(), 0);
        assertEquals(2, polygon.getPoint(3).getY(), 0);
        // Writing the four stored points back repeats the first vertex once more, giving five
        // pairs ending "1 2, 1 2".
        assertEquals("POLYGON((1 2, 3 4, 5 7, 1 2, 1 2))", WellKnownText.PolygonToWKT(polygon));
    }

    @Test
    public void anUnversionedNotesFileIsMigratedAndKeepsItsNotes() throws Exception {
        // A notes file of the first version: no Location, User, photos, audio, class or shape type.
        File file = new File(data.geoMaster, "Notes/NoteShapes.sqlite");
        // The Notes folder is made first so that jsqlite can create the file inside it.
        file.getParentFile().mkdirs();
        // The file is built directly with jsqlite, not through the app, so its tables have exactly
        // the old columns listed above.
        Database db = new Database();
        db.open(file.getPath(), 6);
        // Called before any geometry column is added, since AddGeometryColumn and
        // CreateSpatialIndex below work on a SpatiaLite database.
        CreateSpatialDatabaseService.createSpatialiteDb(db);
        // Each entry pairs a table with the geometry type of its Shape column; all three columns
        // use SRID 2193, the map's SRID named in the next test's message.
        String[][] tables = {{"Points", "POINT"}, {"Tracks", "LINESTRING"}, {"Polygons", "POLYGON"}};
        for (String[] t : tables) {
            db.exec("CREATE TABLE " + t[0] + " (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, NoteKey VARCHAR(32) NOT NULL, "
                    + "NoteDate TEXT NOT NULL, NoteType TEXT NOT NULL, NoteText TEXT NOT NULL)", null);
            db.exec("SELECT AddGeometryColumn('" + t[0] + "', 'Shape', 2193, '" + t[1] + "', 'XY')", null);
            db.exec("SELECT CreateSpatialIndex('" + t[0] + "', 'Shape')", null);
        }
        // StandNotes links a stand key to a note key; the row inserted below ties the note to
        // stand 3, which must survive the migration as StandKey.
        db.exec("CREATE TABLE StandNotes (StandKey INTEGER NOT NULL, NoteKey VARCHAR(32) NOT NULL)", null);
        UUID key = UUID.randomUUID();
        // The ring (1622000 5421000), (1622100 5421000), (1622100 5421100) is a right triangle
        // with two 100 m legs, which gives the area checked after the map starts.
        db.exec("INSERT INTO Polygons (NoteKey, NoteDate, NoteType, NoteText, Shape) VALUES ('" + key + "', '03/02/2015', "
                + "'Weed', 'Gorse patch', GeomFromText('POLYGON((1622000 5421000, 1622100 5421000, 1622100 5421100, 1622000 5421000))', 2193))", null);
        db.exec("INSERT INTO StandNotes VALUES (3, '" + key + "')", null);
        db.close();

        // Starting the map opens the notes file, so the old layout has to be converted during
        // start-up for the reads below to work.
        MainActivity map = MainActivityStartTest.start();
        Note old = notes().getNote(key);
        // The migrated note keeps its type, text and stand 3, and its ShapeType is POLYGON,
        // matching the Polygons table it was stored in.
        assertEquals("Weed Gorse patch 3 " + Note.JSONShapeType.POLYGON.ordinal(), old.NoteType + " " + old.Text + " " + old.StandKey + " " + old.ShapeType);
        // The photo location, which is absent from the old file, reads back as an empty string,
        // not null.
        assertEquals("", old.PhotoLocation0);
        // 100 × 100 / 2 = 5000 square metres: the geometry is carried over unchanged.
        assertEquals(5000, notes().getNoteShape(key).calculateArea2D(), 0.001);
        Note added = new Note();
        // A note saved into the migrated file without a shape type reads back as UNKNOWN.
        notes().saveNewNote(new Point(1622050, 5421050), added);
        assertEquals(Note.JSONShapeType.UNKNOWN.ordinal(), notes().getNote(added.NoteKey).ShapeType);
        map.drawNotes();
        // Two graphics: the migrated polygon and the newly saved point.
        assertEquals(2, map.notesLayer.getNumberOfGraphics());
    }

    @Test
    public void aNoteIsNotSavedIntoAFileOfAnotherSpatialReference() {
        // The notes file was made for a map in WGS84; the map now is in NZTM.
        new File(data.geoMaster, "Notes").mkdirs();
        // The file is created by the same service the app uses, but for SRID 4326.
        Intent create = new Intent().putExtra(CreateSpatialDatabaseService.PARAM_DB_FILE, new File(data.geoMaster, "Notes/NoteShapes.sqlite").getPath())
                .putExtra(CreateSpatialDatabaseService.PARAM_DB_SRID, 4326);
        // handleIntent runs the service's work on this thread, so the file exists before the
        // activity is built.
        Robolectric.buildIntentService(CreateSpatialDatabaseService.class, create).create().handleIntent();

        ActivityController<MainActivity> map = Robolectric.buildActivity(MainActivity.class).setup();
        // At start-up the map reports the mismatch in a dialog titled "Notes database".
        assertEquals("Notes database", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // The file's SRID, 4326, and the map's SRID, 2193, both appear in the message.
        assertTrue(notes().checkNotesDatabaseSRID().startsWith("Notes Database spatial reference (4326) does not match current maps spatial reference (2193)"));
        Note note = new Note();
        notes().saveNewNote(new Point(1622050, 5421050), note);
        // The save is refused, so the note cannot be read back.
        assertNull(notes().getNote(note.NoteKey));
        map.destroy();      // or it would answer the notes broadcasts of later tests with its own file
    }

    @Test
    public void aLineNoteIsSavedFromItsPointsAndASaveBeforeTheFileIsMadeSavesNothing() {
        ((ApplicationState) RuntimeEnvironment.getApplication()).setCurrentSRID(2193);
        Storage.getInstance(RuntimeEnvironment.getApplication()).loadAndCheckDataSources();
        Note early = new Note();
        notes().saveNewNote(new Point(1622050, 5421050), early);   // the file is still being created
        // The early save did not make the notes file.
        assertFalse(new File(data.geoMaster, "Notes/NoteShapes.sqlite").exists());

        MainActivityStartTest.start();
        // Once the map has started, the early note is still absent: it was dropped, not kept and
        // saved later.
        assertNull(notes().getNote(early.NoteKey));
        Note line = new Note();
        line.NoteKey = UUID.randomUUID();
        line.ShapeType = Note.JSONShapeType.LINE.ordinal();
        // saveNote builds the shape from a list of vertices and a shape kind; two points give a
        // polyline of two points.
        notes().saveNote(new ArrayList<>(Arrays.asList(new Point(1622000, 5421000), new Point(1622100, 5421100))), NotesSpatialDatabase.ShapeType.LINE, line);
        assertEquals(2, ((Polyline) notes().getNoteShape(line.NoteKey)).getPointCount());
    }
}
