// Stand-in for com.esri.core.tasks.SpatialRelationship (ArcGIS Runtime SDK 10.2): how a query
// geometry must relate to the features found.
package com.esri.core.tasks;

public enum SpatialRelationship { INTERSECTS, CONTAINS, WITHIN }
