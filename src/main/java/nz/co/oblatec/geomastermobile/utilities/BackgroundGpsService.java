package nz.co.oblatec.geomastermobile.utilities;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;

//Records GPS while the GIS App is in the background
public class BackgroundGpsService extends Service {

    /**
     * Handed to bound clients so they can call this service's methods directly.
     */
    public class LocalBinder extends Binder {
        public BackgroundGpsService getService() {
            return BackgroundGpsService.this;
        }
    }

    //TODO make interval = 5 - set to 2 for testing
    // interval in seconds to get the location
    private int update_interval;

    private final static String TAG = "BackgroundGpsService";

    private BackgroundGPSTrackLogger logger;

    private final IBinder mBinder = new LocalBinder();

    private Handler handler = new Handler();

    //Reschedules itself every update_interval seconds
    private Runnable doLogTasks = new Runnable() {
        @Override
        public void run() {
            // Each run reposts itself, so once posted it repeats every update_interval seconds.
            // For example, 2 gives 2000 ms.
            handler.postDelayed(this, update_interval * 1000);
        }
    };

    //variable keeping track of whether we are currently recording
    // or not
    private Boolean isLogging = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "BackgroundGpsService created");
    }

    @Override
    public void onLowMemory() {
        //This mainly a function for debugging
        Log.w(TAG, "Warning: the system reports that it's low on memory.");
    }

    /**
     * START_NOT_STICKY means a killed service is not recreated, so logging does not resume by
     * itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        //TODO change update_interval to be 5 after all is debugged
        update_interval = 2;

        // tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY; //START_STICKY would recreate the service
    }

    @Override
    public void onDestroy() {
        // Stopping here removes location updates so the listener does not outlive the service.
        super.onDestroy();

        //Stop the recording when the service is destroyed
        stopLogging();

        Log.d(TAG, "BackgroundGpsService destroyed");
    }

    /**
     * A call while already logging returns early, so no second logger or listener is created. Each
     * real start makes a fresh logger, so the previous in-memory track is replaced.
     */
    public void startLogging(Activity activity, SpatialReference logSpatialReference, String backupLogFileName) {
        //Stop a double click
        if(isLogging()) {
            Log.d(TAG, "We where already logging!");
            return;
        }

        update_interval = 2;

        //start reading the GPS positions
        logger = new BackgroundGPSTrackLogger(logSpatialReference, backupLogFileName);

        Log.d(TAG, "Calling LocationListenerHolder.startLogging(context,," + update_interval + ")");

        BackgroundLocationListenerHolder.startLogging(activity, getApplicationContext(), update_interval, logger);
        isLogging = true;
    }

    public void stopLogging() {
        if(!isLogging()) {
            Log.d(TAG, "We have already turned off logging!");
            return;
        }

        BackgroundLocationListenerHolder.stopLogging();
        isLogging = false;
    }

    /**
     * These accessors fall back when logging never started: false, nothing, null or NaN.
     */
    public boolean hasGPSTrackChanged() {
        if (logger != null) {
            return logger.hasTrackChanged();
        }
        return false;
    }

    /**
     * Clears the track log's changed flag
     */
    public void resetTrackChanged() {
        if (logger != null) {
            logger.resetTrackChanged();
        }
    }

    /**
     * @return the GPS Track
     */
    public Polyline getGPSTrack() {
        if (logger != null) {
            return logger.getGpsTrack();
        }
        return null;
    }

    /**
     * @return The accuracy of the last ignored point, otherwise of the last accepted point
     */
    public float getLocationAccuracy() {
        if (logger != null) {
            return logger.getLocationAccuracy();
        }
        return Float.NaN;
    }

    public void deleteTrackLogBackup() {
        if(logger != null) {
            logger.deleteTrackLogBackup();
        }
    }

    /**
     * Null-safe unboxing of the Boolean field; null reads as false.
     */
    public Boolean isLogging() {
        return isLogging != null ? isLogging : false;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        //when you bind a service to a context
        // the onBind method is called.
        return mBinder;
    }
}
