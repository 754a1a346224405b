package nz.co.oblatec.geomastermobile.utilities;

/**
 * BackgroundLocationListener appends to LOCALFILENAME. CSV_SEPARATOR joins the fields in
 * GISUtils.locationToString.
 */
public class Constants {

    //Local file name to backup points to memory card
    public final static String LOCALFILENAME = "OpenGeoTracker.csv";

    //The comma separator in a CSV file
    public final static String CSV_SEPARATOR = ",";
}
