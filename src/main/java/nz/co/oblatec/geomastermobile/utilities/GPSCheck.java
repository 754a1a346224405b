package nz.co.oblatec.geomastermobile.utilities;

import android.content.Context;
import android.location.LocationManager;

public class GPSCheck {

    /**
     * True when the GPS location provider is switched on in the device settings.
     */
    public static boolean gpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
