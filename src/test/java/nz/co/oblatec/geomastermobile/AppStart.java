/*
 * Starts the map activity under Robolectric with native graphics and runs the services it started.
 * It then builds a text report of the screen: the title, any open dialog with its message rows,
 * the region, the spatial reference, the extent in whole units, each layer from bottom to top and
 * the number of note graphics. It prints that report. When the window has been laid out it also
 * draws the decor view into a bitmap and writes it to target/screen.png.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.esri.android.map.Layer;
import com.esri.core.geometry.Envelope;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts MainActivity on freshly generated sample data (or, with
 * -DnoData=true, without a GeoMaster folder), prints what the screen shows and saves a PNG of it.
 * Not part of the test run: its name matches no test pattern.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Boolean.getBoolean reads a system property, so the rule is given true and sample data is
     * made unless -DnoData=true is set.
     */
    @Rule
    public SampleDataRule data = new SampleDataRule(!Boolean.getBoolean("noData"));

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so the map view and its
        // layers exist before they are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Services the activity started are run here, and the looper is then idled so their posted
        // results reach the views before the report reads them.
        SampleDataRule.runStartedServices();
        ShadowLooper.idleMainLooper();

        StringBuilder out = new StringBuilder("\n==== GeoMaster Mobile: the map screen ====\n");
        out.append("Title: ").append(activity.getTitle()).append('\n');
        // Only the newest dialog is reported, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog: ").append(org.robolectric.Shadows.shadowOf(dialog).getTitle()).append('\n');
            ListView messages = (ListView) dialog.findViewById(R.id.messages_lv);
            // A null ListView ends the loop before getAdapter is called, which covers a dialog
            // without the messages list.
            for (int i = 0; messages != null && i < messages.getAdapter().getCount(); i++)
                out.append("  ").append(messages.getAdapter().getItem(i)).append('\n');
        }
        out.append("Region: ").append(activity.currentRegion).append('\n');
        out.append("Spatial reference: ").append(activity.mapView.getSpatialReference() == null ? "none"
                : "WKID " + activity.mapView.getSpatialReference().getID()).append('\n');
        // The extent is null until something sets it, and the line is then left out.
        if (activity.mapView.getExtent() != null) {
            Envelope extent = new Envelope();
            activity.mapView.getExtent().queryEnvelope(extent);
            out.append(String.format("Extent: %.0f, %.0f - %.0f, %.0f%n", extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax()));
        }
        out.append("Layers (bottom to top):\n");
        // An unnamed layer is listed by its class's simple name, and a null URL prints as an empty
        // column.
        for (Layer layer : activity.mapView.getLayers())
            out.append(String.format("  %-28s %-8s opacity %.2f  %s%n", layer.getName() == null ? layer.getClass().getSimpleName() : layer.getName(),
                    layer.isVisible() ? "visible" : "hidden", layer.getOpacity(), layer.getUrl() == null ? "" : layer.getUrl()));
        out.append("Note shapes drawn: ").append(activity.notesLayer.getNumberOfGraphics()).append('\n');

        View screen = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, so a window that was never laid out gets no
        // screenshot.
        if (screen.getWidth() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png").getAbsoluteFile();
            // Try-with-resources closes the stream, and PNG is lossless, so the quality argument
            // does not change the output.
            try (FileOutputStream stream = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            out.append("Screenshot: ").append(png).append('\n');
        }
        System.out.println(out);
    }
}
