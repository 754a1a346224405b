package nz.co.oblatec.geomastermobile.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Constructs a navigator URL scheme to launch navigator
 */
public class NavigatorURLScheme
{

    private static final String NAVIGATOR_SCHEME_NAME = "arcgis-navigator";

    /**
     * The trailing colon makes Uri.parse read "arcgis-navigator" as the scheme, so canOpen's
     * intent matches an app registered for that scheme alone.
     */
    private static final String NAVIGATOR_SCHEME = NAVIGATOR_SCHEME_NAME + ":";
    private static final String STOP_PARAM = "stop";

    private static final String CHARSET = "UTF-8";

    /**
     * Returns true if Navigator is installed or else false
     *
     * @param context: Current application context
     **/

    public static boolean canOpen(Context context)
    {
        // The bare scheme URI is enough to find any activity registered for the scheme.
        Uri uri = Uri.parse(NAVIGATOR_SCHEME);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        final PackageManager packageManager = context.getApplicationContext()
                .getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, which are the ones an
        // implicit startActivity can reach.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // An empty list means nothing can handle the scheme, so the result is false.
        return list.size() > 0;
    }

    /**
     * Get the URI for Navigator
     * @param x the X coordiante of the destination
     * @param y the y coordinate of the destination
     * @param stopName the name of the destination to be displayed by navigator
     * @return the Navigator URI for the destination
     */

    public static Uri getUriFor(String x, String y, String stopName)
    {
        StringBuilder uri = new StringBuilder(NAVIGATOR_SCHEME);

        uri.append("//").append('?');
        uri.append(STOP_PARAM).append('=');
        uri.append(x).append(',').append(y).append('&');

        uri.append("navigate").append('=').append(true);
        // Null or empty names add no stopname parameter. The name is URL-encoded, spaces becoming
        // '+'.
        if (stopName != null && !stopName.equals("")) {
            uri.append('&').append("stopname").append('=');
            uri.append(encode(stopName));
        }
        return Uri.parse(uri.toString());
    }

    /**
     * URLEncoder turns spaces into '+'. The Uri.encode fallback turns them into %20.
     */
    private static String encode(String str)
    {
        try {
            return URLEncoder.encode(str, CHARSET);
        } catch (UnsupportedEncodingException e) {

        }
        return Uri.encode(str);
    }

}
