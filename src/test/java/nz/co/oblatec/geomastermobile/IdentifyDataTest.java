/*
 * Calls the readers behind identify and the detail screens directly, without the map.
 * DatabaseHelper reads the records database and SpatialDatabase reads GeoMaster.sqlite, both in
 * the sample folder the rule provides. Each test checks found records and also what unknown keys,
 * a missing setting or a missing file give back. That is null, false or an empty string, with
 * nothing thrown.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.HarvestSetting;
import nz.co.oblatec.geomastermobile.DataAccess.SettingID;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialDatabase;
import nz.co.oblatec.geomastermobile.utilities.Storage;
import sampledata.SampleData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The readers identify and the detail screens rest on, on the sample data. */
@RunWith(RobolectricTestRunner.class)
public class IdentifyDataTest {

    @Rule
    public SampleDataRule data = new SampleDataRule();

    /**
     * Storage loads and checks the data sources first, and only then is the shared DatabaseHelper
     * for the test application fetched.
     */
    private DatabaseHelper records() {
        Context context = RuntimeEnvironment.getApplication();
        Storage.getInstance(context).loadAndCheckDataSources();
        return DatabaseHelper.getInstance(context);
    }

    @Test
    public void aPatchIsTakenToItsStandOnlyWhenAStandHoldsIt() throws Exception {
        // The patch is detached before records() opens the database, so it exists but no stand
        // holds it.
        IdentifyTest.detachFromStand(data.geoMaster, SampleData.ONE_PATCH_LINK_KEY);
        DatabaseHelper db = records();

        assertTrue(db.standExistsWithPatchLinkKey(SampleData.PATCH_LINK_KEY));
        assertEquals(SampleData.PATCH_STAND_KEY, db.getStand(SampleData.PATCH_LINK_KEY).getStandKey());
        // A stand is also found by forest, compartment and stand number, and gives the same stand
        // key as the link key does.
        assertEquals(SampleData.PATCH_STAND_KEY, db.getStand("KEA", "5", "1").getStandKey());
        assertFalse(db.standExistsWithPatchLinkKey(SampleData.ONE_PATCH_LINK_KEY));
        assertTrue(db.patchWithLinkKeyExists(SampleData.ONE_PATCH_LINK_KEY));
        // An unknown link key gives false from both existence checks and null from both getters.
        assertFalse(db.standExistsWithPatchLinkKey("KEA-9-9-9"));
        assertFalse(db.patchWithLinkKeyExists("KEA-9-9-9"));
        assertNull(db.getStand("KEA-9-9-9"));
        assertNull(db.getPatchFromLinkKey("KEA-9-9-9"));
        // A stand key with no stand gives an empty title, not null.
        assertEquals("", db.GetStandTitle(99));
    }

    @Test
    public void aSettingIsReadWithAllItsStandsAndWithoutWhatItLacks() {
        DatabaseHelper db = records();
        // The setting is looked up by a SettingID of forest, block, harvest area and setting
        // number.
        HarvestSetting setting = db.getHarvestSetting(new SettingID("TUI", "B1", "HA1", "2"));

        // The setting holds two stands, read with stand key 3 before 1.
        assertEquals(2, setting.stands.size());
        assertEquals(3, setting.stands.get(0).standKey);
        assertEquals(1, setting.stands.get(1).standKey);
        // This setting has no yield, emergency location ID or location, and each has-check reports
        // that.
        assertFalse(setting.hasYield());
        assertFalse(setting.hasEmergencyLocationID());
        assertFalse(setting.hasLocation());
        // Both an unknown setting number and a stand key outside the setting give null.
        assertNull(db.getHarvestSetting("TUI", "B1", "HA1", "9"));
        assertNull(db.getHarvestStand("TUI", "B1", "HA1", "2", 6));
    }

    @Test
    public void spatiaLiteFindsNothingOffTheShapesOrWithoutItsFile() {
        Context context = RuntimeEnvironment.getApplication();
        SpatialDatabase shapes = new SpatialDatabase(context, data.geoMaster.getPath());
        // Off every shape the patch search gives an empty string. Inside a patch but outside any
        // setting, the setting search gives null.
        assertEquals("", shapes.getPatchLinkKeyFromPoint(SampleData.EMPTY_X, SampleData.EMPTY_Y));
        assertNull(shapes.getSettingFromPoint(SampleData.PATCH_X, SampleData.PATCH_Y));

        // Deleting GeoMaster.sqlite shows that a SpatialDatabase over a missing file answers as it
        // does off the shapes, without throwing.
        assertTrue(new File(data.geoMaster, "GeoMaster.sqlite").delete());
        SpatialDatabase none = new SpatialDatabase(context, data.geoMaster.getPath());
        assertEquals("", none.getPatchLinkKeyFromPoint(SampleData.PATCH_X, SampleData.PATCH_Y));
        assertNull(none.getSettingFromPoint(SampleData.SETTING_X, SampleData.SETTING_Y));
    }
}
