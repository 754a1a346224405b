// Stand-in for com.esri.core.symbol.SimpleLineSymbol (ArcGIS Runtime SDK 10.2): a line style.
package com.esri.core.symbol;

public class SimpleLineSymbol extends Symbol {

    public enum STYLE { SOLID, DASH, DOT, NULL }

    /**
     * Kept but unreadable here; the SDK class has getWidth and getStyle.
     */
    private final float width;
    private final STYLE style;

    public SimpleLineSymbol(int color, float width) {
        this(color, width, STYLE.SOLID);
    }

    public SimpleLineSymbol(int color, float width, STYLE style) {
        super(color);
        this.width = width;
        this.style = style;
    }
}
