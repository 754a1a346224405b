// Stand-in for com.esri.android.map.ags.ArcGISLocalTiledLayer (ArcGIS Runtime SDK 10.2 for
// Android): a tile package on the device. The stand-in .tpk is a Java properties file with the
// keys name, wkid, xmin, ymin, xmax, ymax (the full extent in that WKID) and holds no tiles.
package com.esri.android.map.ags;

import com.esri.android.map.Layer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ArcGISLocalTiledLayer extends Layer {

    /** An unreadable package gives a layer without extent or spatial reference. */
    public ArcGISLocalTiledLayer(String path) {
        super(path);
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        } catch (IOException e) {
            return;
        }
        setName(p.getProperty("name"));
        spatialReference = SpatialReference.create(Integer.parseInt(p.getProperty("wkid").trim()));
        fullExtent = new Envelope(number(p, "xmin"), number(p, "ymin"), number(p, "xmax"), number(p, "ymax"));
    }

    private static double number(Properties p, String key) {
        return Double.parseDouble(p.getProperty(key).trim());
    }
}
