/*
 * The constructor captures whatever default handler is in place at that moment, and the report is
 * later forwarded to that handler. The object must therefore be created before it is installed as
 * the default handler, or it would forward to itself. Reports are appended, so the file
 * accumulates one block per crash.
 */
package nz.co.oblatec.geomastermobile.utilities;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

//	===============================================================================
// The TopExceptionHandler writes a report of an uncaught exception to a file called
//	GeoMasterMobile_ErrorLog.txt in the External Storage Directory and then passes
// the exception on to the default UncaughtExceptionHandler.
//  -----------------------------------------------------------------------------
public class TopExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {

    @SuppressWarnings("FieldCanBeLocal")
    private Activity app = null;
    /**
     * The handler that was the default when this object was built; it receives every exception
     * after logging.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * Holds the Activity only to obtain an application context for the media scan.
     */
    public TopExceptionHandler(Activity app) {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
    }

    public void uncaughtException(Thread t, Throwable e) {

        // The report lists the top-level exception's frames, one per line, each indented by four
        // spaces.
        StackTraceElement[] arr = e.getStackTrace();
        String report = "===============================\n";
        report += String.format("GeoMaster Mobile\n%1s   %2s\n\n",
                getDateTimeStamp(), e.toString());
        report += "--------- Stack trace ---------\n\n";
        for (StackTraceElement anArr : arr) {
            report += "    " + anArr.toString() + "\n";
        }
        report += "-------------------------------\n\n";

        // The cause of the exception, if any, is added with its own stack trace
        report += "--------- Cause ---------\n\n";
        // Only the immediate cause is written; deeper causes in the chain are left out.
        Throwable cause = e.getCause();
        if (cause != null) {
            report += cause.toString() + "\n\n";
            arr = cause.getStackTrace();
            for (StackTraceElement anArr : arr) {
                report += "    " + anArr.toString() + "\n";
            }
        }
        report += "------------End----------------\n\n";
        // A failed write is ignored so that the default handler below is still reached.
        try {
            File file = new File(Environment.getExternalStorageDirectory(),
                    "GeoMasterMobile_ErrorLog.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opened in append mode, so earlier reports are kept.
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
            buf.write(report);
            buf.close();
            //Cause the file to show up in the file explorer
            MediaScannerConnection.scanFile(
                    this.app.getApplicationContext(),
                    new String[]{file.toString()},
                    null, null);
        } catch (IOException ioe) {
        }
        // Always called last, whether or not the file was written.
        defaultUEH.uncaughtException(t, e);
    }

    //    ------------------------------------------------------------------------
    private static String getDateTimeStamp() {
        // Day/month/two-digit year followed by 24-hour time to the minute, using the device's
        // default time zone.
        Date dateNow = Calendar.getInstance().getTime();
        SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yy HH:mm");
        return dateformat.format(dateNow);
    }
}
