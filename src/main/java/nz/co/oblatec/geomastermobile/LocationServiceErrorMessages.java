/*
 * Turns an integer error code into a localized message taken from string resources. getErrorString
 * maps each code from 1 to 11 to its own resource. Any other value, including 0 and negatives,
 * falls back to the unknown-error string. The private constructor keeps the class static-only.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Context;
import android.content.res.Resources;

public class LocationServiceErrorMessages  {
    private LocationServiceErrorMessages(){}; //Utilities class shouldn't be instantiated

    /**
     * The context is used only to reach Resources. For example, code 7 returns the
     * connection_error_network text and code 12 returns the connection_error_unknown text.
     */
    public static String getErrorString(Context context, int errorCode) {
        // This null is overwritten on every branch of the switch, including default.
        String message = null;
        Resources resources = context.getResources();
        switch (errorCode) {
            case 1:
                message = resources.getString(R.string.connection_error_missing);
                break;
            case 2:
                message = resources.getString(R.string.connection_error_outdated);
                break;
            case 3:
                message = resources.getString(R.string.connection_error_disabled);
                break;
            case 4:
                message = resources.getString(R.string.connection_error_sign_in_required);
                break;
            case 5:
                message = resources.getString(R.string.connection_error_invalid_account);
                break;
            case 6:
                message = resources.getString(R.string.connection_error_needs_resolution);
                break;
            case 7:
                message = resources.getString(R.string.connection_error_network);
                break;
            case 8:
                message = resources.getString(R.string.connection_error_internal);
                break;
            case 9:
                message = resources.getString(R.string.connection_error_invalid);
                break;
            case 10:
                message = resources.getString(R.string.connection_error_misconfigured);
                break;
            case 11:
                message = resources.getString(R.string.connection_error_license_check_failed);
                break;

            default:
                message = resources.getString(R.string.connection_error_unknown);
        }
        return message;
    }
}
