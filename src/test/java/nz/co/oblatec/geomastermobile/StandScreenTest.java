/*
 * Robolectric tests that walk the stand screens as a user would: a long press at a point of stand
 * 1 on the started map opens the stand screen, and taps on its list rows or menu items open yield,
 * notes, patches, events and their details. Most steps check the intent or activity that follows
 * and, through assertUp, which screen Up returns to, so one test covers a whole chain of screens.
 * The expected row texts are tied to the data SampleDataRule and SampleData provide, so they
 * change with that data.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import com.esri.core.geometry.Point;

import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.utilities.StringUitls;
import sampledata.SampleData;

import static nz.co.oblatec.geomastermobile.IdentifyTest.answer;
import static nz.co.oblatec.geomastermobile.IdentifyTest.assertRows;
import static nz.co.oblatec.geomastermobile.IdentifyTest.assertUp;
import static nz.co.oblatec.geomastermobile.IdentifyTest.next;
import static nz.co.oblatec.geomastermobile.IdentifyTest.open;
import static nz.co.oblatec.geomastermobile.IdentifyTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The stand screen from a long press: its details, yield, notes, patches and operations. */
@RunWith(RobolectricTestRunner.class)
public class StandScreenTest {

    /**
     * JUnit applies this rule around each test method.
     */
    @Rule
    public SampleDataRule data = new SampleDataRule();

    /** Patch TUI-12-1-1 of stand 1, which has a yield and an emergency location; in no setting. */
    private static final double STAND1_X = 1620700, STAND1_Y = 5421950;
    /**
     * The stand screen's detail list; the tests find its rows by their text, as with the tap on
     * "View Yield".
     */
    private static final int LIST = R.id.stand_detail_listView;

    /**
     * Starts the map and long-presses at stand 1's point; the intent the long press gives must
     * open StandActivity, which is returned.
     */
    private StandActivity standScreen() {
        MainActivity map = MainActivityStartTest.start();
        return open(StandActivity.class, IdentifyTest.longPress(map, STAND1_X, STAND1_Y));
    }

    @Test
    public void theStandScreenShowsTheStandWithItsYieldAndNotes() {
        StandActivity stand = standScreen();
        // The counts in "Patches (2)" and "Notes (0)" match the two patch rows checked in the
        // patch test and the fact that no note has been saved yet.
        assertRows(stand, LIST, "Forest=TUI", "Compartment=12", "Stand=1", "Patches (2)=>", "Notes (0)=>", "Area=50.0 ha",
                "Stocked Area=47.5 ha", "View Yield=>", "Emergency Location ID=EL-101", "Easting=1620750.0", "Date=04/03/2004");
        assertUp(MainActivity.class, stand);

        // "View Yield" is the whole row label, while "Notes (" and "Patches (" below are only its
        // start, so the counts need not be repeated there.
        YieldActivity yield = open(YieldActivity.class, tap(stand, LIST, "View Yield"));
        assertEquals("Stand Yield", yield.getSupportActionBar().getTitle());
        assertRows(yield, R.id.yield_listView, "Yield of TUI/12/1=", "Stocking=410.0 sph", "Pruned=120.5 m\u00B3/ha", "S2=95.3 m\u00B3/ha");
        assertUp(StandActivity.class, yield);

        StandNotesActivity notes = open(StandNotesActivity.class, tap(stand, LIST, "Notes ("));
        assertEquals("Notes of TUI/12/1", notes.getSupportActionBar().getTitle());
        assertUp(StandActivity.class, notes);
    }

    @Test
    public void aStandsNotesListDropsItsDeletedLastNote() {
        MainActivity map = MainActivityStartTest.start();
        // A note typed Weed, Gorse, with no known shape, is saved at stand 1's point, so the
        // stand's notes list starts with one row.
        Note note = ManageNotesEmailTest.note("Weed", "Gorse", Note.JSONShapeType.UNKNOWN, Note.JSONShapeSource.UNKNOWN, 1);
        NewNoteTest.notes().saveNewNote(new Point(STAND1_X, STAND1_Y), note);
        // The list is built by hand rather than through the stand screen so the test holds its
        // controller and can pause and resume it around the note screen.
        ActivityController<StandNotesActivity> list = Robolectric.buildActivity(StandNotesActivity.class,
                new Intent(map, StandNotesActivity.class).putExtra("StandKey", 1)).setup();
        ListView rows = list.get().findViewById(R.id.notes_listView);
        // Tapping row 0 starts the note screen; pausing the list next mirrors the platform, which
        // pauses it while another screen is in front.
        rows.performItemClick(null, 0, 0);
        list.pause();
        StandNoteActivity screen = NoteScreenTest.open(next()).get();
        // Delete asks for confirmation, answered yes; after resuming, with its only note gone, the
        // list is expected to have no adapter at all rather than an empty one.
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        NoteScreenTest.answerYes();
        list.resume();
        assertNull(rows.getAdapter());
    }

    @Test
    public void theStandsPatchListOpensAPatchWithUpBackToTheList() {
        StandActivity stand = standScreen();
        StandPatchesActivity patches = open(StandPatchesActivity.class, tap(stand, LIST, "Patches ("));
        // Each patch shows 25.00 ha, together the stand's 50.0 ha area; "=>>" ends the rows that
        // open a patch.
        assertRows(patches, R.id.stand_patches_listView, "Stand=1", "1  (25.00 ha) =>>", "2  (25.00 ha) =>>");

        Intent opened = tap(patches, R.id.stand_patches_listView, "2  (");
        // The intent is checked before it is opened: TUI-12-1-2 joins forest TUI, compartment 12,
        // stand 1 and patch 2.
        assertEquals(".PatchActivity LinkKey=TUI-12-1-2 Sender=1", answer(opened));
        PatchActivity patch = open(PatchActivity.class, opened);
        assertRows(patch, R.id.patch_detail_listView, "Patch=2", "Stand=TUI/12/1", "Patch Class=Non-Productive", "NSA=0.00 ha");
        assertUp(StandPatchesActivity.class, patch);
    }

    @Test
    public void aStandWithOnePatchOpensItHalfASecondAfterItsPatchList() {
        MainActivity map = MainActivityStartTest.start();
        // Uses the sample stand that has a single patch, keyed by the
        // StandActivity.STAND_KEY_EXTRA extra.
        Intent list = new Intent(map, StandPatchesActivity.class).putExtra(StandActivity.STAND_KEY_EXTRA, SampleData.ONE_PATCH_STAND_KEY);
        open(StandPatchesActivity.class, list);
        // Advances the main looper's clock by 500 ms and runs what falls due, so a patch opened
        // after a delay of up to half a second shows up as the next intent.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(".PatchActivity LinkKey=" + SampleData.ONE_PATCH_LINK_KEY + " Sender=1", answer(next()));
    }

    /** Without a stand key the list is empty; closed within the half second, it opens no patch. */
    @Test
    public void thePatchListWithoutAStandOrClosedAtOnceOpensNothing() {
        MainActivity map = MainActivityStartTest.start();
        // No stand key extra at all: the list must still set up, with zero rows.
        ActivityController<StandPatchesActivity> none = Robolectric.buildActivity(StandPatchesActivity.class,
                new Intent(map, StandPatchesActivity.class)).setup();
        assertEquals(0, IdentifyTest.rows(none.get(), R.id.stand_patches_listView).size());
        none.pause().stop().destroy();
        // Set up and torn down at once, before the clock moves; the 500 ms idle then runs any
        // delayed task, and none may start an activity.
        Robolectric.buildActivity(StandPatchesActivity.class, new Intent(map, StandPatchesActivity.class)
                .putExtra(StandActivity.STAND_KEY_EXTRA, SampleData.ONE_PATCH_STAND_KEY)).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(next());
    }

    @Test
    public void longTextIsCutToTheLengthGiven() {
        // 10 is the whole length kept: the 7 letters of "Radiata" plus "..." make 10 characters.
        assertEquals("Radiata...", StringUitls.limitLength("Radiata pine GF19", 10));
    }

    @Test
    public void theStandsEventsOpenTheirDetails() {
        StandActivity stand = standScreen();
        // Events are reached from the menu, not the list; the title uses TUI/12/1 as the yield
        // screen does.
        shadowOf(stand).clickMenuItem(R.id.action_events);
        StandOperationActivity events = open(StandOperationActivity.class, next());
        assertEquals("Events of TUI/12/1", events.getSupportActionBar().getTitle());
        ListView list = events.findViewById(R.id.opperation_listView);
        // Three events, the third (index 2) a Clearfell; getView builds that row so its type text
        // can be read.
        assertEquals(3, list.getAdapter().getCount());
        TextView type = list.getAdapter().getView(2, null, list).findViewById(R.id.type);
        assertEquals("Clearfell", type.getText().toString());
        assertUp(StandActivity.class, events);

        // Position 2 and id 2 pick that Clearfell, whose detail list starts with its title row.
        list.performItemClick(null, 2, 2);
        StandOperationDetailActivity detail = open(StandOperationDetailActivity.class, next());
        assertRows(detail, R.id.opperation_detail_listView, "Clearfell of Stand TUI/12/1=", "Job Number=J2012",
                "Planned Start Date=03/07/2023", "DBH=28.4 cm", "Operation Area=50.0 ha");
        assertUp(StandOperationActivity.class, detail);
    }
}
