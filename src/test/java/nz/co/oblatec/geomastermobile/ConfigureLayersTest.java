/*
 * Tests the layer configuration in two ways. The first works through the UI: it opens the screen
 * from the map's menu, drags, ticks and slides rows, applies, and checks the layers the map
 * reloads. The second calls RasterMapService and LayerOrderFile directly to see how saved XML
 * configurations and layer.order files are read, reconciled with the files on disk and written
 * back. The helpers turn configs, list rows and map layers into one-line strings, so a whole state
 * is compared in one assertEquals. open, show and apply carry out the result round trip by hand,
 * because Robolectric only records the intent a started activity was sent.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.esri.android.map.Layer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import nz.co.oblatec.geomastermobile.rasterMapDataAccess.MapLayerConfig;
import nz.co.oblatec.geomastermobile.rasterMapDataAccess.RasterMapService;
import nz.co.oblatec.geomastermobile.utilities.LayerOrderFile;
import nz.co.oblatec.geomastermobile.utilities.Storage;
import sampledata.SampleData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Configure layers from the map's menu: reorder, hide, fade, reset, choose the region; the map reloads. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureLayersTest {

    @Rule
    public SampleDataRule data = new SampleDataRule();

    /**
     * The tall screen qualifier lets all four rows be laid out as child views, since rows() and
     * getChildAt only see rows that exist as views.
     */
    @Test
    @Config(qualifiers = "h900dp")
    public void reorderHideFadeAndChooseTheRegionReloadTheMap() {
        MainActivity main = MainActivityStartTest.start();
        ApplicationState app = (ApplicationState) main.getApplication();

        // The returned intent is the one that builds the configure screen and later carries its
        // result back.
        ShadowActivity.IntentForResult started = open(main);
        Activity configure = show(started);
        ListView list = (ListView) configure.findViewById(R.id.layers_ListView);
        // Rows run from the map's top layer down. The two Patches rows are the feature table and
        // the tile package, in the same order describe shows in the next test.
        assertEquals("Patches Settings Patches Topo", rows(list));
        // Reset stays disabled until something has been edited.
        assertFalse(configure.findViewById(R.id.reset_button).isEnabled());
        // Drag Topo from the bottom row to the top, over each row on the way.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        // The pointer moves to the middle of rows 2, 1 and 0 in turn, and the looper is idled
        // after each move so the list can swap rows as the drag passes them.
        for (int to = 2; to >= 0; to--) {
            View row = list.getChildAt(to);
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, row.getTop() + row.getHeight() / 2f, 0));
            ShadowLooper.idleMainLooper();
        }
        // ACTION_UP drops the dragged row.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        // Topo is now on top and the other three have each moved down one row.
        assertEquals("Topo Patches Settings Patches", rows(list));
        // Row 2 is now Settings, so this click hides that layer.
        list.getChildAt(2).findViewById(R.id.visibilityCheckBox).performClick();
        ((SeekBar) list.getChildAt(3).findViewById(R.id.opacitySeekBar)).setProgress(65);
        ((SeekBar) list.getChildAt(0).findViewById(R.id.opacitySeekBar)).setProgress(0);
        // Setting Topo's opacity to zero also clears its visibility tick.
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.visibilityCheckBox)).isChecked());
        // apply delivers the result to MainActivity, which rebuilds its layers.
        apply(main, started, configure);

        // The map lists layers from the bottom up, so the rows come out reversed above the
        // basemap: row 3 is Patches at 0.65, row 2 is Settings (hidden), row 1 is Patches and row
        // 0 is Topo (hidden, 0.0).
        assertEquals("Basemap 1.0, Patches 0.65, Settings hidden 1.0, Patches 1.0, Topo hidden 0.0", layers(main));
        // After the reload, region 1's feature tables are still held by the application state.
        assertEquals(SampleData.PATCH_TABLE, app.getPatchFeatureTable().getTableName());
        assertEquals(SampleData.SETTING_TABLE, app.getSettingFeatureTable().getTableName());

        // The other region: its layers as its layer.order file sets them; reset undoes an edit.
        started = open(main);
        // Reopening shows the applied order and the 65 slider, which means both were saved.
        configure = show(started);
        list = (ListView) configure.findViewById(R.id.layers_ListView);
        assertEquals("Topo Patches Settings Patches", rows(list));
        assertEquals(65, ((SeekBar) list.getChildAt(3).findViewById(R.id.opacitySeekBar)).getProgress());
        ((Spinner) configure.findViewById(R.id.forestsSpinner)).setSelection(1);
        // Idling lets the spinner's selection callback run so the list reloads for the second
        // region.
        ShadowLooper.idleMainLooper();
        // The second region has only these two tile packages, in the order its layer.order file
        // sets.
        assertEquals("Topo Roads", rows(list));
        ((SeekBar) list.getChildAt(1).findViewById(R.id.opacitySeekBar)).setProgress(50);
        // performClick returns true only when a click listener ran, so reset is now enabled after
        // the opacity edit.
        assertTrue(configure.findViewById(R.id.reset_button).performClick());
        ShadowLooper.idleMainLooper();
        // Reset puts back 80, the opacity the region's order file gives Roads.
        assertEquals(80, ((SeekBar) list.getChildAt(1).findViewById(R.id.opacitySeekBar)).getProgress());
        apply(main, started, configure);

        // The chosen region is stored under CURRENT_BASEMAP_DIRECTORY in the MapState preferences.
        // The empty default makes a missing key fail the comparison.
        assertEquals(SampleData.REGION2, main.getSharedPreferences("MapState", Context.MODE_PRIVATE)
                .getString(Storage.CURRENT_BASEMAP_DIRECTORY, ""));
        // Bottom to top: Roads at 0.8, then Topo hidden as the order file sets it.
        assertEquals("Basemap 1.0, Roads 0.8, Topo hidden 1.0", layers(main));
        // The second region has no patch table, so none is held after the switch.
        assertNull(app.getPatchFeatureTable());
        // The spatial reference of the sample data stays the same across regions.
        assertEquals(SampleData.WKID, app.getCurrentSRID());
        // A fresh screen opens on the second region, which shows the switch was kept.
        assertEquals("Topo Roads", rows((ListView) show(open(main)).findViewById(R.id.layers_ListView)));
    }

    /** A saved configuration keeps its order and flags; files and tables gone are dropped, new files appended. */
    @Test
    public void theSavedConfigurationIsReconciledWithTheFilesOnDisk() throws Exception {
        // nelson is region 1's basemap folder, which holds its tile packages and geodatabase.
        File basemaps = new File(data.geoMaster, "Basemaps"), nelson = new File(basemaps, SampleData.REGION1);
        // Each region's configuration is saved as Configuration/<region>_LayerConfig.xml under the
        // GeoMaster folder.
        File saved = new File(data.geoMaster, "Configuration/" + SampleData.REGION1 + "_LayerConfig.xml");
        RasterMapService service = new RasterMapService(basemaps.getPath(), data.geoMaster.getPath());
        // With no saved file, the defaults list the feature tables first and then the tile
        // packages, and the first read writes them out (checked on the next line).
        List<MapLayerConfig> configs = service.GetLayerConfigs(SampleData.REGION1);
        assertEquals("Patches FeatureTable PATCHES 1.0 Forest.geodatabase, Settings FeatureTable SETTINGS 1.0 Forest.geodatabase, "
                + "Patches TilePackage  1.0 Patches.tpk, Topo TilePackage  1.0 Topo.tpk", describe(configs));
        assertTrue(saved.exists());

        // The list is reversed and its first entry, now Topo, is hidden and faded, so that what is
        // saved differs from the defaults.
        Collections.reverse(configs);
        configs.get(0).Visible = false;
        configs.get(0).LayerOpacity = 0.25f;
        service.SaveLayerConfigs(configs, SampleData.REGION1);
        // Reading back after saving gives the same order, visibility and opacity.
        assertEquals(describe(configs), describe(service.GetLayerConfigs(SampleData.REGION1)));

        // The disk now changes in three ways: one tile package is deleted, one is added, and the
        // geodatabase loses a table.
        assertTrue(new File(nelson, "Patches.tpk").delete());
        Files.copy(new File(nelson, "Topo.tpk").toPath(), new File(nelson, "Rivers.tpk").toPath());
        // The geodatabase is opened as SQLite, and SETTINGS is removed from its GDB_FeatureTables
        // list.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(nelson, "Forest.geodatabase"))) {
            c.createStatement().executeUpdate("DELETE FROM GDB_FeatureTables WHERE TableName = 'SETTINGS'");
        }
        // The saved order and flags survive for entries that still exist. The deleted package and
        // the dropped table are removed, and the new Rivers.tpk is added at the end.
        String expected = "Topo TilePackage  hidden 0.25 Topo.tpk, Patches FeatureTable PATCHES 1.0 Forest.geodatabase, "
                + "Rivers TilePackage  1.0 Rivers.tpk";
        assertEquals(expected, describe(service.GetLayerConfigs(SampleData.REGION1)));
        // The reconciled list is also written back to the saved XML.
        String xml = new String(Files.readAllBytes(saved.toPath()));
        assertTrue(xml.contains("Rivers.tpk") && !xml.contains("Patches.tpk") && !xml.contains("SETTINGS"));

        // An unreadable file is replaced by the defaults.
        Files.write(saved.toPath(), xml.replace("<Opacity>0.25</Opacity>", "<Opacity>quarter</Opacity>").getBytes());
        // An Opacity that does not parse makes the whole file unreadable, so the reconciled order
        // is lost and the defaults come back in default order.
        expected = "Patches FeatureTable PATCHES 1.0 Forest.geodatabase, Rivers TilePackage  1.0 Rivers.tpk, Topo TilePackage  1.0 Topo.tpk";
        assertEquals(expected, describe(service.GetLayerConfigs(SampleData.REGION1)));
        // A second read gives the same list, which shows the defaults written over the bad file
        // read back unchanged.
        assertEquals(expected, describe(service.GetLayerConfigs(SampleData.REGION1)));
    }

    /** layer.order: tags in any case, entries before the first layer and after the root ignored, applied on first load. */
    @Test
    public void theLayerOrderFileIsReadAndAppliedIgnoringCase() throws Exception {
        // A region's layer.order file sits in its basemap folder.
        File basemaps = new File(data.geoMaster, "Basemaps"), order = new File(basemaps, SampleData.REGION2 + "/layer.order");
        // The file tests the reader's tolerance. It has a FileName directly under the root before
        // any Layer, tags in three different cases, Enabled given as TRUE and as yes, and a Layer
        // after the root has closed.
        Files.write(order.toPath(), ("<LayerOrder><FileName>Topo.tpk</FileName>"
                + "<Layer><FileName>roads.TPK</FileName><LayerName>ROADS</LayerName><Opacity>0.3</Opacity><Enabled>TRUE</Enabled></Layer>"
                + "<layer><enabled>yes</enabled><layername>Topo</layername><filename>Topo.tpk</filename><opacity>0.6</opacity></layer>"
                + "</LayerOrder><layer><filename>Other.tpk</filename></layer>").getBytes());
        // Only the two Layer elements inside the root become entries.
        List<MapLayerConfig> entries = new LayerOrderFile(order.getPath()).getLayerOrder();
        assertEquals(2, entries.size());
        // FileName and LayerName are kept exactly as written, and TRUE reads as visible.
        assertEquals("roads.TPK ROADS 0.3 true", entries.get(0).FileName + " " + entries.get(0).LayerName + " "
                + entries.get(0).LayerOpacity + " " + entries.get(0).Visible);
        // Enabled set to yes reads as not visible.
        assertEquals("Topo.tpk Topo 0.6 false", entries.get(1).FileName + " " + entries.get(1).LayerName + " "
                + entries.get(1).LayerOpacity + " " + entries.get(1).Visible);

        // Entries are matched to files on disk regardless of case. The name and file come from the
        // file on disk (Roads.tpk), and the opacity and visibility from the entry.
        RasterMapService service = new RasterMapService(basemaps.getPath(), data.geoMaster.getPath());
        assertEquals("Roads TilePackage  0.3 Roads.tpk, Topo TilePackage  hidden 0.6 Topo.tpk",
                describe(service.GetLayerConfigs(SampleData.REGION2)));
        // A second read, which now follows the first load, gives the same list.
        assertEquals("Roads TilePackage  0.3 Roads.tpk, Topo TilePackage  hidden 0.6 Topo.tpk",
                describe(service.GetLayerConfigs(SampleData.REGION2)));
    }

    /** An order file that names a layer twice; a configuration folder that cannot be made keeps the defaults. */
    @Test
    public void aRepeatedOrderEntryOrAnUnwritableConfigurationStillGivesTheLayers() throws Exception {
        // The same Topo Layer element is written twice before Roads.
        File basemaps = new File(data.geoMaster, "Basemaps"), order = new File(basemaps, SampleData.REGION2 + "/layer.order");
        String topo = "<layer><filename>Topo.tpk</filename><layername>Topo</layername><opacity>1.0</opacity><enabled>false</enabled></layer>";
        Files.write(order.toPath(), ("<layerorder>" + topo + topo + "<layer><filename>Roads.tpk</filename><layername>Roads</layername>"
                + "<opacity>0.8</opacity><enabled>true</enabled></layer></layerorder>").getBytes());
        // The repeated entry gives only one Topo, and Roads follows it.
        assertEquals("Topo TilePackage  hidden 1.0 Topo.tpk, Roads TilePackage  0.8 Roads.tpk",
                describe(new RasterMapService(basemaps.getPath(), data.geoMaster.getPath()).GetLayerConfigs(SampleData.REGION2)));
        // With a GeoMaster path that does not exist, the order file is not applied: both packages
        // come back visible at 1.0 in default order, and no exception is thrown.
        assertEquals("Roads TilePackage  1.0 Roads.tpk, Topo TilePackage  1.0 Topo.tpk",
                describe(new RasterMapService(basemaps.getPath(), new File(data.geoMaster, "Missing").getPath()).GetLayerConfigs(SampleData.REGION2)));
    }

    /**
     * Each config becomes one string: name, layer type, table name, "hidden " when not visible,
     * opacity, and the file's bare name. Tile packages have an empty table name, which is why
     * their strings show two spaces.
     */
    private static String describe(List<MapLayerConfig> configs) {
        StringBuilder s = new StringBuilder();
        for (MapLayerConfig c : configs)
            s.append(s.length() > 0 ? ", " : "").append(c.LayerName + " " + c.MapLayerType + " " + c.TableName + " "
                    + (c.Visible ? "" : "hidden ") + c.LayerOpacity + " " + new File(c.FileName).getName());
        return s.toString();
    }

    /**
     * Clicks the configure menu item and takes the recorded intent, checking that it targets
     * ConfigureLayersActivity.
     */
    private static ShadowActivity.IntentForResult open(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_configure_layers);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConfigureLayersActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /**
     * Builds the configure screen from that intent and idles the looper so anything it posted has
     * run and the list is filled.
     */
    private static Activity show(ShadowActivity.IntentForResult started) {
        Activity configure = Robolectric.buildActivity(ConfigureLayersActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        return configure;
    }

    /**
     * Clicks apply, checks that the screen is finishing, then hands its result code and intent to
     * MainActivity as if Android had returned them.
     */
    private static void apply(MainActivity main, ShadowActivity.IntentForResult started, Activity configure) {
        configure.findViewById(R.id.apply_button).performClick();
        assertTrue(configure.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(configure).getResultCode(), shadowOf(configure).getResultIntent());
    }

    /**
     * Reads the layerName text of each row that is laid out, from top to bottom, joined by spaces.
     */
    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            s.append(i > 0 ? " " : "").append(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.layerName)).getText());
        return s.toString();
    }

    /** The map's named layers, bottom to top. */
    static String layers(MainActivity main) {
        StringBuilder s = new StringBuilder();
        for (Layer layer : main.mapView.getLayers())
            if (layer.getName() != null)
                s.append(s.length() > 0 ? ", " : "").append(layer.getName()).append(layer.isVisible() ? " " : " hidden ").append(layer.getOpacity());
        return s.toString();
    }
}
