// Stand-in for com.esri.android.map.event.OnPinchListener (ArcGIS Runtime SDK 10.2 for Android):
// told before and after the map handles a two-finger gesture; factor is the change of the
// pointers' distance (1 on down and up).
package com.esri.android.map.event;

public interface OnPinchListener {

    void prePointersDown(float x1, float y1, float x2, float y2, double factor);

    void postPointersDown(float x1, float y1, float x2, float y2, double factor);

    void prePointersMove(float x1, float y1, float x2, float y2, double factor);

    void postPointersMove(float x1, float y1, float x2, float y2, double factor);

    void prePointersUp(float x1, float y1, float x2, float y2, double factor);

    void postPointersUp(float x1, float y1, float x2, float y2, double factor);
}
