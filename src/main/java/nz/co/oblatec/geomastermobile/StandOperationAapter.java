/*
 * Builds each row of a list of stand operations by inflating the row layout and filling its seven
 * text views from the operation at that position. The adapter reads from the same list it passes
 * to the base class, so row positions match the items that the list view reports.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nz.co.oblatec.geomastermobile.DataAccess.StandOperation;

public class StandOperationAapter extends ArrayAdapter<StandOperation> {

    private final Context context;
    /**
     * Kept so that getView can read fields directly from the item at each position.
     */
    private final List<StandOperation> standOperations;


    public StandOperationAapter(Context context, int resource, int textViewResourceId, List<StandOperation> objects) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        this.standOperations = objects;
    }

	     @Override
     public View getView(int position, View convertView, ViewGroup parent) {
         LayoutInflater inflater =
                 (LayoutInflater) context
                         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // A fresh row is inflated on every call and convertView is not reused, so each row is
         // built from scratch.
         View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
		  
		TextView date = (TextView) rowView.findViewById(R.id.date);
		TextView pc = (TextView) rowView.findViewById(R.id.pc);
		TextView type = (TextView) rowView.findViewById(R.id.type);	
		TextView cls = (TextView) rowView.findViewById(R.id.cls);	
		TextView jobno = (TextView) rowView.findViewById(R.id.jobno);
        TextView sub_cls = (TextView) rowView.findViewById(R.id.sub_cls);
        TextView area = (TextView) rowView.findViewById(R.id.area);

		 
		 date.setText(this.standOperations.get(position).getStart());		 
		 pc.setText(this.standOperations.get(position).getCompletion());
		 type.setText(standOperations.get(position).getOperation());
		 cls.setText(standOperations.get(position).getEventClass());
		 // Prefixes the job number, so a job number of 42 is shown as "JN: 42".
		 jobno.setText("JN: "+standOperations.get(position).getJobNumber());
         sub_cls.setText(standOperations.get(position).getSubClass());
         // Appends the hectare unit, so an area of 12.5 is shown as "12.5 ha".
         area.setText(standOperations.get(position).getOpArea().toString() + " ha");


		 
         return rowView;
     }



}
