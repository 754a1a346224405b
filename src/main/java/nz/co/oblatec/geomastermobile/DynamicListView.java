package nz.co.oblatec.geomastermobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import nz.co.oblatec.geomastermobile.rasterMapDataAccess.MapLayerConfig;

/**
 * A list of layers the user reorders by dragging: a long press on a row picks it up, moving the
 * finger over another row swaps the two, and lifting the finger drops it.
 */
public class DynamicListView extends ListView {

    /** The list the adapter shows; it is reordered in place. */
    private ArrayList<MapLayerConfig> layerConfigList;
    /** Position of the row being dragged, or INVALID_POSITION when no drag is in progress. */
    private int dragPosition = INVALID_POSITION;

    public DynamicListView(Context context) {
        super(context);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragPosition = position;
                return true;
            }
        });
    }

    public void setlayerConfigList(ArrayList<MapLayerConfig> list) {
        layerConfigList = list;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragPosition != INVALID_POSITION) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                if (position != INVALID_POSITION && position != dragPosition) {
                    swapItems(dragPosition, position);
                    dragPosition = position;
                }
                // The list does not scroll while a row is dragged.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Swaps the entries at the two positions and redraws the rows. The adapter's stable ids keep
     * the checked row on its item.
     */
    private void swapItems(int from, int to) {
        Collections.swap(layerConfigList, from, to);
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }
}
