// Stand-in for com.esri.core.map.Feature (ArcGIS Runtime SDK 10.2): a geometry with attributes.
package com.esri.core.map;

import com.esri.core.geometry.Geometry;

import java.util.Map;

public interface Feature {

    Geometry getGeometry();

    /** Attribute values by field name (in the table's column order). */
    Map<String, Object> getAttributes();

    Object getAttributeValue(String fieldName);
}
