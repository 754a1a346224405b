package nz.co.oblatec.geomastermobile.utilities;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;

public class FullExtentCalculator {

    /**
     * Tries to find the most detailed intial extent for any map based on if we can find certain map layers.
     * @param mapView the map whose layers are searched
     * @return the full extent of the chosen layer, or null if the map has no layers
     */
    public static Envelope getFullExtent(MapView mapView) {

        // Layers are tried in order of preference. First comes one whose URL ends with
        // "Patches.tpk", then one ending with "Basemap.tpk", then simply the first layer. The name
        // searches skip null layers and layers without a URL.
        Layer[] layers = mapView.getLayers();

        //We know that if we are loading into Golden Bay
        Layer goldenBayLayer = null;
        for (Layer layer : layers) {
            if (layer != null && layer.getUrl() != null && layer.getUrl().endsWith("Patches.tpk")) {
                goldenBayLayer = layer;
                break;
            }
        }

        if (goldenBayLayer == null) {
            //We didn't find the Golden Bay layer so try another one
            for (Layer layer : layers) {
                if (layer != null && layer.getUrl() != null && layer.getUrl().endsWith("Basemap.tpk")) {
                    goldenBayLayer = layer;
                    break;
                }
            }
        }

        // An empty layer array, or a null first layer, ends with null being returned.
        if ((goldenBayLayer == null) && (layers.length > 0)) {
            //We didn't find the Basemap layer either so just get the first layer
            goldenBayLayer = layers[0];
        }

        if(goldenBayLayer != null) {
            //We found our layer so return its full extent
            return goldenBayLayer .getFullExtent();
        }

        //We'll return null and don't snap to a valid area
        return null;
    }
}
