/*
 * Robolectric tests that long-press the sample map at coordinates from SampleData and follow the
 * screens that open. They reuse IdentifyTest's helpers: longPress gives the intent the map
 * started, open builds that activity, tap clicks a list row by its label, assertRows compares
 * label=value rows, and answer turns an intent into the text compared here. Yield rows are also
 * checked across a pause and for a setting that has no record. The results list is driven by touch
 * events, so the same row can be tapped on its body or on its edit button.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sampledata.SampleData;

import static nz.co.oblatec.geomastermobile.IdentifyTest.answer;
import static nz.co.oblatec.geomastermobile.IdentifyTest.assertRows;
import static nz.co.oblatec.geomastermobile.IdentifyTest.assertUp;
import static nz.co.oblatec.geomastermobile.IdentifyTest.longPress;
import static nz.co.oblatec.geomastermobile.IdentifyTest.next;
import static nz.co.oblatec.geomastermobile.IdentifyTest.open;
import static nz.co.oblatec.geomastermobile.IdentifyTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The harvest setting screen and the results list, each reached by a long press on the map. */
@RunWith(RobolectricTestRunner.class)
public class SettingAndResultsTest {

    @Rule
    public SampleDataRule data = new SampleDataRule();

    @Test
    public void theSettingScreenOpensItsStandsAndItsYieldWithUpBackToIt() {
        MainActivity map = MainActivityStartTest.start();
        // At SETTING_X/SETTING_Y the long press opens the setting screen directly, not the results
        // list.
        HarvestSettingActivity setting = open(HarvestSettingActivity.class, longPress(map, SampleData.SETTING_X, SampleData.SETTING_Y));
        int list = R.id.setting_detail_listView;
        // The two stand rows add up to the setting's area: 28 + 14 = 42 ha.
        assertRows(setting, list, "Type=Ground", "Area=42.00 ha", "Skid=S21", "Emergency Location ID=EL-21",
                "View Yield=>", "KEA/3/1 (28.00 ha in setting)=>", "KEA/3/2 (14.00 ha in setting)=>");

        Intent opened = tap(setting, list, "KEA/3/2");
        // The stand row passes the setting's forest, block, harvest area and setting, plus stand
        // key 5.
        assertEquals(".HarvestStandActivity blockExtra=B7 forestExtra=KEA harvestAreaExtra=HA2 settingExtra=A standkeyExtra=5", answer(opened));
        HarvestStandActivity stand = open(HarvestStandActivity.class, opened);
        assertRows(stand, R.id.stand_detail_listView, "Compartment=3", "Stand=2", "Area in Setting=14.00 ha", "Crew=Crew A");
        // Going up from the stand screen returns to the setting screen.
        assertUp(HarvestSettingActivity.class, stand);

        YieldActivity yield = open(YieldActivity.class, tap(setting, list, "View Yield"));
        assertEquals("Setting Yield", yield.getSupportActionBar().getTitle());
        assertRows(yield, R.id.yield_listView, "Yield of KEA/B7/HA2=", "Stocking=400.0 sph", "Pulp=80.0 m\u00B3/ha");
        assertUp(HarvestSettingActivity.class, yield);
    }

    /** The setting's yield is listed once after a pause; a setting not on record shows no rows. */
    @Test
    public void theSettingYieldIsListedOnceAfterAPauseAndNotAtAllForAnUnknownSetting() {
        MainActivityStartTest.start();
        // The intent is built by hand; the sender extra marks it as coming from the harvest
        // settings screen.
        Intent yield = new Intent().putExtra(YieldActivity.SENDER_EXTRA, YieldActivity.SENDER_HarvestSettings)
                .putExtra("forestExtra", "KEA").putExtra("blockExtra", "B7").putExtra("harvestAreaExtra", "HA2");
        // Each activity gets a copy of the base intent, so adding the setting extra for one does
        // not change the other.
        ActivityController<YieldActivity> shown = Robolectric.buildActivity(YieldActivity.class, new Intent(yield).putExtra("settingExtra", "A")).setup();
        int rows = IdentifyTest.rows(shown.get(), R.id.yield_listView).size();
        // Pausing and resuming must not list the rows a second time.
        shown.pause().resume();
        assertEquals(rows, IdentifyTest.rows(shown.get(), R.id.yield_listView).size());

        // Setting "Z" is not on record, so no rows are listed.
        YieldActivity unknown = Robolectric.buildActivity(YieldActivity.class, new Intent(yield).putExtra("settingExtra", "Z")).setup().get();
        assertEquals(0, IdentifyTest.rows(unknown, R.id.yield_listView).size());
    }

    /** Touches the row at this distance from the list's left edge, as a finger does, then clicks it. */
    private static Intent tapResult(ListView list, int position, int x) {
        // The list only sees where the finger went down; DOWN then CANCEL at x records that place
        // without completing a click, and performItemClick then clicks the row.
        long now = SystemClock.uptimeMillis();
        // The arguments are down time, event time, action, x, y = 10 and meta state 0.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x, 10, 0));
        list.performItemClick(null, position, position);
        // next() returns the activity the click started.
        return next();
    }

    @Test
    public void aLongPressOnAPatchSettingAndNoteListsThemAndEachRowOpensItsScreen() {
        MainActivity map = MainActivityStartTest.start();
        // The note's key is read first, because it appears in the expected intents below.
        String note = IdentifyTest.noteAt(map, SampleData.BOTH_X, SampleData.BOTH_Y);
        Intent opened = longPress(map, SampleData.BOTH_X, SampleData.BOTH_Y);
        // BOTH_X/BOTH_Y lie in a patch, a setting and a note, so the results screen receives all
        // three keys.
        assertEquals(".SpatialSearchResultActivity blockExtra=B1 forestExtra=TUI harvestAreaExtra=HA1 linkkey=" + SampleData.ONE_PATCH_LINK_KEY
                + " notekeys=[" + note + "] settingExtra=1", answer(opened));
        SpatialSearchResultActivity results = open(SpatialSearchResultActivity.class, opened);
        ListView list = results.findViewById(R.id.features_listView);
        // Three rows, in order: the patch, the setting and the note, as the taps below show.
        assertEquals(3, list.getAdapter().getCount());
        int width = list.getWidth();
        // The list must have a real layout width, or x = width - 20 would not reach the row's
        // right edge.
        assertTrue(width > 100);

        // At x = 20, the tap lands on the row's body, not on an edit button.
        assertEquals(".StandActivity LinkKey=" + SampleData.ONE_PATCH_LINK_KEY, answer(tapResult(list, 0, 20)));
        assertEquals(".HarvestSettingActivity blockExtra=B1 forestExtra=TUI harvestAreaExtra=HA1 settingExtra=1", answer(tapResult(list, 1, 20)));
        assertEquals(".StandNoteActivity Sender=1 StandNoteID=" + note, answer(tapResult(list, 2, 20)));
        // The edit button at the right edge of a note's row edits its shape on the map.
        assertEquals(".MainActivity EditNote=true NoteKey=" + note, answer(tapResult(list, 2, width - 20)));

        results.findViewById(R.id.cancelButton).performClick();
        assertTrue(results.isFinishing());
        // Cancel finishes the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(results).getResultCode());
    }
}
