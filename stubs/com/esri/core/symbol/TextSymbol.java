// Stand-in for com.esri.core.symbol.TextSymbol (ArcGIS Runtime SDK 10.2): a text label.
package com.esri.core.symbol;

public class TextSymbol extends Symbol {

    private final int size;
    /**
     * Fixed in this stub; the SDK class also has setText.
     */
    private final String text;
    private float offsetX, offsetY;

    public TextSymbol(int size, String text, int color) {
        super(color);
        this.size = size;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }
}
