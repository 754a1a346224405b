package nz.co.oblatec.geomastermobile.utilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

/**
 * Holds one listener and one manager statically, so one logging session exists per process.
 * Starting again stops the previous session first.
 */
public class BackgroundLocationListenerHolder {

    private static final String TAG = "BGLocListenerHolder";

    private static BackgroundLocationListener locationListener;

    private static LocationManager locationManager;

    @TargetApi(23)
    public static void startLogging(Activity activity, Context ctx, int interval, BackgroundGPSTrackLogger logger) {
        stopLogging();
        //starts the location listener and values.
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        locationListener = new BackgroundLocationListener( activity, locationManager, ctx, interval, logger);
        //basically interval is used to work out details relating to the mimimum update
        // times in ms and s from the gps receiver
        int milliseconds = interval * 1000;

        Log.d(TAG, "Requesting location updates for startLogging, every "+ milliseconds + "s.");

        // From API 23 fine location must be granted at runtime. Without it no updates are
        // requested and the thread is not started.
        if (Build.VERSION.SDK_INT >= 23 &&
                ActivityCompat.checkSelfPermission( ctx, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            //Without the permission we cannot request updates
            return;
        }

        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, milliseconds, 0, locationListener);
        //We have a gps receiver - make sure that it runs in its own thread
        locationListener.start();
    }

    /**
     * Acts only when both are set. Clearing locationManager makes a repeated call do nothing.
     */
    public static void stopLogging() {
        if (locationListener != null && locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationListener.stopRunning();
            locationManager = null;
        }
    }

}
