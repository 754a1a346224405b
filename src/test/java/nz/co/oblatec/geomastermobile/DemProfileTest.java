/*
 * Tests the DEM profile end to end. A line is tapped into the map editor and finished, the profile
 * screen charts it from the region's DEM, the chart is saved as a PROFILE note, and that note's
 * line is edited and profiled again. The other tests check the pieces underneath: RasterDEMFile's
 * cell addressing and two-byte decoding, DemProfileCalculator's sampling and running distances,
 * the chart's smoothing and rounded range, and the return to the map when no DEM holds the line. A
 * small hand-made DEM with an XML header gives values that can be worked out by hand. For the
 * sample DEM, cell() rebuilds expected values from SampleData's elevation function.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialNotesService;
import nz.co.oblatec.geomastermobile.rasterDEMDataAccess.DemLocator;
import nz.co.oblatec.geomastermobile.rasterDEMDataAccess.DemProfileCalculator;
import nz.co.oblatec.geomastermobile.rasterDEMDataAccess.ProfilePoint;
import nz.co.oblatec.geomastermobile.rasterDEMDataAccess.RasterDEMFile;
import nz.co.oblatec.geomastermobile.utilities.WellKnownText;
import sampledata.SampleData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** DEM profile of a line: drawn on the map, charted from the region's DEM, saved as a note, edited. */
@RunWith(RobolectricTestRunner.class)
public class DemProfileTest {

    @Rule
    public SampleDataRule data = new SampleDataRule();

    /** Taps the points into the map editor, as the map view hands on single taps, then Done. */
    private static Intent drawAndFinish(MainActivity map, double... xy) {
        // xy holds x, y pairs in map units. Each pair is turned into the screen point the editor
        // expects.
        for (int i = 0; i < xy.length; i += 2) {
            Point screen = map.mapView.toScreenPoint(new Point(xy[i], xy[i + 1]));
            long t = SystemClock.uptimeMillis();
            // The editor's tap handler is called directly with an ACTION_UP event at that screen
            // point.
            map.mapEditor.onSingleTap(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, (float) screen.getX(), (float) screen.getY(), 0));
        }
        // Done starts the profile screen. The test only takes the recorded intent, so each test
        // builds that screen itself.
        Shadows.shadowOf(map).clickMenuItem(R.id.action_finish_edit);
        return Shadows.shadowOf(map).getNextStartedActivity();
    }

    private static DemProfileActivity profile(Intent intent) {
        // setup() takes the activity through create, start and resume, which is where the chart is
        // built.
        return Robolectric.buildActivity(DemProfileActivity.class, intent).setup().get();
    }

    private static XYPlot plot(DemProfileActivity profile) {
        return (XYPlot) profile.findViewById(R.id.mySimpleXYPlot);
    }

    /** The chart's series in the order added: segment, break, segment, ... */
    private static List<XYSeries> series(DemProfileActivity profile) {
        // Every series, including the segment breaks, is drawn by LineAndPointRenderer.
        return plot(profile).getSeriesListForRenderer(LineAndPointRenderer.class);
    }

    /** The sample DEM's stored value of the cell holding (x, y). */
    private static double cell(double x, double y) {
        // Columns count from DEM_LEFT and rows from DEM_TOP downward. The value is the elevation
        // at the cell's centre, rounded to the nearest eighth of a metre, because the file stores
        // eighths.
        double col = Math.floor((x - SampleData.DEM_LEFT) / SampleData.DEM_CELL), row = Math.floor((SampleData.DEM_TOP - y) / SampleData.DEM_CELL);
        return Math.round(SampleData.elevation(SampleData.DEM_LEFT + (col + 0.5) * SampleData.DEM_CELL,
                SampleData.DEM_TOP - (row + 0.5) * SampleData.DEM_CELL) * 8) / 8.0;
    }

    /**
     * A 3 x 2 DEM with 10 m cells, top left (1000, 5020): cell 0 holds the bytes 1, 2 (32.25 m),
     * cell k the bytes k, 0 (k * 256 / 8 m).
     */
    private static File smallDem(File dir) throws Exception {
        // Each cell takes two bytes, high byte first, in eighths of a metre, and cells run row by
        // row. Cell 0 is (1 * 256 + 2) / 8 = 32.25, and cell k is 32k, so cell 1 is 32, cell 4 is
        // 128 and cell 5 is 160.
        File dem = new File(dir, "Small.DEM");
        try (FileOutputStream out = new FileOutputStream(dem)) {
            out.write(new byte[]{1, 2, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0});
        }
        // The header places the 3 x 2 grid of 10 m cells across x 1000 to 1030 and y 5000 to 5020.
        Files.write(new File(dir, "Small.DEM.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RasterProperties>\n"
                + "  <ColumnCount>3</ColumnCount><RowCount>2</RowCount><CellSize>10</CellSize>\n"
                + "  <TopLeftX>1000</TopLeftX><TopLeftY>5020</TopLeftY>\n"
                + "  <BottomRightX>1030</BottomRightX><BottomRightY>5000</BottomRightY>\n</RasterProperties>\n").getBytes("UTF-8"));
        return dem;
    }

    @Test
    public void aDrawnLineGivesTheProfileOfTheDemIsSavedAsANoteAndItsLineEdited() throws Exception {
        MainActivity map = MainActivityStartTest.start();
        // The menu is inflated and prepared by hand so the DEM profile item's visibility can be
        // read.
        RoboMenu menu = new RoboMenu(map);
        map.getMenuInflater().inflate(R.menu.main, menu);
        map.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_dem_profile).isVisible());
        Shadows.shadowOf(map).clickMenuItem(R.id.action_dem_profile);
        // The line runs east to the hill, then to a second point, giving three vertices and two
        // segments.
        Intent intent = drawAndFinish(map, 1621000, SampleData.HILL_Y, SampleData.HILL_X, SampleData.HILL_Y, SampleData.HILL_X, 5422500);
        // The line travels to the profile screen as WKT in an extra.
        Polyline line = WellKnownText.WKTToPolyline(intent.getStringExtra(DemProfileActivity.PROFILE_LINE_WKT_EXTRA));
        assertEquals(3, line.getPointCount());
        assertEquals(SampleData.HILL_X, line.getPoint(1).getX(), 0.01);

        // Each segment: a sample every half cell (10 m) and its end, distances running on along
        // the line, elevations those of the DEM cells under the samples (3-point smoothed).
        DemProfileActivity profile = profile(intent);
        // Two segments give three series: segment, break, segment.
        List<XYSeries> series = series(profile);
        assertEquals(3, series.size());
        double start = 0;
        for (int segment = 0; segment < 2; segment++) {
            Point from = line.getPoint(segment), to = line.getPoint(segment + 1);
            double length = Math.hypot(to.getX() - from.getX(), to.getY() - from.getY());
            XYSeries points = series.get(2 * segment);
            // Samples lie every 10 m plus one at the end. A 23 m segment, for example, gives 0,
            // 10, 20 and 23, which is floor(23 / 10) + 2 = 4 points.
            int count = (int) Math.floor(length / 10) + 2;
            assertEquals(count, points.size());
            for (int i = 0; i < count; i++) {
                // The last sample sits at the segment's full length and not at the next 10 m step.
                double d = i == count - 1 ? length : i * 10;
                int at = count - 1 - i;    // the series holds the points in reverse order
                assertEquals(start + d, points.getX(at).doubleValue(), 1e-6);
                // A 2 m tolerance allows for the chart's three-point smoothing, while cell() gives
                // raw values.
                assertEquals(cell(from.getX() + d * (to.getX() - from.getX()) / length, from.getY() + d * (to.getY() - from.getY()) / length),
                        points.getY(at).doubleValue(), 2.0);
            }
            // start carries the distance along, so the next segment's x values continue from where
            // this one ended.
            start += length;
        }
        // Because the series is reversed, index 0 is the first segment's end, which is the hill
        // top at 500 m.
        assertEquals(500.0, series.get(0).getY(0).doubleValue(), 0.1);  // the hill top, the first segment's end
        // The break series sits at the first segment's end, 1000 m along the line.
        assertEquals(1000.0, series.get(1).getX(0).doubleValue(), 0.01); // the segment break
        plot(profile).calculateMinMaxVals();
        // The sampled elevations give a chart range of 300 to 500 m.
        assertEquals(300, plot(profile).getCalculatedMinY().intValue());
        assertEquals(500, plot(profile).getCalculatedMaxY().intValue());

        // Save: a PROFILE note with the line and the chart's PNG, opened in the note screen.
        Shadows.shadowOf(profile).clickMenuItem(R.id.action_save);
        // Save opens the note screen, passing the new note's key as StandNoteID.
        Intent noteIntent = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(StandNoteActivity.class.getName(), noteIntent.getComponent().getClassName());
        UUID key = UUID.fromString(noteIntent.getStringExtra("StandNoteID"));
        SpatialNotesService notes = ((ApplicationState) profile.getApplication()).getSpatialNotesService();
        Note note = notes.getNote(key);
        // The note's ShapeType is stored as the enum's ordinal.
        assertEquals(Note.JSONShapeType.PROFILE.ordinal(), note.ShapeType);
        assertTrue(note.isDEMProfileNote());
        // PhotoLocation0 holds the saved chart image: a Profile_*.png file that starts with the
        // PNG signature.
        File png = new File(note.PhotoLocation0);
        assertTrue(png.getName().startsWith("Profile_") && png.getName().endsWith(".png"));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(Files.readAllBytes(png.toPath()), 4));
        // The note's shape is the three-vertex line that was drawn.
        assertEquals(3, ((Polyline) notes.getNoteShape(key)).getPointCount());
        StandNoteActivity noteScreen = Robolectric.buildActivity(StandNoteActivity.class, noteIntent).setup().get();
        ListView rows = (ListView) noteScreen.findViewById(R.id.note_listView);
        // The first row of the note list is a separator whose heading names the DEM profile.
        TextView heading = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.textSeparator);
        assertTrue(heading.getText().toString(), heading.getText().toString().contains("DEM Profile"));

        // Edit line on the saved note's profile: back on the map with the line in the editor; a
        // vertex added and Done profile the edited line for the same note, and Save updates it.
        intent.putExtra(StandNoteActivity.NOTE_KEY_EXTRA, key.toString());
        // With the note key added, the profile screen belongs to the saved note and offers Edit.
        profile = profile(intent);
        Shadows.shadowOf(profile).clickMenuItem(R.id.action_edit);
        // Edit asks to go back to the map with EDIT_NOTE_EXTRA set.
        Intent back = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra(StandNoteActivity.EDIT_NOTE_EXTRA, false));
        // The intent is delivered by hand. The map loads the note's three vertices into the
        // editor.
        map.onNewIntent(back);
        assertEquals(3, map.mapEditor.getVertices().size());
        // One more tap adds a fourth vertex, and Done passes the note key on.
        Intent again = drawAndFinish(map, 1622500, 5422500);
        assertEquals(key.toString(), again.getStringExtra(StandNoteActivity.NOTE_KEY_EXTRA));
        assertEquals(4, WellKnownText.WKTToPolyline(again.getStringExtra(DemProfileActivity.PROFILE_LINE_WKT_EXTRA)).getPointCount());
        profile = profile(again);
        // Four vertices give three segments and two breaks, so five series.
        assertEquals(5, series(profile).size());
        Shadows.shadowOf(profile).clickMenuItem(R.id.action_save);
        // Save reopens the same note instead of creating a new one.
        assertEquals(key.toString(), Shadows.shadowOf(profile).getNextStartedActivity().getStringExtra("StandNoteID"));
        assertEquals(4, ((Polyline) notes.getNoteShape(key)).getPointCount());
        // The edit updates the shape but keeps the existing image path, and no second note is
        // made.
        assertEquals(png.getPath(), notes.getNote(key).PhotoLocation0);
        assertEquals(1, notes.getAllNotes().size());
    }

    @Test
    public void cellsAreAddressedFromTheTopLeftAndDecodedFromTwoBytes() throws Exception {
        RasterDEMFile dem = new RasterDEMFile(smallDem(data.geoMaster).getPath());
        // 5 m right of and below the top-left corner: column 0, row 0.
        assertEquals(32.25, dem.getValueAtPoint(new Point(1005, 5015)), 0);    // cell 0: (1 * 256 + 2) / 8
        // Just inside cell 1: (1019.9 - 1000) / 10 floors to 1, and (5020 - 5010.1) / 10 floors to
        // 0.
        assertEquals(32.0, dem.getValueAtPoint(new Point(1019.9, 5010.1)), 0);   // cell 1
        // A point on a corner takes the cell to its lower right: column 1, row 1, index 1 * 3 + 1
        // = 4.
        assertEquals(128.0, dem.getValueAtPoint(new Point(1010, 5010)), 0);      // on a corner: cell 4 (row 1, column 1)
        // Column 2, row 1 is index 5, the last cell.
        assertEquals(160.0, dem.getValueAtPoint(new Point(1029, 5001)), 0);      // cell 5, the last
        // y 4995 is row 2, index 6, beyond the six cells stored, and it reads as 0 instead of
        // raising an error.
        assertEquals(0.0, dem.getValueAtPoint(new Point(1005, 4995)), 0);        // past the end of the file
        // The sample region's own DEM agrees with cell() at a point inside a cell near the hill.
        assertEquals(cell(SampleData.HILL_X + 5, SampleData.HILL_Y - 5),
                new RasterDEMFile(new File(data.geoMaster, "Basemaps/" + SampleData.REGION1 + "/" + SampleData.REGION1 + ".DEM").getPath())
                        .getValueAtPoint(new Point(SampleData.HILL_X + 5, SampleData.HILL_Y - 5)), 0);
    }

    @Test
    public void segmentsAreSampledEveryHalfCellPlusTheirEndWithRunningDistances() throws Exception {
        DemProfileCalculator calculator = new DemProfileCalculator(new RasterDEMFile(smallDem(data.geoMaster).getPath()));
        // This segment runs 23 m east along the top row. With 10 m cells, samples fall every 5 m.
        calculator.setPoints(new Point(1001, 5015), new Point(1024, 5015));
        // Distances are counted from the cumulative distance, which starts at 0 here.
        calculator.setCumulativeDistance(0);
        calculator.calculateProfile();
        // Samples at x 1001 and 1006 fall in cell 0, 1011 and 1016 in cell 1, and 1021 and the end
        // at 1024 in cell 2.
        double[] distances = {0, 5, 10, 15, 20, 23}, elevations = {32.25, 32.25, 32, 32, 64, 64};
        List<ProfilePoint> points = calculator.getProfile();
        assertEquals(6, points.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(distances[i], points.get(i).horozontalDistance, 1e-9);
            assertEquals(elevations[i], points.get(i).elevation, 0);
        }
        // Heading south-west (12 m west, 5 m south: 13 m), after the first 23 m.
        calculator.setPoints(new Point(1024, 5015), new Point(1012, 5010));
        // The segment index is copied into every ProfilePoint of the next calculation.
        calculator.setSegement(1);
        // The calculator reuses its cumulative distance, so this segment's distances start at 23.
        calculator.calculateProfile();
        points = calculator.getProfile();
        // floor(13 / 5) + 2 = 4 points, at 0, 5, 10 and 13 m.
        assertEquals(4, points.size());
        // Each 5 m step moves (-60 / 13, -25 / 13). Both inner samples stay in cell 1 of the top
        // row, which is 32 m, and the end point at (1012, 5010) lands on a corner, which is cell 4
        // at 128 m.
        double[][] expected = {{23, 1024, 5015, 64}, {28, 1024 - 60 / 13.0, 5015 - 25 / 13.0, 32},
                {33, 1024 - 120 / 13.0, 5015 - 50 / 13.0, 32}, {36, 1012, 5010, 128}};
        for (int i = 0; i < 4; i++) {
            ProfilePoint p = points.get(i);
            assertArrayEquals(expected[i], new double[]{p.horozontalDistance, p.location.getX(), p.location.getY(), p.elevation}, 1e-9);
            assertEquals(1, p.segment);
        }
        // 23 + 13 = 36.
        assertEquals(36, calculator.getCumulativeDistance(), 1e-9);
    }

    @Test
    public void theChartIsSmoothedAcrossSegmentsAndItsRangeRoundedToFiveMetres() throws Exception {
        MainActivity map = MainActivityStartTest.start();
        // The small DEM is written into region 1's folder, so the profile screen can find it for
        // this line.
        smallDem(new File(data.geoMaster, "Basemaps/" + SampleData.REGION1));
        // The line has the same two segments as the calculator test.
        Intent intent = new Intent(map, DemProfileActivity.class).putExtra(DemProfileActivity.PROFILE_LINE_WKT_EXTRA, "LINESTRING(1001 5015, 1024 5015, 1012 5010)");
        DemProfileActivity profile = profile(intent);
        List<XYSeries> series = series(profile);
        // Raw 32.25, 32.25, 32, 32, 64, 64 | 64, 32, 32, 128: each
        // value averaged with the raw ones before and after it; a segment's end uses the next
        // segment's start, which uses that end.
        double[][] expected = {{32.25, 96.5 / 3, 96.25 / 3, 128 / 3.0, 160 / 3.0, 64}, {160 / 3.0, 128 / 3.0, 64, 96}};
        for (int segment = 0; segment < 2; segment++) {
            XYSeries points = series.get(2 * segment);
            assertEquals(expected[segment].length, points.size());
            for (int i = 0; i < points.size(); i++)
                assertEquals(expected[segment][i], points.getY(points.size() - 1 - i).doubleValue(), 1e-9);
        }
        // The break falls at 23 m, the first segment's length.
        assertEquals(23.0, series.get(1).getX(0).doubleValue(), 1e-9);
        plot(profile).calculateMinMaxVals();
        // The smoothed range of 32 to 96 widens to whole multiples of 5: 30 to 100.
        assertEquals(30, plot(profile).getCalculatedMinY().intValue());
        assertEquals(100, plot(profile).getCalculatedMaxY().intValue());
        // The break line is drawn from 100 at index 0 to 30 at index 1.
        assertEquals(30, series.get(1).getY(1).intValue());   // the break runs over the whole range
        assertEquals(100, series.get(1).getY(0).intValue());
        // A DEM holds this line, so the profile screen does not send the user back to the map.
        assertTrue(Shadows.shadowOf(profile).getNextStartedActivity() == null);
    }

    @Test
    public void aLineWhoseEndsNoDemHoldsReturnsToTheMap() {
        MainActivity map = MainActivityStartTest.start();
        String region = new File(data.geoMaster, "Basemaps/" + SampleData.REGION1).getPath();
        // Region 1 has a DEM and region 2 has none.
        assertTrue(DemLocator.DirectoryContainsDEM(region));
        assertFalse(DemLocator.DirectoryContainsDEM(new File(data.geoMaster, "Basemaps/" + SampleData.REGION2).getPath()));
        // An empty string means no DEM in the folder holds both end points.
        assertEquals("", DemLocator.LocateDEMContainingPoints(region, new Point(SampleData.HILL_X, SampleData.HILL_Y), new Point(1630000, 5421700)));

        Intent intent = new Intent(map, DemProfileActivity.class).putExtra(DemProfileActivity.PROFILE_LINE_WKT_EXTRA,
                "LINESTRING(" + SampleData.HILL_X + " " + SampleData.HILL_Y + ", 1630000 5421700)");
        // When no DEM is found, the screen starts MainActivity at once with clear-top, single-top
        // and new-task flags.
        DemProfileActivity profile = profile(intent);
        Intent back = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, back.getFlags());
        // Nothing is charted in that case.
        assertTrue(plot(profile).getSeriesSet().isEmpty());
    }
}
