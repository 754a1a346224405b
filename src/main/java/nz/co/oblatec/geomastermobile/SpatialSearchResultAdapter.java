/*
 * Supplies the rows of the spatial search result list from the Feature list that the result
 * activity builds, one row per feature. Each row shows the feature's type and name. An edit icon
 * is visible only for note features that are not stand notes; the activity opens the shape editor
 * for touches near the right edge of a row.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.oblatec.geomastermobile.utilities.UUIDUtils;

public class SpatialSearchResultAdapter extends ArrayAdapter<SpatialSearchResultActivity.Feature> {

    /**
     * This is the same list passed to the superclass, and it is read by position in getView.
     */
    private final List<SpatialSearchResultActivity.Feature> results;
    private final Context context;

    public SpatialSearchResultAdapter(Context context, int resource, int textViewResourceId, List<SpatialSearchResultActivity.Feature> results) {
        super(context, resource, textViewResourceId, results);
        this.context = context;
        this.results = results;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.spatial_search_result_row_layout, parent, false);

        TextView txtFeatureType = (TextView) rowView.findViewById(R.id.featureType);
        TextView txtFeatureName = (TextView) rowView.findViewById(R.id.featureName);
        ImageView editButton = (ImageView) rowView.findViewById(R.id.editButton);
        txtFeatureType.setText(results.get(position).Type);
        txtFeatureName.setText(results.get(position).Name);

        // Only show edit button for notes that are not stand notes
        if (!UUIDUtils.isEmptyUUID(results.get(position).NoteKey) && !results.get(position).StandNote) {
            editButton.setVisibility(View.VISIBLE);
        }
        else{
            // INVISIBLE rather than GONE keeps the icon's space, so all rows keep the same layout.
            editButton.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
