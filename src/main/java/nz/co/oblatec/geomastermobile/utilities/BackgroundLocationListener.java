/*
 * Receives GPS fixes and handles each one in two ways. It appends a CSV line to a file on external
 * storage at most once per interval, and it passes every non-null fix to the
 * BackgroundGPSTrackLogger. Running distance and last position are shared between
 * onLocationChanged and stopRunning. The thread itself does no work:
 * BackgroundLocationListenerHolder requests updates with this object and then starts it, and run
 * only sleeps until stopRunning clears isRunning.
 */
package nz.co.oblatec.geomastermobile.utilities;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

//sub class that listens for GPS updates
public class BackgroundLocationListener extends Thread implements LocationListener {

    //tag name for logging.
    private static final String TAG = "BGLocationListener";

    private Context ctx;

    private boolean isRunning;

    private int interval;

    /**
     * Position of the last CSV save; 0.0,0.0 means there is no previous fix, so no distance is
     * added for the next one.
     */
    private double lastlat;
    private double lastlng;
    /**
     * Running total in km of calcDistance between CSV-saved fixes.
     */
    private double lastdist;

    /**
     * Time of the last CSV save; null until the first fix, so that fix is always saved.
     */
    private Date lastTime = null;

    private long count = 0;

    private LocationManager locationManager;

    //added for debugging
    private DecimalFormat df;

    //The activity that started logging
    private Activity activity;

    /**
     * May be null, in which case fixes only go to the CSV file.
     */
    private BackgroundGPSTrackLogger mLogger;

    public BackgroundLocationListener(Activity activity, LocationManager locationManager, Context ctx, int interval,
            BackgroundGPSTrackLogger logger) {
        initLocationListener(activity, locationManager, ctx, interval, logger);
    }

    /**
     * Same as the other constructor but with a null activity.
     */
    public BackgroundLocationListener(LocationManager locationManager, Context ctx,
                                      int interval, BackgroundGPSTrackLogger logger) {
        initLocationListener(null, locationManager, ctx, interval, logger);
    }

    private void initLocationListener(Activity activity, LocationManager locationManager, Context ctx,
                                      int interval, BackgroundGPSTrackLogger logger) {
        this.activity = activity;
        this.locationManager = locationManager;
        this.ctx = ctx;
        this.interval = interval;
        this.count = 0;
        // Must be true before start() or run returns at once.
        this.isRunning = true;
        lastlat = 0.0;
        lastlng = 0.0;
        lastdist = 0.0;

        mLogger = logger;

        //added for debugging
        // make sure to use the right . ,
        df = new DecimalFormat("#.############");
        // make sure to use the right . ,
        DecimalFormatSymbols d = df.getDecimalFormatSymbols();
        // Forces '.' as the separator whatever the device locale, so 1.5 formats as "1.5" and not
        // "1,5".
        d.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(d);
    }

    /**
     * The run loop notices the cleared flag within about a second. Clearing the last position
     * means a restarted session adds no distance from an old fix. lastTime is kept, so the next
     * save still waits out the interval.
     */
    public void stopRunning() {
        isRunning = false;
        lastlat = 0.0;
        lastlng = 0.0;
        lastdist = 0.0;
    }

    //when the location listener is a changed because we saw a new location
    public void onLocationChanged(Location loc) {
        if (loc != null) {
            //Save to the csv file at most once per interval
            Date curTime = new Date();
            // Both times are cut to whole seconds before subtracting, and the gap must be strictly
            // greater than interval. With interval 2 and the last save at 10.9 s, a fix at 12.9 s
            // gives 12 - 10 = 2 and is skipped, while one at 13.0 s gives 3 and is saved.
            if (lastTime == null || (curTime.getTime() / 1000 - lastTime.getTime() / 1000) > interval) {
                saveLocation(loc);

                //just for debugging
                double curlat = loc.getLatitude();
                double curlng = loc.getLongitude();
                double curdist = 0.0;
                // A real fix at exactly 0,0 is also treated as no previous position.
                if (lastlat != 0.0 || lastlng != 0.0) {
                    curdist = GISUtils.calcDistance(lastlat, lastlng, curlat, curlng);
                    lastdist += curdist;
                }
                lastlat = curlat;
                lastlng = curlng;
                lastTime = curTime;
            }

            // Runs for every non-null fix, not just once per interval; the logger applies its own
            // accuracy and 1 m filters.
            if (mLogger != null) {
                mLogger.logLocation(loc);
                Log.w(TAG, "Location logged");
            }
        } else {
            //Log that we cannot get a location from the GPS receiver.
            Log.w(TAG, "Location object loc == null, we have no location !");
        }
    }

    /**
     * The updates stay requested while GPS is off, so logging goes on when it is switched on again.
     */
    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Sleeps in one-second steps; an interrupt is swallowed and the loop simply checks isRunning
     * again.
     */
    public void run() {
        while (isRunning) {
            try {
                sleep(1000);
            } catch (Exception e) {
                // Ignore sleep exception
            }
        }
    }

    private boolean saveLocation(Location loc) {
        boolean returnValue = false;
        if (loc == null) {
            Log.w(TAG, "Location object loc == null, we have no location !");
        } else {
            Log.v(TAG, "Received location, saving it...");
            // The file is Constants.LOCALFILENAME at the root of external storage.
            returnValue = saveToLocalStorage(loc,
                    Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + Constants.LOCALFILENAME);
        }
        return returnValue;
    }

    /**
     * Save point to a local file path
     */
    public boolean saveToLocalStorage(Location loc, String localfile) {
        boolean returnValue = true;
        // If external storage is not mounted, returns false without touching the file.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File trackFile = new File(localfile);
                trackFile.createNewFile();
                // Opened in append mode, so each call adds exactly one line and earlier fixes are
                // kept.
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(trackFile, true), 8192)) {
                    bw.write(GISUtils.locationToString(loc));
                    bw.newLine();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                returnValue = false;
            }
        } else {
            returnValue = false;
        }
        return returnValue;
    }
}
