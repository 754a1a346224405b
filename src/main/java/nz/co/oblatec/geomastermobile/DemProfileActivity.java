package nz.co.oblatec.geomastermobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.NotesSpatialDatabase;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialNotesService;
import nz.co.oblatec.geomastermobile.rasterDEMDataAccess.DemLocator;
import nz.co.oblatec.geomastermobile.rasterDEMDataAccess.DemProfileCalculator;
import nz.co.oblatec.geomastermobile.rasterDEMDataAccess.ProfilePoint;
import nz.co.oblatec.geomastermobile.rasterDEMDataAccess.RasterDEMFile;
import nz.co.oblatec.geomastermobile.utilities.Logger;
import nz.co.oblatec.geomastermobile.utilities.Storage;
import nz.co.oblatec.geomastermobile.utilities.UUIDUtils;
import nz.co.oblatec.geomastermobile.utilities.WellKnownText;

/**
 * Shows the elevation profile along a polyline passed in as WKT, one plot series per line segment.
 * The action bar lets the user go back to edit the line or save it as a note with a snapshot
 * image.
 */
public class DemProfileActivity extends AppCompatActivity {

    public static final String PROFILE_LINE_WKT_EXTRA = "ProfilePolylineWKT";

    private String profileWKT;
    private UUID noteID;
    private Polyline profileLine;
    private Point startPoint;
    private Point endPoint;
    private int yAxisMinimum = 0;
    private int yAxisMaximum = 2000;
    private String profileImageName;
    private XYPlot simpleXYPlot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dem_profile);

        loadDemLineFromIntent();

        // Search for the DEM
        String searchDirectory = getSearchDirectoryFromSettings();
        // An empty path means no DEM was found. Only the first and last vertices are used to
        // choose the DEM, so the vertices in between are assumed to fall inside the same file.
        String demPath = DemLocator.LocateDEMContainingPoints(searchDirectory, startPoint, endPoint);

        if (!demPath.equals("")) {
            List<List<ProfilePoint>> profile = getProfile(demPath);
            if (profile != null) {
                // Smoothing runs before the axis bounds are worked out, so the bounds fit the
                // plotted values. The bounds must be set before displayGraph, because the segment
                // break lines are drawn from yAxisMinimum to yAxisMaximum.
                MovingAverageFilterProfile(profile);
                calculateYAxisMinMaxValues(profile);
                displayGraph(profile);
            } else {
                Toast.makeText(getApplicationContext(), "Error generating profile", Toast.LENGTH_LONG).show();
            }
        } else {
            // No DEM found, return to the main activity.
            Intent mainActivity = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and removes any
            // activities above it, rather than stacking a new copy.
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK
            );
            startActivity(mainActivity);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dem_profile, menu);
        return true;
    }

    // -------------------------- PRIVATE METHODS ---------------------------

    private void loadDemLineFromIntent() {
        Intent intent = getIntent();
        profileWKT = intent.getStringExtra(PROFILE_LINE_WKT_EXTRA);
        noteID = UUIDUtils.uuidFromString(intent.getStringExtra("NoteKey"));
        profileLine = WellKnownText.WKTToPolyline(profileWKT);
        startPoint = profileLine.getPoint(0);
        // The end point is the last vertex of path 0, so only the first path of a multi-path line
        // sets the start and end points.
        endPoint = profileLine.getPoint(profileLine.getPathSize(0) - 1);
    }

    private String getSearchDirectoryFromSettings() {
        // Load the settings to find the current basemap
        String searchDirectory = Storage.getInstance(getApplicationContext()).BasemapDirectory();
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("MapState", Context.MODE_PRIVATE);
        String currentBasemapDirectory = preferences.getString("CurrentBasemapDirectory", "");
        // The current basemap folder, read from the "MapState" preferences, is appended below the
        // basemap root.
        searchDirectory += "/" + currentBasemapDirectory;
        return searchDirectory;
    }

    // Iterate through the different line segments in the profile line and generate profile for each.
    private List<List<ProfilePoint>> getProfile(String demPath) {

        List<List<ProfilePoint>> segmentProfiles = new ArrayList<List<ProfilePoint>>(); // List of points make up the profile on each segment of the line.

        RasterDEMFile demFile = null;
        try {
            demFile = new RasterDEMFile(demPath);
            DemProfileCalculator profileCalculator = new DemProfileCalculator(demFile);
            int segment = 0;
            double segmentStartDistance = 0;
            for (segment = 0; segment < profileLine.getSegmentCount(); segment++) {
                List<ProfilePoint> segmentProfile = new ArrayList<ProfilePoint>();
                profileCalculator.setPoints(profileLine.getPoint(segment), profileLine.getPoint(segment + 1));
                profileCalculator.setSegement(segment);
                profileCalculator.setCumulativeDistance(segmentStartDistance);
                try {
                    profileCalculator.calculateProfile();
                    segmentProfile.addAll(profileCalculator.getProfile());
                    // This is advanced only after a successful calculation. Any exception before
                    // that abandons the whole profile.
                    segmentStartDistance = profileCalculator.getCumulativeDistance();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
                segmentProfiles.add(segmentProfile);
            }
        } catch (IOException ex) {
            logError(ex, "getProfile(" + demPath + ")");
            return null;
        }
        return segmentProfiles;
    }

    /*
    Use a 3 point moving average filter to limit noise in the DEM.
    Modify the elevation of each point to be the average of it and the points on either side of it.
    Need to consider the situation where the beginning of the next segment will also need to be used in the calculation.
     */
    private void MovingAverageFilterProfile(List<List<ProfilePoint>> segmentProfiles) {
        if (segmentProfiles == null) return;
        // iterate though each segment in the profile.
        double nextSegmentFirstElevation = 0;
        for (int segmentCount = 0; segmentCount < segmentProfiles.size(); segmentCount++) {
            List<ProfilePoint> currentSegment = segmentProfiles.get(segmentCount);
            double previousRawElevation = 0; // The previous point's elevation before it was averaged.

            // Iterate through all the points in the segment profile
            for (int pointCount = 0; pointCount < currentSegment.size(); pointCount++) {
                double previousPointElevation = currentSegment.get(pointCount).elevation;
                double nextPointElevation = currentSegment.get(pointCount).elevation;
                double currentPointElevation = currentSegment.get(pointCount).elevation;

                // First point needs to check if this is the start of the segment and if not take a point from the previous segment.
                // This presupposes that every segment has probably more than one point.
                if (pointCount > 0) {
                    previousPointElevation = previousRawElevation;
                } else if (pointCount == 0 && segmentCount > 0) {
                    // This is the unaveraged last elevation of the previous segment, cached at the
                    // end of the last pass.
                    previousPointElevation = nextSegmentFirstElevation;
                }

                // Last point needs to check if the current segment is the last segment.
                if (pointCount < currentSegment.size()-1) {
                    // In the middle of the current segment. Can just use the next point.
                    nextPointElevation = currentSegment.get(pointCount + 1).elevation;
                } else if (pointCount == currentSegment.size() - 1 && segmentCount < segmentProfiles.size()-1) {
                    // At the end of a segment with another segment following it.
                    // Next Elevation is the start of the next segment in this case
                    nextSegmentFirstElevation = currentSegment.get(pointCount).elevation; // Cache this before it is averaged during this iteration.
                    nextPointElevation = segmentProfiles.get(segmentCount + 1).get(0).elevation;
                }
                // If on the last point of the last segment, then the next point keeps the same value as the current point.
                double filteredElevation = (previousPointElevation + currentPointElevation + nextPointElevation)/3;
                currentSegment.get(pointCount).elevation = filteredElevation;
                previousRawElevation = currentPointElevation;
            }
        }
    }

    private void calculateYAxisMinMaxValues(List<List<ProfilePoint>> segmentProfiles) {
        double minHeight = Double.MAX_VALUE;
        // Axis bounds are rounded outward to the increment. Example: min 123.4 and max 287.9 span
        // more than 100, so the step is 10 and the axis runs from 120 to 290. A minimum at or
        // below 0 keeps the default of 0, and a maximum at or below 0 keeps the default of 2000.
        double maxHeight = -Double.MAX_VALUE;
        double yAxisIncrement = 5;

        for (List<ProfilePoint> segmentProfile : segmentProfiles) {
            for (ProfilePoint point : segmentProfile) {
                if (point.elevation > maxHeight) {
                    maxHeight = point.elevation;
                }
                if (point.elevation < minHeight) {
                    minHeight = point.elevation;
                }
            }
        }

        if (maxHeight - minHeight > 100) {
            yAxisIncrement = 10;
        }

        // Using the min and max values, round the yAxis values to multiples of the increment.
        if (minHeight > 0) {
            minHeight = Math.floor((minHeight / yAxisIncrement)) * (int) yAxisIncrement;
            yAxisMinimum = (int) minHeight;
        }

        if (maxHeight > 0) {
            maxHeight = Math.ceil((maxHeight / yAxisIncrement)) * (int) yAxisIncrement;
            yAxisMaximum = (int) maxHeight;
        }
    }

    /**
     * Each segment gets its own series so its colour can alternate with its neighbours. A vertical
     * break line is added after every segment except the last.
     */
    private void displayGraph(List<List<ProfilePoint>> segmentProfiles) {
        simpleXYPlot = (XYPlot) findViewById(R.id.mySimpleXYPlot);

        // Add points onto the plot.
        for (int segmentCount = 0; segmentCount < segmentProfiles.size(); segmentCount++) {
            List<ProfilePoint> profile = segmentProfiles.get(segmentCount);
            SimpleXYSeries elevationSeries =
                    new SimpleXYSeries(
                            "Elevation");

            for (ProfilePoint profilePoint : profile) {
                // Prepending reverses the stored order. The drawn line is the same, because each
                // point carries its own distance.
                elevationSeries.addFirst(profilePoint.horozontalDistance, profilePoint.elevation);
            }
            simpleXYPlot.addSeries(elevationSeries, getSeriesFormat(segmentCount));
            // Mark the link between this segment and the next one.
            if (segmentCount < segmentProfiles.size() - 1) {
                addSegmentBreak(profile);
            }
        }
        formatChart();
    }

    /**
     * Draws the break at the last distance of the segment, which is where the next segment starts.
     * It reads the current y-axis bounds, so those must already be calculated.
     */
    private void addSegmentBreak(List<ProfilePoint> profile) {
        // Draw a vertical line from yAxisMin to yAxisMax using the last distance of the segment as the x value.
        double offset = 0.00;
        double xLinkValue = profile.get(profile.size() - 1).horozontalDistance + offset;
        SimpleXYSeries breakSeries =
                new SimpleXYSeries(
                        "Break");
        // Put two points in so can draw a line.
        breakSeries.addFirst(xLinkValue, yAxisMinimum);
        breakSeries.addFirst(xLinkValue, yAxisMaximum);

        simpleXYPlot.addSeries(breakSeries, getBreakFormat());
    }

    private LineAndPointFormatter getBreakFormat() {

        LineAndPointFormatter breakFormat = new LineAndPointFormatter();
        breakFormat.getLinePaint().setColor(Color.rgb(64, 64, 64));
        breakFormat.getLinePaint().setStrokeWidth(3);
        // A zero fill alpha and a null vertex paint leave just the bare vertical line, with no
        // shaded area and no point markers.
        breakFormat.getFillPaint().setAlpha(0);
        breakFormat.setPointLabelFormatter(null);
        breakFormat.setVertexPaint(null);

        return breakFormat;
    }

    // Alternate the segment colours so that they can be distinguished.
    private LineAndPointFormatter getSeriesFormat(int segment) {
        LineAndPointFormatter elevationsFormat = new LineAndPointFormatter();
        elevationsFormat.getLinePaint().setColor(getSegmentColor(segment));
        elevationsFormat.getFillPaint().setColor(Color.rgb(53, 79, 0));
        // The fill is about half transparent (126 of 255), so the ground under the line is shaded
        // but not solid.
        elevationsFormat.getFillPaint().setAlpha(126);
        elevationsFormat.setPointLabelFormatter(null);
        elevationsFormat.setVertexPaint(null);
        return elevationsFormat;
    }

    private int getSegmentColor(int segment) {
        // Even segments are green and odd ones orange, so neighbouring segments always differ.
        if ((segment % 2) != 0) {
            return Color.rgb(232, 150, 12);
        } else {
            return Color.rgb(153, 204, 0);
        }
    }

    private void formatChart() {

        //
        // Setup the YAxis Size
        simpleXYPlot.setRangeBoundaries(yAxisMinimum, yAxisMaximum, BoundaryMode.FIXED);
        simpleXYPlot.getGraphWidget().setPaddingTop(PixelUtils.dpToPix(7));
        simpleXYPlot.getGraphWidget().setPaddingLeft(PixelUtils.dpToPix(25));
        simpleXYPlot.getGraphWidget().setPaddingBottom(PixelUtils.dpToPix(20));
        simpleXYPlot.getGraphWidget().setPaddingRight(PixelUtils.dpToPix(15));

        //
        // Setup the X Axis.
        simpleXYPlot.getGraphWidget().getDomainLabelPaint().setTextSize(PixelUtils.dpToPix(13));
        // The letter m is a literal suffix, so labels show whole metres, such as "250m".
        simpleXYPlot.getGraphWidget().setDomainValueFormat(new DecimalFormat("###m"));
        simpleXYPlot.getGraphWidget().setRangeValueFormat(new DecimalFormat("###m"));
        simpleXYPlot.getGraphWidget().getRangeLabelPaint().setTextSize(PixelUtils.dpToPix(13));


        simpleXYPlot.getLegendWidget().setVisible(false);   // Don't need a legend so hide it.

        // Setup the ticks.
        simpleXYPlot.setTicksPerRangeLabel(3);

        // Set the Range Axis Label properties.
        simpleXYPlot.setRangeLabel("Elevation (m)");
        simpleXYPlot.getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(13));
        simpleXYPlot.getRangeLabelWidget().setHeight(PixelUtils.dpToPix(80));
        simpleXYPlot.getRangeLabelWidget().setWidth(PixelUtils.dpToPix(17));
        simpleXYPlot.getRangeLabelWidget().refreshLayout();

        // Set the Domain Axis Label properties, with left padding on the label.
        simpleXYPlot.setDomainLabel("Horizontal Distance (m)");
        simpleXYPlot.getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(13));
        simpleXYPlot.getDomainLabelWidget().setHeight(PixelUtils.dpToPix(15));
        simpleXYPlot.getDomainLabelWidget().setWidth(PixelUtils.dpToPix(250));
        simpleXYPlot.getDomainLabelWidget().setPaddingLeft(PixelUtils.dpToPix(100));
        simpleXYPlot.getDomainLabelWidget().refreshLayout();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_edit:
                editProfileLine();
                return true;
            case R.id.action_save:
                saveProfileLineAsNote();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveProfileLineAsNote() {
        try {
            // With no existing note, a new note is created with a new snapshot. Otherwise the
            // note's first photo is overwritten and only its shape is updated.
            SpatialNotesService spatialNotesService = ((ApplicationState) getApplication()).getSpatialNotesService();
            if (UUIDUtils.isEmptyUUID(noteID)) {
                // Save the current image without replacing any existing photos.
                File newProfileImage = createProfileImageFile();

                // Take a screen snapshot and save as photo with a unique name.
                Bitmap profileImage = getScreenBitmap();
                // This must come before the note is filled in, because saveImage sets
                // profileImageName, which becomes PhotoLocation0. If the write fails, the field
                // keeps whatever value it had before.
                saveImage(profileImage, newProfileImage);

                // Create a blank note first.
                Note note = new Note();
                note.StandKey = -1;
                note.ShapeType = Note.JSONShapeType.PROFILE.ordinal();
                note.ShapeSource = Note.JSONShapeSource.DRAWN.ordinal();
                note.NoteDate = new java.util.Date().getTime();
                note.Text = "";
                note.PhotoLocation0 = profileImageName;

                spatialNotesService.saveNewNote(profileLine, note);

                // Scanning the file makes the new image show up in the media store.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{newProfileImage.getPath()}, null, null);
                editNote(note.NoteKey);
            } else {
                // Delete any existing profile photos
                File existingPhotoFile = getExistingNotePhoto();

                // If a photo path is recorded but the file is gone, the snapshot is written back
                // to that same path.
                if (existingPhotoFile == null) {
                    // Create a new file if non exists.
                    existingPhotoFile = createProfileImageFile();
                } else if (existingPhotoFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    existingPhotoFile.delete();
                }
                // Take a screen snapshot and save as photo.
                Bitmap profileImage = getScreenBitmap();
                saveImage(profileImage, existingPhotoFile);
                // Update the note shape but don't update the note record.
                spatialNotesService.updateNoteShape(NotesSpatialDatabase.ShapeType.LINE, profileLine, noteID);

                editNote(noteID);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Captures the whole layout, including the chart, from the view's drawing cache.
     */
    private Bitmap getScreenBitmap() {
        // Needs to get a bitmap of the whole screen.
        View viewRoot = findViewById(R.id.screen);
        viewRoot.setDrawingCacheEnabled(true);
        return viewRoot.getDrawingCache();
    }

    private File getExistingNotePhoto() {
        SpatialNotesService spatialNotesService = ((ApplicationState) getApplication()).getSpatialNotesService();
        ArrayList<String> photoCollection = spatialNotesService.getNotePhotos(noteID, NotesSpatialDatabase.ShapeType.LINE);
        String existingPhotoLocation = "";
        // Only the note's first photo is treated as the profile image. Null means the note has
        // none.
        if (photoCollection.size() > 0) {
            existingPhotoLocation = spatialNotesService.getNotePhotos(noteID, NotesSpatialDatabase.ShapeType.LINE).get(0);
        }
        if (!existingPhotoLocation.isEmpty()) {
            return new File(existingPhotoLocation);
        } else {
            return null;
        }
    }

    private void saveImage(Bitmap finalBitmap, File image) {
        try {
            if (image.exists()) //noinspection ResultOfMethodCallIgnored
                image.delete();
            try (FileOutputStream out = new FileOutputStream(image)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            }
            // Set only after the write succeeds. Failures are printed and otherwise ignored.
            profileImageName = image.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private File createProfileImageFile() throws IOException {
        // The name prefix is "Profile_" plus the day plus "_". createTempFile adds a unique part
        // and ".png", and creates the empty file on disk.
        String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String imageFileName = "Profile_" + timeStamp + "_";
        File destinationDirectory = getPhotoNotesDirectory();

        File image = File.createTempFile(
                StandNoteActivity.resolveNameConflict(imageFileName, destinationDirectory),     /* prefix */
                ".png",                                     /* suffix */
                destinationDirectory                        /* directory */
        );

        return image;
    }

    @SuppressLint("SimpleDateFormat")
    private File getPhotoNotesDirectory() {
        Storage storage = Storage.getInstance(getApplicationContext());
        String notesDirectory = storage.StorageDirectory() + "/Notes";
        String photoDirectory = notesDirectory + "/Photos";
        File destinationDirectory = new File(photoDirectory);
        if (!destinationDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            destinationDirectory.mkdirs();
        }
        return destinationDirectory;
    }

    private void editNote(UUID noteKey) {

        Intent editNoteIntent = new Intent(this, StandNoteActivity.class);
        editNoteIntent.putExtra("StandNoteID", noteKey.toString());
        editNoteIntent.putExtra("Sender", StandNoteActivity.SendingActivity.toInteger(StandNoteActivity.SendingActivity.MainActivity));
        startActivity(editNoteIntent);

    }

    /**
     * Returns to MainActivity with the current line and note key, so the line can be edited and
     * profiled again.
     */
    private void editProfileLine() {
        Intent editProfileLine = new Intent(this, MainActivity.class);
        editProfileLine.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK
        );
        editProfileLine.putExtra(PROFILE_LINE_WKT_EXTRA, profileWKT);
        editProfileLine.putExtra("NoteKey", noteID.toString());
        editProfileLine.putExtra("EditNote", true);
        startActivity(editProfileLine);
    }

    private void logError(Exception ex, String location) {
        StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        // The log entry combines the message, the calling location and the full stack trace.
        String errMsg = ex.getMessage() + "\n\n" + location + "\n\n" + errors.toString();
        Logger.v(getApplicationContext(), "DEMProfileActivity", errMsg);
    }

}
