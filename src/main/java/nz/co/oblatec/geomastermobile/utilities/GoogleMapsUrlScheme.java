package nz.co.oblatec.geomastermobile.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

// To check if an application is installed correctly
// you can use "adb shell am start -d <scheme>"
// But for the google navigation there is no way to see if
// the user will go to Play store first OR
// "google.navigation:" - that would show it
// or "geo:22.27750,114.18611?z=17&q=Kwun+Tong" - shows the geo scheme

/**
 * Used to launch Google navigation to a specified latitude and longitude.
 */
public class GoogleMapsUrlScheme {

    //Scheme to directly launch navigation in Google maps app.
    private static final String GOOGLE_MAPS_SCHEME = "google.navigation:";
    //Web url for google maps
    public static final String GOOGLE_MAPS_URL = "https://www.google.com/maps/";

    /**
     * Checks if the latest version of google map has been installed (Google may depricate this scheme in future)
     * @param context The application context used to look through the installed applications
     * @return true if an installed application can handle the navigation scheme
     */
    public static boolean canOpen(Context context){
        // Only asks whether some installed activity can view the bare navigation scheme; nothing
        // is launched.
        Uri mapUrl = Uri.parse(GoogleMapsUrlScheme.GOOGLE_MAPS_SCHEME);
        Intent mapAppIntent = new Intent(Intent.ACTION_VIEW,mapUrl);

        PackageManager packageManager = context.getApplicationContext().getPackageManager();

        //Only activities that accept the default category are returned
        List<ResolveInfo> resolvedIntentList = packageManager.queryIntentActivities(mapAppIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // True when at least one activity matches.
        return  resolvedIntentList.size() > 0;
    }

    /**
     * Builds a web directions address. For example, "10.5" and "20.25" give GOOGLE_MAPS_URL +
     * "dir/?api=1&destination=10.5,20.25". Both strings are inserted as given, and label is not
     * used.
     */
    public static Uri getUriFor(String latitudeString, String longitudeString, String label){
        // Construct Uri scheme for directly launch navigation in Google maps app.
        String mapPath = GoogleMapsUrlScheme.GOOGLE_MAPS_URL + "dir/?api=1&destination=" + latitudeString
                + "," + longitudeString;
        Uri mapUri = Uri.parse(mapPath);

        //TODO how to handle the label

        //Pass the map url as the final path parameter
        return mapUri;
    }
}
