package nz.co.oblatec.geomastermobile.utilities;

import android.location.Location;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Track Points in a Polyline to be visualized on an ArcMap layer in the Android App
 */
public class BackgroundGPSTrackLogger {
    //Our Track
    private Polyline mGpsTrackPolyline;

    //Spatial Reference of the map we are logging to
    private SpatialReference mLogSpatialReference;

    //WGS84 Spatial Reference, what we use to record GPS points
    private SpatialReference mWgs84SpatialReference;

    //Flag if tracklog has changed, ie new point added
    private boolean mTrackChanged;

    //Accuracy in metres needed for starting a track
    //After we have started a track any accuracy is accepted
    private double mMinimumStartAccuracy = 15;

    //Last Location that we logged
    private Location mLastGPSLocation;

    //The last location that was ignored because it wasn't accurate enough
    private Location mLastIgnoredGPSLocation;

    //The name of the backup file of the track log
    private String mBackupLogFileName;

    /**
     * Creates an empty track. No point is held, and the backup file is written only once the first
     * point is accepted.
     */
    public BackgroundGPSTrackLogger(SpatialReference logSpatialReference, String backupLogFileName)
    {
        mLogSpatialReference = logSpatialReference;
        mWgs84SpatialReference = SpatialReference.create(SpatialReference.WKID_WGS84);
        mBackupLogFileName = backupLogFileName;
        mLastGPSLocation = null;
        mLastIgnoredGPSLocation = null;
    }

    /**
     * Until one fix is accepted, a fix must report accuracy under mMinimumStartAccuracy metres (12
     * m is taken, 15 m is not). After that, any fix at least 1 metre from the last logged one is
     * added, whatever its accuracy.
     */
    public void logLocation(Location recievedGPSLocation)
    {
        //If this is the first point then we want it to be accurate
        if (mLastGPSLocation == null) {
            if (recievedGPSLocation.getAccuracy() < mMinimumStartAccuracy) {
                addLocationToTrack(recievedGPSLocation);
            } else {
                //Keep it so its accuracy can still be reported
                mLastIgnoredGPSLocation = recievedGPSLocation;
                return;
            }
        }
        else
        {
            //If the old point is more than 1 metre away then add it
            if(recievedGPSLocation.distanceTo(mLastGPSLocation) >= 1) {
                addLocationToTrack(recievedGPSLocation);
            }
        }
    }

    private void addLocationToTrack(Location recievedGPSLocation)
    {
        // The ArcGIS Point takes x then y, so longitude comes before latitude.
        Point logPoint = new Point(recievedGPSLocation.getLongitude(), recievedGPSLocation.getLatitude());
        // The track is kept in the map's spatial reference, so each WGS84 fix is projected before
        // it is added.
        Point pointInLogSpatialReference = (Point) GeometryEngine.project(logPoint, mWgs84SpatialReference,
                mLogSpatialReference);

        // The first accepted point starts the path and later points extend it with lineTo. Either
        // way the changed flag is raised.
        if(mGpsTrackPolyline == null)
        {
            mGpsTrackPolyline = new Polyline();
            mGpsTrackPolyline.startPath(pointInLogSpatialReference);
            mTrackChanged = true;
        }
        else
        {
            mGpsTrackPolyline.lineTo(pointInLogSpatialReference);
            mTrackChanged = true;
        }

        // Clearing the ignored fix makes getLocationAccuracy report this accepted fix from now on.
        mLastGPSLocation = recievedGPSLocation;
        mLastIgnoredGPSLocation = null;

        //Write the track to the backup file
        saveToLocalStorage();
    }

    /**
     * Rewrites the whole file (append is false) with the full track as JSON after every added
     * point. On an IOException the stack trace is printed and false is returned.
     */
    private boolean saveToLocalStorage() {
        boolean returnValue = true;
        try {
            File backupLogFile = new File(mBackupLogFileName);
            backupLogFile.createNewFile();
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(backupLogFile, false))) {
                bw.write(GeometryEngine.geometryToJson(mLogSpatialReference, mGpsTrackPolyline));
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            returnValue = false;
        }
        return returnValue;
    }

    public boolean hasTrackChanged() { return mTrackChanged; }

    public void resetTrackChanged()
    {
        mTrackChanged = false;
    }

    /**
     * Reading clears the changed flag until the next point is added. The returned polyline is the
     * same object that later points keep extending.
     */
    public Polyline getGpsTrack()
    {
        //TODO is there a thread safe way of handling this
        mTrackChanged = false;
        return mGpsTrackPolyline;
    }

    /**
     * Prefers a fix still waiting to start the track, then the last accepted fix. Returns NaN
     * before any fix arrives.
     */
    public float getLocationAccuracy() {
        if (mLastIgnoredGPSLocation != null) {
            return mLastIgnoredGPSLocation.getAccuracy();
        }
        if (mLastGPSLocation != null) {
            return mLastGPSLocation.getAccuracy();
        }
        return Float.NaN;
    }

    /**
     * Does nothing if the file is absent. The track held in memory is kept.
     */
    public void deleteTrackLogBackup() {
        File backupLogFile = new File(mBackupLogFileName);
        if(backupLogFile.exists()) {
            backupLogFile.delete();
        }
    }
}
