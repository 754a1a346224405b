/*
 * Starts the main screen with the sample-data rule built with false, unlike the other start tests.
 * It then checks the latest dialog: it must be showing, have the storage-problem title, and hold
 * at least one message naming GeoMaster. The map must have no layers at all.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Without a GeoMaster folder the start shows the storage message and an empty map. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityNoDataTest {

    @Rule
    public SampleDataRule data = new SampleDataRule(false);

    @Test
    public void startWithoutGeoMasterFolderShowsTheStorageMessage() {
        // The shared start helper builds the activity, runs its started services and drains the
        // main looper, so the dialog already exists.
        MainActivity activity = MainActivityStartTest.start();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Data storage problem", Shadows.shadowOf(dialog).getTitle());
        ListView messages = (ListView) dialog.findViewById(R.id.messages_lv);
        assertTrue(messages.getAdapter().getCount() > 0);
        assertTrue(messages.getAdapter().getItem(0).toString().contains("GeoMaster"));
        // Zero layers means that no basemap or region layer was added at all.
        assertEquals(0, activity.mapView.getLayers().length);
    }
}
