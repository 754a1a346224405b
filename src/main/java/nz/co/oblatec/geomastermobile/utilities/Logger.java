/*
 * Static logging helpers that write to logcat and append timestamped lines to one text file in the
 * root of external storage. The e variants run only when the tag is loggable at ERROR, and they
 * write to the file only if logcat reports bytes written. The v variants skip logcat and the level
 * check and always write to the file. logToFile creates the file if needed, appends one line, then
 * asks the media scanner to index it. clearLog deletes the file.
 */
package nz.co.oblatec.geomastermobile.utilities;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**

 Usage (in your activity):
 // Log an error in a method of your activity
 Logger.e(this, TAG, "This is the message that will be logged");
 // Log an exception in a method of your activity
 Logger.e(this, TAG, "This is the message that will be logged", new Exception());
 */

public class Logger {
    // Log error
    public static void e(Context context, String TAG, String logMessage) {
        if (!android.util.Log.isLoggable(TAG, android.util.Log.ERROR))
            return;
        // Log.e returns the number of bytes written, so a positive value means logcat accepted the
        // entry.
        if (android.util.Log.e(TAG, logMessage) > 0) {
            logToFile(context, TAG, logMessage);
        }
    }

    // Log exeption
    public static void e(Context context, String TAG, String logMessage, Throwable exception) {
        if (!android.util.Log.isLoggable(TAG, android.util.Log.ERROR))
            return;
        if (android.util.Log.e(TAG, logMessage, exception) > 0) {
            // The stack trace goes on the lines after the message, separated by CRLF to match the
            // line endings used in the file.
            logToFile(context, TAG, logMessage + "\r\n" + android.util.Log.getStackTraceString(exception));
        }
    }


    public static void v(Context context, String TAG, String logMessage) {
        logToFile(context, TAG, logMessage);
    }

    // Log exeption
    public static void v(Context context, String TAG, String logMessage, Throwable exception) {
        logToFile(context, TAG, logMessage + "\r\n" + android.util.Log.getStackTraceString(exception));
    }

    private static String getDateTimeStamp() {
        Date dateNow = Calendar.getInstance().getTime();
        // The stamp is day/month/two-digit year with 24-hour time to the minute, so entries within
        // the same minute share a stamp.
        SimpleDateFormat formatter =  new SimpleDateFormat("dd/MM/yy HH:mm");
        return formatter.format(dateNow);
    }

    private static void logToFile (Context context, String TAG, String logMessage)
    {
        try {
            File logFile = new File(Environment.getExternalStorageDirectory(), "GeoMasterLog.txt");
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            // Append mode keeps earlier entries, and try-with-resources flushes and closes the
            // writer before the scan.
            try (BufferedWriter out = new BufferedWriter(new FileWriter(logFile, true))) {
                // Each entry is one line: the stamp, the tag in brackets, a colon, then the
                // message.
                out.write(String.format("%1s [%2s]: %3s\r\n", getDateTimeStamp(), TAG, logMessage));
            }

            // Scanning registers the file with the media store so it shows up to other apps and
            // over USB.
            MediaScannerConnection.scanFile(context,
                    new String[] { logFile.toString() }, null,
                    null);

        } catch (IOException e) {
            // Failures, including a failed createNewFile, are reported only to logcat and never
            // reach the caller.
            Log.e("com.example.Logger", "Unable to log exception to file.");
        }
    }

    public static void clearLog() {
        File logFile = new File(Environment.getExternalStorageDirectory(), "GeoMasterLog.txt");

        if (logFile.exists()) {
            // The result of delete is ignored, so a failed delete goes unreported.
            logFile.delete();
        }
    }
}
