/*
 * Builds list rows from MapLayerConfig objects, each row showing a name, a type label, a
 * visibility checkbox and an opacity slider. User changes are written straight back into the
 * config objects. Stable ids are each config's index in the constructor's list, looked up through
 * a HashMap keyed by the config. Every getView inflates a fresh row, and the checkbox and slider
 * carry their config as a tag so the listeners know which object to update.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import nz.co.oblatec.geomastermobile.rasterMapDataAccess.MapLayerConfig;

class MapLayerConfigAdapter extends ArrayAdapter<MapLayerConfig> {
    private final Context context;
    /**
     * Filled once in the constructor and keyed by MapLayerConfig's equals and hashCode. If two
     * configs are equal, the later index overwrites the earlier one and the map ends up smaller
     * than the list.
     */
    private HashMap<MapLayerConfig, Integer> mIdMap = new HashMap<MapLayerConfig, Integer>();

    MapLayerConfigAdapter(Context context, int resource, int textViewResourceId, List<MapLayerConfig> objects) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;

        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions outside the map's size return -1 without looking up the item.
        if (position< 0 || position >= mIdMap.size()) {
            return -1;
        }

        MapLayerConfig item = getItem(position);
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from each config's index at construction time rather than its current position.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so a new row is inflated on every call. attachToRoot is false
        // because the ListView adds the row itself.
        final View convert = inflater.inflate(R.layout.layer_config_row_layout, parent, false);
        TextView layerNameTextView = (TextView) convert.findViewById(R.id.layerName);
        CheckBox layerVisibleCheckBox = (CheckBox) convert.findViewById(R.id.visibilityCheckBox);
        TextView layerTypeTextView = (TextView) convert.findViewById(R.id.layerType);
        SeekBar opacityseekBar = (SeekBar) convert.findViewById(R.id.opacitySeekBar);


        MapLayerConfig layerConfig = getItem(position);
        layerNameTextView.setText(layerConfig.LayerName);
        // Any other layer type leaves the type text as the layout defines it.
        if (layerConfig.MapLayerType == MapLayerConfig.LayerType.TilePackage) {
            layerTypeTextView.setText("Tile Package");
        } else if (layerConfig.MapLayerType == MapLayerConfig.LayerType.FeatureTable){
            layerTypeTextView.setText("Feature Table");
        }
        layerVisibleCheckBox.setChecked(layerConfig.Visible);
        // The tag links the checkbox to its config for the click listener.
        layerVisibleCheckBox.setTag(layerConfig);
        // Maps opacity 0.0 to 1.0 onto progress 0 to 100, rounded (0.65f gives 65). This is set
        // before the listener is attached, so loading a 0 opacity does not uncheck the box.
        opacityseekBar.setProgress(Math.round(layerConfig.LayerOpacity * 100));
        opacityseekBar.setTag(layerConfig);


        layerVisibleCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                MapLayerConfig cfg = (MapLayerConfig)cb.getTag();
                // A click listener is used rather than a checked-change listener, so setChecked
                // calls made from the slider do not pass through here; the slider sets Visible
                // itself.
                cfg.Visible = cb.isChecked();
            }
        });

        opacityseekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                MapLayerConfig cfg = (MapLayerConfig) seekBar.getTag();
                // For example, progress 42 gives opacity 0.42. Moving the slider back above zero
                // leaves Visible false until the box is checked again.
                cfg.LayerOpacity = (float) (progress / 100.0);
                // Dragging to zero also unchecks the row's visibility box and hides the layer.
                if (progress == 0){
                    layerVisibleCheckBox.setChecked(false);
                    cfg.Visible = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });



        return convert;
    }



}
