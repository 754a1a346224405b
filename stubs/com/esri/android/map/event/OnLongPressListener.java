// Stand-in for com.esri.android.map.event.OnLongPressListener (ArcGIS Runtime SDK 10.2 for
// Android): told of a long press on the map at a screen position.
package com.esri.android.map.event;

public interface OnLongPressListener {

    boolean onLongPress(float x, float y);
}
