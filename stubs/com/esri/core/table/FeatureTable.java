// Stand-in for com.esri.core.table.FeatureTable (ArcGIS Runtime SDK 10.2): a table of features
// that can be queried.
package com.esri.core.table;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;

import java.util.concurrent.Future;

public abstract class FeatureTable {

    /** Runs the query; the callback (if any) gets the result or the error. */
    public abstract Future<FeatureResult> queryFeatures(QueryParameters query, CallbackListener<FeatureResult> callback);

    public abstract String getTableName();

    public abstract SpatialReference getSpatialReference();

    /** The bounds of all features, in the table's spatial reference. */
    public abstract Envelope getExtent();
}
