/*
 * Robolectric tests of SearchActivity over the sample GeoMaster folder. The helpers open the
 * search screen, read and set its spinners and click its buttons. Every spinner change is followed
 * by idling the main looper, so the spinners below are refilled before they are read. Some tests
 * change the records database through JDBC before the map starts, so the app reads the changed
 * data. The intents the screen starts are checked directly or passed to LocateTest's helpers to
 * check where the map zooms.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import sampledata.SampleData;

import static org.junit.Assert.assertEquals;

/** Search: stands by forest/compartment/stand and settings by forest/block/harvest area/setting. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public SampleDataRule data = new SampleDataRule();

    /**
     * JDBC URL, built by the sample-data generator, for the GeoMaster.db in this test's folder.
     */
    private String records() throws Exception {
        return SampleData.recordsUrl(new File(data.geoMaster, "GeoMaster.db"));
    }

    static SearchActivity openSearch() {
        // setup() takes the activity through create, start and resume; idling then lets posted
        // work, such as filling the spinners, finish before the screen is used.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return search;
    }

    static Spinner spinner(SearchActivity search, int id) {
        return (Spinner) search.findViewById(id);
    }

    /** The spinner's items and, after "|", the selected one. */
    static String items(Spinner spinner) {
        // For example, the items KEA and TUI with KEA selected give "KEA,TUI|KEA".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            text.append(i == 0 ? "" : ",").append(spinner.getAdapter().getItem(i));
        return text.append("|").append(spinner.getSelectedItem()).toString();
    }

    static void select(SearchActivity search, int id, int position) {
        // Idling afterwards runs what the selection triggers, such as refilling the next spinner,
        // before the test reads it.
        spinner(search, id).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    static Intent click(SearchActivity search, int id) {
        search.findViewById(id).performClick();
        // Returns the next activity the screen started, or null if the click started none;
        // emptySettingSpinnersOpenNothing relies on the null.
        return Shadows.shadowOf(search).getNextStartedActivity();
    }

    @Test
    public void searchOpensTheStandWhoseLocateZoomsToAllItsPatches() throws Exception {
        MainActivity map = MainActivityStartTest.start();
        SearchActivity search = openSearch();
        // Position 1 is TUI and then its compartment 14, which gives the TUI/14/1 asserted below;
        // the stand spinner keeps its first item.
        select(search, R.id.forestsSpinner, 1);
        select(search, R.id.compartmentSpinner, 1);

        Intent stand = click(search, R.id.searchButton);
        assertEquals(StandActivity.class.getName(), stand.getComponent().getClassName());
        assertEquals("TUI/14/1", stand.getStringExtra("forestNameExtra") + "/"
                + stand.getStringExtra("compartmentNameExtra") + "/" + stand.getStringExtra("standNameExtra"));

        // Stand 3 = TUI/14/1 has three patches; each is highlighted once.
        Intent sent = LocateTest.locateFrom(StandActivity.class, stand);
        // The stand screen sends stand key 3 to the map.
        assertEquals(3, sent.getIntExtra("StandKey", -1));
        LocateTest.locate(map, sent);
        LocateTest.assertLocated(map, 3, 1621500, 5421000, 1622500, 5422000);
    }

    @Test
    public void zoomToOnTheSettingTabZoomsTheMapToTheSetting() throws Exception {
        MainActivity map = MainActivityStartTest.start();
        SearchActivity search = openSearch();
        ActionBar bar = search.getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        ShadowLooper.idleMainLooper();

        Intent sent = click(search, R.id.zoomToButton);
        // The flags must match exactly; any extra or missing flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, sent.getFlags());
        LocateTest.locate(map, sent);
        LocateTest.assertLocated(map, 1, 1622600, 5421100, 1623500, 5421700);
    }

    @Test
    public void eachSpinnerListsTheChoicesUnderTheOneAboveAndTheLastStandSearchIsRestored() throws Exception {
        try (Connection c = DriverManager.getConnection(records())) {
            // Adds stand 9 in TUI compartment 2, so TUI has a compartment "2" beside "12", and the
            // restore check at the end can tell them apart.
            c.createStatement().execute("INSERT INTO StandDetails (StandKey, Forest, Cpt, Stand) VALUES (9, 'TUI', '2', '1')");
        }
        MainActivityStartTest.start();
        SearchActivity search = openSearch();
        // Initial state: the first forest, KEA, with compartments 3 and 5 and stands 1 and 2, each
        // first item selected.
        assertEquals("KEA,TUI|KEA", items(spinner(search, R.id.forestsSpinner)));
        assertEquals("3,5|3", items(spinner(search, R.id.compartmentSpinner)));
        assertEquals("1,2|1", items(spinner(search, R.id.standSpinner)));
        select(search, R.id.forestsSpinner, 1);
        // The inserted compartment 2 is listed after 12 and 14.
        assertEquals("12,14,2|12", items(spinner(search, R.id.compartmentSpinner)));
        select(search, R.id.compartmentSpinner, 2);
        assertEquals("1|1", items(spinner(search, R.id.standSpinner)));
        // Zoom To on this stand search is what the new search screen at the end must restore.
        click(search, R.id.zoomToButton);

        ActionBar bar = search.getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        ShadowLooper.idleMainLooper();
        // On the setting tab, position 1 again selects TUI.
        select(search, R.id.forestsSpinner, 1);
        assertEquals("B1|B1", items(spinner(search, R.id.blockSpinner)));
        assertEquals("HA1|HA1", items(spinner(search, R.id.harvestAreaSpinner)));
        assertEquals("1,2|1", items(spinner(search, R.id.settingSpinner)));

        // Compartment 2 is restored, not 12, which holds a 2.
        assertEquals("12,14,2|2", items(spinner(openSearch(), R.id.compartmentSpinner)));
    }

    /** Without harvest records the setting spinners are empty: Search and Zoom To open nothing. */
    @Test
    public void emptySettingSpinnersOpenNothing() throws Exception {
        try (Connection c = DriverManager.getConnection(records())) {
            // The HarvestStands table is emptied but kept, so the setting tab is still shown but
            // its spinners have no items.
            c.createStatement().execute("DELETE FROM HarvestStands");
        }
        MainActivityStartTest.start();
        SearchActivity search = openSearch();
        ActionBar bar = search.getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        ShadowLooper.idleMainLooper();
        // Null means the click started no activity.
        assertEquals(null, click(search, R.id.searchButton));
        assertEquals(null, click(search, R.id.zoomToButton));
    }

    @Test
    public void theSettingTabShowsOnlyWhenTheHarvestStandsTableExists() throws Exception {
        MainActivityStartTest.start();
        assertEquals(2, openSearch().getSupportActionBar().getTabCount());

        try (Connection c = DriverManager.getConnection(records())) {
            // Dropping the table, rather than emptying it, removes the setting tab.
            c.createStatement().execute("DROP TABLE HarvestStands");
        }
        // The check is made again when the screen is built, so a new SearchActivity shows only one
        // tab.
        assertEquals(1, openSearch().getSupportActionBar().getTabCount());
    }
}
