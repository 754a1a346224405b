/*
 * Robolectric tests of the note manager and of e-mailing notes. saveNotes stores four notes
 * through the application's spatial notes service, so any test that lists or mails notes first
 * starts the map and then calls saveNotes; the fields keep those notes so their keys and paths can
 * be compared with rows and intents. tap imitates a touch at a chosen x across a list row, because
 * the manager decides by that position whether a tap opens, selects or locates a note.
 * installMailApp and pickMailApp register a mail activity and choose it in the chooser dialog. The
 * last two tests check Note.encodeToJSON on its own.
 */
package nz.co.oblatec.geomastermobile;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;
import sampledata.SampleData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Manage notes (list, open, locate) and e-mailing notes from the note manager and a stand's notes. */
@RunWith(RobolectricTestRunner.class)
public class ManageNotesEmailTest {

    @Rule
    public SampleDataRule data = new SampleDataRule();

    /**
     * The one mail component the tests register; started mail intents are compared with it.
     */
    static final ComponentName MAIL = new ComponentName("nz.crew.mail", "nz.crew.mail.Compose");

    /** An e-mail app on the device, as the default-app dialog finds it. */
    static void installMailApp() throws Exception {
        // Registers the component, then gives it a filter for ACTION_SEND with message/rfc822 and
        // the default category. The default category is required for an implicit intent to resolve
        // to an activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(MAIL);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("message/rfc822");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(MAIL, filter);
    }

    /** Picks the first app of the "Send mail via:" dialog. */
    static void pickMailApp() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send mail via:", shadowOf(dialog).getTitle().toString());
        // Idling after the click lets the sends for the chosen app start before the caller reads
        // the started intents.
        shadowOf(dialog).clickOnItem(0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Filled by saveNotes.
     */
    Note point, stand, track, polygon;

    /** Notes as the map saves them: a drawn point with a photo and audio, a stand note, a GPS track, a drawn polygon. */
    void saveNotes(MainActivity main) throws Exception {
        ApplicationState app = (ApplicationState) main.getApplication();
        // Empty files are enough, because the mail test only compares their paths with the
        // attachment URIs.
        File photo = new File(data.geoMaster, "Notes/Photos/p1.jpg"), audio = new File(data.geoMaster, "Notes/a1.3gp");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        audio.createNewFile();
        // A StandKey of -1 means the note has no stand; only the stand note below carries a real
        // stand key.
        point = note("Hazard", "Windthrow on the ridge", Note.JSONShapeType.POINT, Note.JSONShapeSource.DRAWN, -1);
        point.PhotoLocation0 = photo.getPath();
        point.AudioLocation = audio.getPath();
        app.getSpatialNotesService().saveNewNote(new Point(SampleData.HILL_X, SampleData.HILL_Y), point);
        // A stand note has UNKNOWN shape type and source, and it is saved at the patch's point.
        stand = note("Weed", "Gorse in the gully", Note.JSONShapeType.UNKNOWN, Note.JSONShapeSource.UNKNOWN, SampleData.PATCH_STAND_KEY);
        app.getSpatialNotesService().saveNewNote(new Point(SampleData.PATCH_X, SampleData.PATCH_Y), stand);
        track = note("Damage", "Road washout", Note.JSONShapeType.LINE, Note.JSONShapeSource.GPS, -1);
        Polyline line = new Polyline();
        line.startPath(new Point(1621000, 5421000));
        line.lineTo(new Point(1621200, 5421100));
        // The GPS track is a two-point line; the polygon below is an open three-point path.
        app.getSpatialNotesService().saveNewNote(line, track);
        polygon = note("Weed", "Broom patch", Note.JSONShapeType.POLYGON, Note.JSONShapeSource.DRAWN, -1);
        Polygon area = new Polygon();
        area.startPath(new Point(1621100, 5421100));
        area.lineTo(new Point(1621300, 5421100));
        area.lineTo(new Point(1621300, 5421300));
        app.getSpatialNotesService().saveNewNote(area, polygon);
    }

    /**
     * Builds an unsaved note with only the fields the tests need.
     */
    static Note note(String type, String text, Note.JSONShapeType shape, Note.JSONShapeSource source, int standKey) {
        Note note = new Note();
        note.NoteType = type;
        note.Text = text;
        // Stored as ordinals, so the JSON shapetype and shapesource are these numbers: POINT and
        // DRAWN both give 1, and LINE and GPS both give 2, as the encodeToJSON test checks.
        note.ShapeType = shape.ordinal();
        note.ShapeSource = source.ordinal();
        note.StandKey = standKey;
        return note;
    }

    /** A tap on a row of the note list at x pixels from its left edge. */
    static void tap(ManageNotesActivity manager, int position, int x) {
        ListView list = manager.findViewById(R.id.notes_listView);
        // The down event at x is dispatched before the click, so the manager's touch handling has
        // the x position when the click arrives. The 200 ms idle then runs delayed handlers.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 10, 0);
        list.dispatchTouchEvent(down);
        shadowOf(list).performItemClick(position);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void theNoteManagerListsTheNotesOpensOneAndLocatesOnTheMap() throws Exception {
        MainActivity main = MainActivityStartTest.start();
        saveNotes(main);
        shadowOf(main).clickMenuItem(R.id.action_manage_notes);
        // The manager is built from the intent the menu item started, so it gets exactly the
        // extras the map screen sent.
        ManageNotesActivity manager = Robolectric.buildActivity(ManageNotesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        ListView list = manager.findViewById(R.id.notes_listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built afresh from the adapter, so the text and check state come
            // from the note data.
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.location)).getText() + ": " + ((TextView) row.findViewById(R.id.noteText)).getText()
                    + (((CheckBox) row.findViewById(R.id.selected_checkBox)).isChecked() ? " [x]" : " [ ]"));
        }
        // The rows follow the save order. The stand note shows its forest/compartment/stand title
        // instead of a shape label, and every note starts selected.
        assertEquals("[Point Note: Windthrow on the ridge [x], KEA/5/1: Gorse in the gully [x], GPS Line Note: Road washout [x], "
                + "Polygon Note: Broom patch [x]]", rows.toString());
        // The list must be wider than 200 px, so that the taps 20 px from each edge and the one in
        // the middle fall in different zones.
        int width = list.getWidth();
        assertTrue(width > 200);

        // The middle of a row opens the note; saving it returns to the list.
        tap(manager, 0, width / 2);
        Intent open = shadowOf(manager).getNextStartedActivity();
        assertEquals(StandNoteActivity.class.getName(), open.getComponent().getClassName());
        // The note key goes to the note screen as a string extra.
        assertEquals(point.NoteKey.toString(), open.getStringExtra("StandNoteID"));
        StandNoteActivity noteScreen = Robolectric.buildActivity(StandNoteActivity.class, open).setup().get();
        shadowOf(noteScreen).clickMenuItem(R.id.action_save);
        // Saving from the note screen starts the manager again.
        assertEquals(ManageNotesActivity.class.getName(), shadowOf(noteScreen).getNextStartedActivity().getComponent().getClassName());

        // The left edge toggles one note only; select-all follows.
        tap(manager, 2, 20);
        CheckBox all = manager.findViewById(R.id.all_notes_checkBox);
        assertFalse(all.isChecked());
        // Row 2 alone is unticked, and row 3 stays selected.
        assertFalse(((Note) list.getItemAtPosition(2)).Selected);
        assertTrue(((Note) list.getItemAtPosition(3)).Selected);

        // The right edge locates: a stand note by its stand, any other note by its key.
        tap(manager, 1, width - 20);
        assertEquals(SampleData.PATCH_STAND_KEY, shadowOf(manager).getNextStartedActivity().getIntExtra("StandKey", -1));
        tap(manager, 3, width - 20);
        Intent locate = shadowOf(manager).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), locate.getComponent().getClassName());
        assertEquals(polygon.NoteKey.toString(), locate.getStringExtra("NoteKey"));
        // The locate intent is given to the existing map through onNewIntent. The highlight
        // arrives asynchronously, so the loop polls up to 500 times, 10 ms apart (about five
        // seconds), draining the looper each time.
        main.onNewIntent(locate);
        for (int i = 0; i < 500 && main.highlightLayer.getNumberOfGraphics() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, main.highlightLayer.getNumberOfGraphics());
    }

    @Test
    public void twoNotesAreMailedToTheChosenAppWithRecipientSubjectBodyAndAttachments() throws Exception {
        MainActivity main = MainActivityStartTest.start();
        saveNotes(main);
        installMailApp();
        // The recipient preference is read when the mail intents are built, and commit writes it
        // at once.
        main.getSharedPreferences("MapState", Context.MODE_PRIVATE).edit().putString("defaultEmailRecipient", "office@crew.nz").commit();
        ManageNotesActivity manager = Robolectric.buildActivity(ManageNotesActivity.class).setup().get();
        // Taps 20 px in on rows 2 and 3 untick the track and polygon notes, so only the point and
        // stand notes stay selected, which gives two mails.
        tap(manager, 2, 20);
        tap(manager, 3, 20);

        // No default app yet: the user picks one, then each selected note goes to it.
        shadowOf(manager).clickMenuItem(R.id.action_email_notes);
        assertNull(shadowOf(manager).getNextStartedActivity());
        pickMailApp();
        // Robolectric hands back the last started first.
        Intent second = shadowOf(manager).getNextStartedActivity(), first = shadowOf(manager).getNextStartedActivity();
        // No third intent: one mail per selected note.
        assertNull(shadowOf(manager).getNextStartedActivity());
        for (Intent mail : new Intent[]{first, second}) {
            assertEquals(MAIL, mail.getComponent());
            assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
            assertEquals("message/rfc822", mail.getType());
            assertArrayEquals(new String[]{"office@crew.nz"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
        assertEquals("Hazard Note", first.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("KEA/5/1 Stand Note", second.getStringExtra(Intent.EXTRA_SUBJECT));
        // Both bodies carry today's date in Stand's format, because the notes were saved during
        // this test.
        String date = Stand.DateToString(new java.util.Date());
        // HTML bodies: text as rendered, with its styles.
        assertEquals("Hazard Note Note Date: " + date + " Note Type: Hazard Note Text: Windthrow on the ridge Note Key: " + point.NoteKey
                + " Sent by GeoMaster Mobile.", first.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replaceAll("\\s+", " ").trim());
        assertEquals("Stand Note Forest: KEA Compartment: 5 Stand: 1 Note Date: " + date + " Note Type: Weed Note Text: Gorse in the gully"
                + " Sent by GeoMaster Mobile.", second.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replaceAll("\\s+", " ").trim());
        // Spans within the first five characters show that the HTML body kept its styling.
        assertTrue(((Spanned) second.getCharSequenceExtra(Intent.EXTRA_TEXT)).getSpans(0, 5, Object.class).length > 0);

        // The point note has three attachments in order: the photo, the audio, then a JSON file of
        // the note served through the file provider. That file's name has its spaces encoded as
        // %20 in the URI.
        List<Uri> files = first.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, files.size());
        assertEquals(Uri.parse("file:" + point.PhotoLocation0), files.get(0));
        assertEquals(Uri.parse("file:" + point.AudioLocation), files.get(1));
        assertEquals("content://nz.co.oblatec.geomastermobile.fileprovider/files/Hazard%20Point%20note%20data%20" + point.NoteKey, files.get(2).toString());
        String json = new String(Files.readAllBytes(new File(main.getFilesDir(), "Hazard Point note data " + point.NoteKey).toPath()));
        // The JSON starts with the point's geometry in wkid 2193, followed by shapetype and
        // shapesource 1 from the POINT and DRAWN ordinals. [.0]* accepts the coordinates with or
        // without a decimal part.
        assertTrue(json, json.matches("\\{\"x\":1622000[.0]*,\"y\":5421700[.0]*,\"spatialReference\":\\{\"wkid\":2193},\"shapetype\":\"1\",\"shapesource\":\"1\",\"key\":\"" + point.NoteKey + "\".*"));
        // The stand note has no photo or audio, so only its JSON file is attached.
        assertEquals(1, ((List<?>) second.getParcelableArrayListExtra(Intent.EXTRA_STREAM)).size());

        // From a stand's notes, in plain text, straight to the default app.
        main.getSharedPreferences("MapState", Context.MODE_PRIVATE).edit().putBoolean("HtmlEmailFormat", false).commit();
        StandNotesActivity standNotes = Robolectric.buildActivity(StandNotesActivity.class,
                new Intent().putExtra("StandKey", SampleData.PATCH_STAND_KEY)).setup().get();
        shadowOf(standNotes).clickMenuItem(R.id.action_email_notes);
        Intent plain = shadowOf(standNotes).getNextStartedActivity();
        assertEquals(MAIL, plain.getComponent());
        assertEquals("Stand Note\n\nForest: KEA\nCompartment: 5\nStand: 1\n\nNote Date: " + date + "\nNote Type: Weed\n\nNote Text:\n\n"
                + "Gorse in the gully\n\nSent by GeoMaster Mobile.\n", plain.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // The plain body has no spans.
        assertEquals(0, ((Spanned) plain.getCharSequenceExtra(Intent.EXTRA_TEXT)).getSpans(0, 5, Object.class).length);
        // Only one saved note belongs to that stand, so only one mail is started.
        assertNull(shadowOf(standNotes).getNextStartedActivity());

        // A stand's notes opened without a stand key have nothing to mail.
        StandNotesActivity noStand = Robolectric.buildActivity(StandNotesActivity.class).setup().get();
        shadowOf(noStand).clickMenuItem(R.id.action_email_notes);
        // Nothing starts without a stand key.
        assertNull(shadowOf(noStand).getNextStartedActivity());
    }

    @Test
    public void aResumeSelectsTheReloadedNotesAsTheCheckedSelectAllSays() throws Exception {
        saveNotes(MainActivityStartTest.start());
        // The pause and resume reload the notes. The select-all box is still ticked, so the
        // reloaded notes, such as the last row, come back selected.
        ActivityController<ManageNotesActivity> manager = Robolectric.buildActivity(ManageNotesActivity.class).setup();
        manager.pause().resume();
        assertTrue(((CheckBox) manager.get().findViewById(R.id.all_notes_checkBox)).isChecked());
        assertTrue(((Note) ((ListView) manager.get().findViewById(R.id.notes_listView)).getItemAtPosition(3)).Selected);
    }

    @Test
    public void encodeToJSONKeepsTheEsriKeysForDrawnGpsAndStandNotes() {
        SpatialReference nztm = SpatialReference.create(2193);
        Note drawn = note("Hazard", "Slip", Note.JSONShapeType.POINT, Note.JSONShapeSource.DRAWN, -1);
        drawn.PhotoLocation0 = "/x/Notes/Photos/p1.jpg";
        drawn.User = "Test Crew";
        // These are the fields after the shape, in a fixed order. The photo keeps only its file
        // name, unset fields are written as empty strings, and the date comes from the note's own
        // NoteDate.
        String rest = ",\"key\":\"" + drawn.NoteKey + "\",\"user\":\"Test Crew\",\"location\":\"\",\"date\":\""
                + Stand.DateToString(new java.util.Date(drawn.NoteDate)) + "\",\"type\":\"Hazard\",\"noteclass\":\"\",\"text\":\"Slip\","
                + "\"photo0\":\"p1.jpg\",\"photo1\":\"\",\"photo2\":\"\",\"photo3\":\"\",\"photo4\":\"\"}";
        String shape = GeometryEngine.geometryToJson(nztm, new Point(1622000.5, 5421700));
        assertTrue(shape.startsWith("{\"x\":1622000.5,"));
        // encodeToJSON splices into the geometry JSON: it drops the closing brace and appends the
        // shape type, the source and then the rest. For the point, {"x":1622000.5,...} becomes
        // {"x":1622000.5,...,"shapetype":"1","shapesource":"1","key":...}.
        assertEquals(shape.substring(0, shape.length() - 1) + ",\"shapetype\":\"1\",\"shapesource\":\"1\"" + rest, drawn.encodeToJSON(shape));

        Note gps = note("Hazard", "Slip", Note.JSONShapeType.LINE, Note.JSONShapeSource.GPS, -1);
        Polyline line = new Polyline();
        line.startPath(new Point(1621000, 5421000));
        line.lineTo(new Point(1621200, 5421100));
        shape = GeometryEngine.geometryToJson(nztm, line);
        assertTrue(shape.startsWith("{\"paths\":[[["));
        // A GPS line follows the same rule, with shapetype and shapesource 2 after the closing
        // paths array.
        assertTrue(gps.encodeToJSON(shape).startsWith(shape.substring(0, shape.length() - 1) + ",\"shapetype\":\"2\",\"shapesource\":\"2\",\"key\""));

        Note standNote = note("Weed", "Gorse", Note.JSONShapeType.UNKNOWN, Note.JSONShapeSource.UNKNOWN, SampleData.PATCH_STAND_KEY);
        standNote.StandName = SampleData.PATCH_STAND_TITLE;
        // Given an empty shape, a stand note starts with the forest, compartment and stand taken
        // from its StandName instead of any geometry.
        assertTrue(standNote.encodeToJSON("").startsWith("{\"forest\":\"KEA\",\"compartment\":\"5\",\"stand\":\"1\",\"key\":\"" + standNote.NoteKey + "\""));
    }

    @Test
    public void encodeToJSONEscapesQuotesBackslashesAndLineBreaksInTheText() throws Exception {
        // The text contains a quote, a backslash and a newline, all of which must be escaped so
        // that a JSON parser reads the text back unchanged.
        Note note = note("Hazard", "Slip \"A\" at 5\\6,\nsee track", Note.JSONShapeType.POINT, Note.JSONShapeSource.DRAWN, -1);
        org.json.JSONObject json = new org.json.JSONObject(note.encodeToJSON("{\"x\":1622000,\"y\":5421700}"));
        assertEquals(note.Text, json.getString("text"));
        assertEquals(1622000, json.getInt("x"));
    }
}
