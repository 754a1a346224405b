// Stand-in for com.esri.core.symbol.Symbol (ArcGIS Runtime SDK 10.2): base of the symbols; keeps
// the ARGB colour (the stand-in map view draws nothing).
package com.esri.core.symbol;

public abstract class Symbol {

    int color;

    Symbol(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
