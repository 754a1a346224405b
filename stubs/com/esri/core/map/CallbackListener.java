// Stand-in for com.esri.core.map.CallbackListener (ArcGIS Runtime SDK 10.2): receives the result
// or the error of an operation.
package com.esri.core.map;

public interface CallbackListener<T> {

    void onCallback(T result);

    void onError(Throwable error);
}
