// Stand-in for com.esri.android.map.Layer (ArcGIS Runtime SDK 10.2 for Android): the base of the
// map's layers: source path, full extent, spatial reference, name, visibility and opacity.
package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

public abstract class Layer {

    private final String url;
    protected Envelope fullExtent;
    protected SpatialReference spatialReference;
    private String name;
    private boolean visible = true;
    private float opacity = 1f;

    /** @param url the layer's source path, or null for layers made in memory */
    protected Layer(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** The layer's full extent, or null when it has none. */
    public Envelope getFullExtent() {
        return fullExtent;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }
}
