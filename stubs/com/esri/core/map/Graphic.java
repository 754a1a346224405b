// Stand-in for com.esri.core.map.Graphic (ArcGIS Runtime SDK 10.2): a geometry drawn with a
// symbol; also the feature type returned by feature-table queries.
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.util.Collections;
import java.util.Map;

public class Graphic implements Feature {

    private final Geometry geometry;
    private final Symbol symbol;
    private final Map<String, Object> attributes;

    public Graphic(Geometry geometry, Symbol symbol) {
        this(geometry, symbol, Collections.<String, Object>emptyMap());
    }

    public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes) {
        this.geometry = geometry;
        this.symbol = symbol;
        this.attributes = attributes;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public Object getAttributeValue(String fieldName) {
        return attributes.get(fieldName);
    }
}
