package nz.co.oblatec.geomastermobile.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import nz.co.oblatec.geomastermobile.R;

// An Adapter object acts as a bridge between an AdapterView and
// the underlying data for that view. The Adapter provides access
// to the data items. The Adapter is also responsible for making a View for each item in the data set.

// ArrayAdapter binds objects from an array to TextViews in the ListView.
// SimpleCursorAdapter binds columns from the cursor to views defined in an XML file
public class ListViewAdapter extends BaseAdapter {
	/**
	 * One entry per row: first is the row text, second is the value, which also carries display
	 * markers (see getView).
	 */
	private ArrayList<Pair<String,String>> mData = new ArrayList<Pair<String,String>>();
	/**
	 * Holds mData indices of header rows. Rows are only appended or cleared together, which keeps
	 * these indices valid.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

    private LayoutInflater mInflater;

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

    public ListViewAdapter(Context context) {
        // Cache the LayoutInflate to avoid asking for a new one each time
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	/**
	 * Unlike the add methods, this does not call notifyDataSetChanged.
	 */
	public void clear() {
		mData.clear();
		sectionHeader.clear();
	}

    // Add a regular row
    public void addItem(String item) {
		Pair<String,String> newItem = new Pair<String,String> (item,"");
		mData.add(newItem);
		notifyDataSetChanged(); // notify the adapter that the data has been changed.
	}

    // Add a regular row with the value
    public void addItem(Pair<String,String> item) {
        mData.add(item);
        notifyDataSetChanged(); // notify the adapter that the data has been changed.
    }

	// Add a header row
	public void addSectionHeaderItem(String item) {
		Pair<String,String> newItem = new Pair<String,String> (item,"");
		mData.add(newItem);
		sectionHeader.add(mData.size() - 1); // mData.size() - 1 is the adapter position of the item just added
		notifyDataSetChanged(); // notify the adapter that the data has been changed. 
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType can return. ListView only hands back a
		// convertView of the same type, so a recycled holder always fits the row's layout.
		return 2;
	}

	@Override
	public int getCount() {
        return mData.size();
	}
	
	// Each item in the ListView must be associated with a corresponding object in the adapter
	@Override
	public Object getItem(int position) {
        return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as IDs, so IDs are not stable across clear().
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is the View you should inflate or otherwise instantiate and return
		ViewHolder holder;
		
		int rowType = getItemViewType(position);

		// convertView is null when a view of that type has not previously been created.
		// So if it is null build the view and set the tag object so next time we can save a little effort.
        // Also, note how the widgets are grouped by usage into a holder object which is stored in the tag
		if (convertView == null) {
			holder = new ViewHolder();
			switch (rowType) {
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.listview_item, null);
				holder.textView = (TextView)convertView.findViewById(R.id.text);
				holder.valueView = (TextView)convertView.findViewById(R.id.value);
				holder.nextImageView = (ImageView)convertView.findViewById(R.id.next_image_view);
				holder.elValueView = (TextView)convertView.findViewById(R.id.el_value);
				holder.elLocationImageView = (ImageView)convertView.findViewById(R.id.el_location_image_view);
				break;
			case TYPE_SEPARATOR:
				convertView = mInflater.inflate(R.layout.listview_header, null);
				holder.textView = (TextView)convertView.findViewById(R.id.textSeparator);
				holder.valueView = null;
				holder.elValueView = null;
				holder.nextImageView = null;
				holder.elLocationImageView = null;
				break;
			default:
			}
			convertView.setTag(holder);
		} else {
			// The recycled view came from a row of the same type, so its holder fields match this
			// layout.
			holder = (ViewHolder) convertView.getTag();
		}		

 		holder.textView.setText(mData.get(position).first);
		// The typeface is reset on every bind because a recycled view may still be bold from an
		// "EL:" row.
		holder.textView.setTypeface(null, Typeface.NORMAL);

		// Concept:  Rather than have 2 parallel arrays for names and values, instead use the value to carry meta information.
		// ">"      next arrow shown
		// ">>"     next arrow shown
		// "EL:"    bold text, rest of the value shown in elValueView
		// "NAV:"   rest of the value shown in elValueView
		// "RED:"   red text, no arrow

		if (holder.valueView != null)
		{
			// The value text is set even for marker rows; those branches then hide it with
			// INVISIBLE.
			holder.valueView.setText(mData.get(position).second);
		}
		
		// Exact ">" and ">>" are tested before the prefixes. They differ only in text colour.
		// Header rows skip the visibility changes because their optional views are null.
		if ((mData.get(position).second != null) && (mData.get(position).second.equals(">")))
		{
			// ARGB colour with alpha 0xC8, about 78% opaque.
			holder.textView.setTextColor(0xC80E7AFE);
			if (holder.valueView != null)
			{
				holder.valueView.setVisibility(View.INVISIBLE);
				holder.nextImageView.setVisibility(View.VISIBLE);
				holder.elValueView.setVisibility(View.GONE);
				holder.elLocationImageView.setVisibility(View.GONE);
			}
		}
		else if ((mData.get(position).second != null) && (mData.get(position).second.equals(">>")))
		{
			holder.textView.setTextColor(0xC3000000); 
			if (holder.valueView != null)
			{
				holder.valueView.setVisibility(View.INVISIBLE);
				holder.nextImageView.setVisibility(View.VISIBLE);
				holder.elValueView.setVisibility(View.GONE);
				holder.elLocationImageView.setVisibility(View.GONE);
			}
		}
		else if ((mData.get(position).second != null) && (mData.get(position).second.startsWith("EL:")))
		{
			holder.textView.setTextColor(0xFFF44336); 
			holder.textView.setTypeface(null, Typeface.BOLD);
			// On header rows elValueView and valueView are both null, so this guard behaves like
			// the others.
			if (holder.elValueView != null)
			{
				holder.valueView.setVisibility(View.INVISIBLE);
				holder.nextImageView.setVisibility(View.VISIBLE);
				holder.elLocationImageView.setVisibility(View.INVISIBLE);
				holder.elValueView.setVisibility(View.VISIBLE);
				// substring(3) strips "EL:", so "EL:12.5" shows "12.5".
				holder.elValueView.setText(mData.get(position).second.substring(3));
			}
		}
		else if ((mData.get(position).second != null) && (mData.get(position).second.startsWith("NAV:")))
		{
			holder.textView.setTextColor(0xC80E7AFE); 
			holder.textView.setTypeface(null, Typeface.NORMAL);
			if (holder.elValueView != null)
			{
				holder.valueView.setVisibility(View.INVISIBLE);
				holder.nextImageView.setVisibility(View.VISIBLE);
				holder.elLocationImageView.setVisibility(View.INVISIBLE);
				holder.elValueView.setVisibility(View.VISIBLE);
				// substring(4) strips the four-character "NAV:" prefix.
				holder.elValueView.setText(mData.get(position).second.substring(4));
			}
		}
		else if ((mData.get(position).second != null) && (mData.get(position).second.startsWith("RED:")))
		{
			holder.textView.setTextColor(0xFFF44336); // red
			if (holder.valueView != null)
			{
				holder.valueView.setVisibility(View.INVISIBLE);
				holder.nextImageView.setVisibility(View.INVISIBLE);
				holder.elValueView.setVisibility(View.GONE);
				holder.elLocationImageView.setVisibility(View.GONE);
			}
		}
		else
		{
			holder.textView.setTextColor(0xC3000000);
			if (holder.valueView != null)
			{
				holder.valueView.setVisibility(View.VISIBLE);
				holder.nextImageView.setVisibility(View.INVISIBLE);
				holder.elValueView.setVisibility(View.GONE);
				holder.elLocationImageView.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView textView;
		TextView valueView;
		ImageView nextImageView;
		TextView elValueView;
		ImageView elLocationImageView;
	}    
    
}
