/*
 * Binds a list of Yield items to rows that show a product and its yield text, reusing row views
 * through a holder. getView inflates the row layout only when no recycled view is offered. It
 * stores the row's two text views in a ViewHolder tag and reads them back from that tag on reuse.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class YieldAdapter extends ArrayAdapter<Yield> {

    private final Context context;
    private final List<Yield> yields;

    public YieldAdapter(Context context, int resource, int textViewResourceId, List<Yield> objects) {
        super(context, resource, textViewResourceId, objects);

        this.context = context;
        // getView indexes this list directly by position.
        this.yields = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if(convertView == null) {
            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.yield_rowlayout, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.productTextView = (TextView) convertView.findViewById(R.id.product);
            viewHolder.yieldTextView = (TextView) convertView.findViewById(R.id.yield);

            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Yield yield = yields.get(position);

        viewHolder.productTextView.setText(yield.product);
        viewHolder.yieldTextView.setText(yield.yield);

        return convertView;
    }

    /**
     * Caches the row's two text views so findViewById runs only once per inflated row.
     */
    static class ViewHolder {
        TextView productTextView;
        TextView yieldTextView;
    }
}
