// Stand-in for com.esri.android.map.FeatureLayer (ArcGIS Runtime SDK 10.2 for Android): a layer
// showing a feature table; extent and spatial reference are the table's.
package com.esri.android.map;

import com.esri.core.table.FeatureTable;

public class FeatureLayer extends Layer {

    private final FeatureTable featureTable;

    public FeatureLayer(FeatureTable featureTable) {
        super(null);
        this.featureTable = featureTable;
        fullExtent = featureTable.getExtent();
        spatialReference = featureTable.getSpatialReference();
        setName(featureTable.getTableName());
    }

    public FeatureTable getFeatureTable() {
        return featureTable;
    }
}
