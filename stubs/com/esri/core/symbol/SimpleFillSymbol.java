// Stand-in for com.esri.core.symbol.SimpleFillSymbol (ArcGIS Runtime SDK 10.2): a polygon fill
// with an outline.
package com.esri.core.symbol;

public class SimpleFillSymbol extends Symbol {

    public enum STYLE { SOLID, NULL, FORWARD_DIAGONAL, BACKWARD_DIAGONAL, DIAGONAL_CROSS, HORIZONTAL, VERTICAL, CROSS }

    private final STYLE style;
    private SimpleLineSymbol outline;

    public SimpleFillSymbol(int color) {
        this(color, STYLE.SOLID);
    }

    public SimpleFillSymbol(int color, STYLE style) {
        super(color);
        this.style = style;
    }

    /** Replaces the alpha (0-255) of the fill colour. */
    public void setAlpha(int alpha) {
        color = (color & 0x00FFFFFF) | (alpha << 24);
    }

    public void setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
    }
}
