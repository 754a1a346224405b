/*
 * Reads an XML layer-order file from the path given at construction and turns it into a list of
 * MapLayerConfig objects, one per layer element. getLayerOrder checks that the file exists, opens
 * a stream, and passes it to the pull-parser loop. The loop starts a new config at each layer
 * start tag and fills it from the child elements filename, layername, opacity and enabled. It
 * appends the config at the layer end tag and stops at the layerorder end tag or at the end of the
 * document. Tag names match regardless of case.
 */
package nz.co.oblatec.geomastermobile.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nz.co.oblatec.geomastermobile.rasterMapDataAccess.MapLayerConfig;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LayerOrderFile {
    private String FileName;


    public LayerOrderFile (String FileName)
    {
        this.FileName = FileName;
    }

    static final String LAYER = "layer";
    static final String LAYERORDER = "layerorder";
    static final String FILENAME = "filename";
    static final String LAYERNAME = "layername";
    static final String OPACITY = "opacity";
    static final String ENABLED = "enabled";
    static final String ORDER = "order";


    public List<MapLayerConfig> getLayerOrder()  throws IOException {

        File file = new File(FileName);

        // A missing file is reported as FileNotFoundException before any stream is opened, so
        // callers can tell it apart from a file that parses to an empty list.
        if (!file.exists()) {throw new FileNotFoundException();}

        FileInputStream in = new FileInputStream(FileName);
        try {
            return readLayerOrderFromStream(in);
        } finally {
            in.close();
        }

    }

    private ArrayList<MapLayerConfig> readLayerOrderFromStream (InputStream in){
        MapLayerConfig WMSLayerOrder = null;
        ArrayList<MapLayerConfig> WMSLayerOrderList = new ArrayList<MapLayerConfig>();
        try {
            boolean done = false;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            // A null encoding lets the parser detect the encoding from the document itself.
            xpp.setInput(in, null);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT && (!done)){
                switch(eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String strName = xpp.getName();
                        // A new layer start tag replaces the current config. Child tags seen
                        // before the first layer are ignored by the null check below.
                        if (strName.equalsIgnoreCase(LAYER)) {
                            WMSLayerOrder = new MapLayerConfig();
                        } else if (WMSLayerOrder != null){
                            if (strName.equalsIgnoreCase(FILENAME)) {
                                WMSLayerOrder.setFileName(xpp.nextText());
                            } else if (strName.equalsIgnoreCase(LAYERNAME)) {
                                WMSLayerOrder.setLayerName(xpp.nextText());
                            } else if (strName.equalsIgnoreCase(OPACITY)) {
                                // The text is parsed as a double and narrowed to float, so "0.75"
                                // becomes 0.75f. Text that is not numeric throws
                                // NumberFormatException, which this method does not catch.
                                WMSLayerOrder.setLayerOpacity((float)Double.parseDouble(xpp.nextText()));
                            } else if (strName.equalsIgnoreCase(ENABLED)) {
                                // Only "true", in any case, gives true. Any other text, including
                                // an empty element, gives false.
                                WMSLayerOrder.setVisbile(Boolean.parseBoolean(xpp.nextText()));
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        String strNameEnd = xpp.getName();
                        if (strNameEnd.equalsIgnoreCase(LAYER)){
                            // The same config object is added once, and the next layer start
                            // creates a fresh one, so list entries never share state.
                            WMSLayerOrderList.add(WMSLayerOrder);
                        } else if (strNameEnd.equalsIgnoreCase(LAYERORDER)){
                            done = true;
                        }
                        break;
                }
                eventType = xpp.next();
            }
        }
        catch (XmlPullParserException ex) {
        } catch (IOException ex) {
        }

        // Parser and I/O errors are swallowed above, so on malformed input the list holds only the
        // layers completed before the error.
        return WMSLayerOrderList;
    }
}
