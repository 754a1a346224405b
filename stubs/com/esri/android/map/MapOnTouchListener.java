// Stand-in for com.esri.android.map.MapOnTouchListener (ArcGIS Runtime SDK 10.2 for Android): the
// map's touch handling: single and double tap, long press, one-finger drag to pan, two fingers to
// zoom and turn. Subclasses override the callbacks.
package com.esri.android.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnPinchListener;

/**
 * Turns raw touches into taps, long presses, one-finger pans and two-finger zoom and turn of the
 * MapView, telling the pinch listener before and after each two-finger step. Here onSingleTap and
 * onDoubleTap do nothing and return false, while in the SDK a single tap goes to the map's
 * OnSingleTapListener and a double tap zooms the map in.
 */
public class MapOnTouchListener implements View.OnTouchListener {

    private final MapView mapView;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private MotionEvent downEvent;
    private boolean dragging, pinching;
    /** Last one-finger position while dragging, last two-finger positions while pinching. */
    private float x1, y1, x2, y2;

    public MapOnTouchListener(Context context, MapView view) {
        mapView = view;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onSingleTap(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return MapOnTouchListener.this.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                MapOnTouchListener.this.onLongPress(e);
            }
        });
    }

    public boolean onSingleTap(MotionEvent e) {
        return false;
    }

    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    /** Tells the map's long-press listener. */
    public void onLongPress(MotionEvent e) {
        OnLongPressListener listener = mapView.getOnLongPressListener();
        if (listener != null)
            listener.onLongPress(e.getX(), e.getY());
    }

    /** Pans the map by the pointer's movement since the last move. from is the down event. */
    public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
        mapView.pan(x1, y1, to.getX(), to.getY());
        return true;
    }

    public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (downEvent != null)
                    downEvent.recycle();
                downEvent = MotionEvent.obtain(event);
                x1 = event.getX();
                y1 = event.getY();
                dragging = false;
                pinching = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    pinching = true;
                    pinch(event, false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    pinch(event, true);
                } else if (!pinching && downEvent != null) {
                    if (!dragging && Math.hypot(event.getX() - downEvent.getX(), event.getY() - downEvent.getY()) > touchSlop)
                        dragging = true;
                    if (dragging) {
                        onDragPointerMove(downEvent, event);
                        x1 = event.getX();
                        y1 = event.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (pinching && event.getPointerCount() == 2) {
                    OnPinchListener listener = mapView.getOnPinchListener();
                    if (listener != null) {
                        listener.prePointersUp(x1, y1, x2, y2, 1);
                        listener.postPointersUp(x1, y1, x2, y2, 1);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && !pinching)
                    onDragPointerUp(downEvent, event);
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    /** Handles two pointers going down (move false) or moving: zooms and turns the map with them. */
    private void pinch(MotionEvent event, boolean move) {
        float nx1 = event.getX(0), ny1 = event.getY(0), nx2 = event.getX(1), ny2 = event.getY(1);
        double before = Math.hypot(x2 - x1, y2 - y1);
        double factor = move && before > 0 ? Math.hypot(nx2 - nx1, ny2 - ny1) / before : 1;
        OnPinchListener listener = mapView.getOnPinchListener();
        if (listener != null) {
            if (move)
                listener.prePointersMove(nx1, ny1, nx2, ny2, factor);
            else
                listener.prePointersDown(nx1, ny1, nx2, ny2, factor);
        }
        if (move) {
            // Screen angles grow clockwise, map rotation counter-clockwise.
            double turn = Math.toDegrees(Math.atan2(ny2 - ny1, nx2 - nx1) - Math.atan2(y2 - y1, x2 - x1));
            mapView.pan((x1 + x2) / 2, (y1 + y2) / 2, (nx1 + nx2) / 2, (ny1 + ny2) / 2);
            mapView.zoomRotate((nx1 + nx2) / 2, (ny1 + ny2) / 2, factor, -turn);
        }
        x1 = nx1;
        y1 = ny1;
        x2 = nx2;
        y2 = ny2;
        if (listener != null) {
            if (move)
                listener.postPointersMove(nx1, ny1, nx2, ny2, factor);
            else
                listener.postPointersDown(nx1, ny1, nx2, ny2, factor);
        }
    }
}
