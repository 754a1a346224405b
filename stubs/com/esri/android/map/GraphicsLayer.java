// Stand-in for com.esri.android.map.GraphicsLayer (ArcGIS Runtime SDK 10.2 for Android): a layer
// holding graphics in memory under ids, in the order they were added.
package com.esri.android.map;

import com.esri.core.map.Graphic;

import java.util.LinkedHashMap;
import java.util.Map;

public class GraphicsLayer extends Layer {

    private final Map<Integer, Graphic> graphics = new LinkedHashMap<>();
    private int lastId;

    public GraphicsLayer() {
        super(null);
    }

    /** @return the new graphic's id */
    public synchronized int addGraphic(Graphic graphic) {
        graphics.put(++lastId, graphic);
        return lastId;
    }

    public synchronized int[] addGraphics(Graphic[] graphics) {
        int[] ids = new int[graphics.length];
        for (int i = 0; i < graphics.length; i++)
            ids[i] = addGraphic(graphics[i]);
        return ids;
    }

    public synchronized void removeGraphic(int id) {
        graphics.remove(id);
    }

    public synchronized void removeAll() {
        graphics.clear();
    }

    public synchronized int[] getGraphicIDs() {
        int[] ids = new int[graphics.size()];
        int i = 0;
        for (int id : graphics.keySet())
            ids[i++] = id;
        return ids;
    }

    /** The graphic with this id, or null. */
    public synchronized Graphic getGraphic(int id) {
        return graphics.get(id);
    }

    public synchronized int getNumberOfGraphics() {
        return graphics.size();
    }
}
