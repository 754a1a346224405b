// Stand-in for com.esri.core.symbol.SimpleMarkerSymbol (ArcGIS Runtime SDK 10.2): a point marker.
package com.esri.core.symbol;

public class SimpleMarkerSymbol extends Symbol {

    public enum STYLE { CIRCLE, DIAMOND, CROSS, SQUARE, X }

    private final int size;
    private final STYLE style;

    public SimpleMarkerSymbol(int color, int size, STYLE style) {
        super(color);
        this.size = size;
        this.style = style;
    }
}
