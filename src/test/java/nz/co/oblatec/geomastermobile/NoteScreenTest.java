/*
 * Robolectric tests of StandNoteActivity and the screens it leads to: the photos list and viewer,
 * the stand's notes list, audio recording and playback, save, delete and back. Notes come from
 * savedNote, a point at (X, Y) with no stand, or are added from a stand, and open launches the
 * screen and lets posted work run. Rows of the detail list are reached by position through row.
 * The tall-screen qualifier keeps all rows up to 9 laid out as children of the ListView.
 * EmptyRecorder and BusyRecorder replace MediaRecorder in the tests that need a failing recorder,
 * and they share the static last.
 */
package nz.co.oblatec.geomastermobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import com.esri.core.geometry.Point;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import it.sephiroth.android.library.exif2.ExifInterface;
import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;

import static nz.co.oblatec.geomastermobile.NewNoteTest.X;
import static nz.co.oblatec.geomastermobile.NewNoteTest.Y;
import static nz.co.oblatec.geomastermobile.NewNoteTest.notes;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The note screen: type, class, text, photos, audio, save, delete, back; a stand's notes list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class NoteScreenTest {

    /**
     * Supplies the sample data; data.geoMaster holds the Notes/Photos and Notes/Audio directories
     * checked below.
     */
    @Rule
    public SampleDataRule data = new SampleDataRule();

    static ActivityController<StandNoteActivity> open(Intent intent) {
        // setup takes the activity through create, start and resume.
        ActivityController<StandNoteActivity> screen = Robolectric.buildActivity(StandNoteActivity.class, intent).setup();
        // Idling runs work the screen posts while starting, so rows and texts are filled in before
        // the test reads them.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    static ActivityController<StandNoteActivity> open(Note note) {
        // Opens the note as the map does, with 1 as the sending-activity extra.
        return open(new Intent(RuntimeEnvironment.getApplication(), StandNoteActivity.class)
                .putExtra("StandNoteID", note.NoteKey.toString()).putExtra(StandNoteActivity.SENDING_ACTIVITY_EXTRA, 1));
    }

    /** A row of the note's detail list: 0 heading, 2 type, 3 class, 5 text, 7 photos, 9 audio. */
    static View row(StandNoteActivity screen, int position) {
        // getChildAt counts only laid-out children, so this relies on the tall screen to make the
        // child index equal the list position.
        return ((ListView) screen.findViewById(R.id.note_listView)).getChildAt(position);
    }

    static Note savedNote() {
        // Starts the map first so the application's notes service is ready before saving.
        MainActivityStartTest.start();
        Note note = new Note();
        note.ShapeType = Note.JSONShapeType.POINT.ordinal();
        notes().saveNewNote(new Point(X, Y), note);
        return note;
    }

    static void answerYes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aStandNotesTypeClassAndTextAreSavedKeptOverAPauseAndListed() {
        MainActivityStartTest.start();
        // Stand 1 of the sample data; the note added from this list is tied to it.
        Intent list = new Intent(RuntimeEnvironment.getApplication(), StandNotesActivity.class).putExtra("StandKey", 1);
        StandNotesActivity standNotes = Robolectric.buildActivity(StandNotesActivity.class, list).setup().get();
        standNotes.findViewById(R.id.addNoteButton).performClick();
        // The add button only records the launch, so the test opens the note screen from that
        // intent.
        ActivityController<StandNoteActivity> controller = open(shadowOf(standNotes).getNextStartedActivity());
        StandNoteActivity screen = controller.get();

        NoteDetailAdapter.SelectSpinnerItemByValue((Spinner) row(screen, 2).findViewById(R.id.spinner), "Hazard");
        // Lets work posted after the type selection run before the class is set.
        ShadowLooper.idleMainLooper();
        NoteDetailAdapter.SelectSpinnerItemByValue((Spinner) row(screen, 3).findViewById(R.id.spinner), "SL");
        ((TextView) row(screen, 5).findViewById(R.id.editText1)).setText("Windthrow");
        ShadowLooper.idleMainLooper();
        controller.pause().resume();            // e.g. the screen turned off: the edits stay
        shadowOf(screen).clickMenuItem(R.id.action_save);

        // Saving starts the stand's notes list, which is built from the recorded intent to check
        // the stored row.
        StandNotesActivity listed = Robolectric.buildActivity(StandNotesActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView rows = listed.findViewById(R.id.notes_listView);
        assertEquals(1, rows.getAdapter().getCount());
        Note note = (Note) rows.getAdapter().getItem(0);
        // Checks type, class, text and stand key in one string, so a failure shows all four.
        assertEquals("Hazard SL Windthrow 1", note.NoteType + " " + note.NoteClass + " " + note.Text + " " + note.StandKey);
        Stand stand = DatabaseHelper.getInstance(screen).getStand(1);
        Point at = (Point) notes().getNoteShape(note.NoteKey);
        // A note made from a stand is placed at the stand's easting and northing, which the stand
        // stores as strings.
        assertEquals(Double.parseDouble(stand.getEasting()), at.getX(), 0.001);
        assertEquals(Double.parseDouble(stand.getNorthing()), at.getY(), 0.001);
    }

    @Test
    public void aPhotoIsTakenGeotaggedShownAndRemoved() throws Exception {
        Note note = savedNote();
        ActivityController<StandNoteActivity> controller = open(note);
        StandNoteActivity screen = controller.get();
        ((ListView) screen.findViewById(R.id.note_listView)).performItemClick(row(screen, 7), 7, 0);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        controller.pause();
        NotePhotosActivity photos = Robolectric.buildActivity(NotePhotosActivity.class, request.intent).setup().get();
        // No Play services here: the client reports the failure from its own thread.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            // Polls up to 200 times at 25 ms, 5 s in all, idling each time so a toast posted from
            // the client's thread reaches the main looper.
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // The toast is the app's message for SERVICE_INVALID.
        assertEquals(LocationServiceErrorMessages.getErrorString(photos, ConnectionResult.SERVICE_INVALID), ShadowToast.getTextOfLatestToast());

        // A camera app answers the capture intent with an image in the file it was given.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering a resolver lets the capture intent resolve to an activity, as it would with
        // a camera app installed.
        shadowOf(photos.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // A cancelled capture leaves no photo.
        shadowOf(photos).clickMenuItem(R.id.action_new_photo);
        shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // After the cancel, the stored path is cleared and no file remains in Notes/Photos.
        assertEquals("", notes().getNote(note.NoteKey).PhotoLocation0);
        assertEquals(0, new File(data.geoMaster, "Notes/Photos").list().length);
        shadowOf(photos).clickMenuItem(R.id.action_new_photo);
        ShadowActivity.IntentForResult capture = shadowOf(photos).getNextStartedActivityForResult();
        // The capture intent names the output file the camera should write.
        assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The photo path is stored on the note before the capture returns.
        String path = notes().getNote(note.NoteKey).PhotoLocation0;
        // Writes a small JPEG where the camera would have saved its image.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
        // A fix is delivered before the result so the photo can be geotagged when it arrives.
        photos.onLocationChanged(NewNoteTest.fix(X, Y, 5));
        shadowOf(photos).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        ExifInterface exif = new ExifInterface();
        exif.readExif(path, ExifInterface.Options.OPTION_ALL);
        // The returned photo carries a GPS latitude in its EXIF data.
        assertNotNull(exif.getTag(ExifInterface.TAG_GPS_LATITUDE));
        ListView list = photos.findViewById(R.id.photos_listView);
        list.performItemClick(null, 0, 0);
        // Tapping the first photo starts the viewer, built here from the recorded intent.
        NotePhotoActivity view = Robolectric.buildActivity(NotePhotoActivity.class, shadowOf(photos).getNextStartedActivity()).setup().get();
        assertNotNull(((ImageView) view.findViewById(R.id.photo_imageview)).getDrawable());
        // The viewer offers no delete (that is done on the photos screen).
        RoboMenu menu = new RoboMenu(view);
        view.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());

        // Back on the note screen the photo is counted, and saving the note keeps it.
        shadowOf(photos).clickMenuItem(android.R.id.home);
        shadowOf(screen).receiveResult(request.intent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        controller.resume();
        ShadowLooper.idleMainLooper();
        // The photos row now counts one photo.
        assertEquals("Photos (1)", ((TextView) row(screen, 7).findViewById(R.id.text)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals(path, notes().getNote(note.NoteKey).PhotoLocation0);

        // A fresh photos screen built from the same request shows the saved photo.
        photos = Robolectric.buildActivity(NotePhotosActivity.class, request.intent).setup().get();
        list = photos.findViewById(R.id.photos_listView);
        // A long click on the first photo selects it for the delete action.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(photos).clickMenuItem(R.id.action_delete_photo);
        assertFalse(new File(path).exists());
        // Deleting removes the file, clears the note's path and empties the list.
        assertEquals("", notes().getNote(note.NoteKey).PhotoLocation0);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aNoteWithFivePhotosOffersNoSixth() {
        Note note = savedNote();
        for (int i = 0; i < 5; i++)
            note.addPhoto("/p" + i + ".jpg");
        // The photos screen reads the note from the service, so the photos must be stored first.
        notes().updateNote(note);
        NotePhotosActivity photos = Robolectric.buildActivity(NotePhotosActivity.class,
                new Intent().putExtra("StandNoteID", note.NoteKey.toString())).setup().get();
        RoboMenu menu = new RoboMenu(photos);   // a menu made after onResume
        photos.onCreateOptionsMenu(menu);
        // With five photos the new-photo action is disabled.
        assertFalse(menu.findItem(R.id.action_new_photo).isEnabled());
    }

    @Test
    public void audioIsRecordedAfterThePermissionIsGrantedStoredAndPlayed() {
        Note note = savedNote();
        // With the permission denied, the record button must ask for it instead of recording.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<StandNoteActivity> controller = open(note);
        StandNoteActivity screen = controller.get();
        row(screen, 9).findViewById(R.id.recordAudioButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // Android shows its permission dialog over the screen and hands the grant back.
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        // After one simulated second the timer shows the recording under a second old.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView audioText = row(screen, 9).findViewById(R.id.audioDetailTextView);
        assertTrue(audioText.getText().toString().startsWith("Recording 0:0"));
        File[] recorded = new File(data.geoMaster, "Notes/Audio").listFiles();
        // Registers a 3000 ms duration for the recorded file so the shadow player can prepare it;
        // the second tap stops recording and shows 0:03.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded[0].getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(screen, 9).findViewById(R.id.recordAudioButton).performClick();
        assertEquals("Duration 0:03", audioText.getText().toString());
        shadowOf(screen).clickMenuItem(R.id.action_save);
        // Saving stores the recording's path on the note.
        assertEquals(recorded[0].getPath(), notes().getNote(note.NoteKey).AudioLocation);

        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Captures the shadow of the player the screen creates, so its state can be checked after
        // playback.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        row(screen, 9).findViewById(R.id.playAudioButton).performClick();
        // While playing, the stop button is enabled.
        assertTrue(row(screen, 9).findViewById(R.id.stopAudioButton).isEnabled());
        // Four seconds passes the 3 s length, so playback completes and the player ends in END.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(4));   // played to its end: released
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }

    @Test
    public void aDeniedRecordingShowsTheMicrophoneAgain() {
        Note note = savedNote();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        StandNoteActivity screen = open(note).get();
        ImageButton record = row(screen, 9).findViewById(R.id.recordAudioButton);
        record.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // A denied result must reset the record button's icon to the microphone.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(R.drawable.ic_action_mic, shadowOf(record.getDrawable()).getCreatedFromResId());
    }

    /** A recorder stopped before it captured anything throws, as a real one does. */
    @Implements(MediaRecorder.class)
    public static class EmptyRecorder extends ShadowMediaRecorder {
        /**
         * Static, so a test can reach the recorder the screen created; each start overwrites it.
         */
        static ShadowMediaRecorder last;
        /**
         * Records itself before starting normally, so the instance is known even though stop fails
         * later.
         */
        @Implementation protected void start() { last = this; super.start(); }
        /**
         * Always fails, as stopping a recorder that captured nothing does.
         */
        @Implementation protected void stop() { throw new RuntimeException("stop failed."); }
    }

    /** A recorder whose microphone is busy cannot start. */
    @Implements(MediaRecorder.class)
    public static class BusyRecorder extends EmptyRecorder {
        /**
         * Records itself and then fails, so the test can still check that the recorder was
         * released.
         */
        @Implementation protected void start() { last = this; throw new IllegalStateException("busy"); }
    }

    static TextView audioAfterTaps(Note note, int taps) {
        // Grants the permission up front so the first tap records without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StandNoteActivity screen = open(note).get();
        for (int i = 0; i < taps; i++)
            row(screen, 9).findViewById(R.id.recordAudioButton).performClick();
        // Three simulated seconds let the recording timer run before the text is read.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return row(screen, 9).findViewById(R.id.audioDetailTextView);
    }

    @Test
    @Config(shadows = EmptyRecorder.class)
    public void aRecordingStoppedAtOnceIsDropped() {
        // Two taps start and at once stop the recording; the failed stop must still release the
        // recorder and leave no audio file.
        audioAfterTaps(savedNote(), 2);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, EmptyRecorder.last.getState());
        assertEquals(0, new File(data.geoMaster, "Notes/Audio").list().length);
    }

    @Test
    @Config(shadows = BusyRecorder.class)
    public void aRecorderThatCannotStartStopsItsTimerAndIsReleased() {
        // A recorder that fails to start leaves the audio text empty, so no timer kept running.
        assertEquals("", audioAfterTaps(savedNote(), 1).getText().toString());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, EmptyRecorder.last.getState());
    }

    @Test
    public void deleteRemovesTheNoteAndItsFiles() throws Exception {
        Note note = savedNote();
        // Real files are made so the test can check that deleting the note removes them.
        File photo = new File(data.geoMaster, "Notes/Photos/p.jpg"), audio = new File(data.geoMaster, "Notes/Audio/a.mp4");
        photo.getParentFile().mkdirs();
        audio.getParentFile().mkdirs();
        assertTrue(photo.createNewFile() && audio.createNewFile());
        note.PhotoLocation0 = photo.getPath();
        note.AudioLocation = audio.getPath();
        // Stores the paths on the note before opening it, since the screen reads the stored note.
        notes().updateNote(note);

        StandNoteActivity screen = open(note).get();
        // The heading names the shape and its NZTM coordinates, cut to whole units.
        assertTrue(((TextView) row(screen, 0).findViewById(R.id.textSeparator)).getText().toString()
                .startsWith("Point Note [ NZTM " + (int) X + " " + (int) Y));
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        // Confirms the delete dialog; the note is removed only after that.
        answerYes();
        assertNull(notes().getNote(note.NoteKey));
        assertFalse(photo.exists() || audio.exists());
        // After deleting, the screen returns to the map.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backWithChangesAsksToSaveAndAStandNoteOpensItsStand() {
        MainActivityStartTest.start();
        Intent add = new Intent(RuntimeEnvironment.getApplication(), StandNoteActivity.class)
                .putExtra(StandNotesActivity.STAND_KEY_EXTRA, 2).putExtra(StandNoteActivity.SENDING_ACTIVITY_EXTRA, 0);
        StandNoteActivity screen = open(add).get();
        assertEquals("TUI/12/2", screen.getSupportActionBar().getTitle());
        screen.onBackPressed();
        // Back with unsaved changes only asks; the screen finishes after the answer.
        assertFalse(screen.isFinishing());
        answerYes();
        assertTrue(screen.isFinishing());
        List<Note> saved = notes().getStandNotes(2);
        // Answering yes stored the note under stand 2.
        assertEquals(1, saved.size());

        screen = open(saved.get(0)).get();
        assertEquals("TUI/12/2", screen.getSupportActionBar().getTitle());
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        // A note tied to a stand offers the go-to-parent action.
        assertTrue(menu.findItem(R.id.action_goto_parent).isVisible());
        shadowOf(screen).clickMenuItem(R.id.action_goto_parent);
        // Going to the parent opens StandActivity for stand 2.
        assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra(StandActivity.STAND_KEY_EXTRA, -1));
    }
}
