// Stand-in for com.esri.core.geometry.Unit (ArcGIS Runtime SDK 10.2): the type of the unit
// argument of GeometryEngine.geodesicLength/geodesicArea. The app passes null, and results are
// always metres / square metres.
package com.esri.core.geometry;

public abstract class Unit {
}
