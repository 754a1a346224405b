/*
 * Binds a list of Note objects to list rows. Each getView call inflates a fresh notes_row_layout
 * row and fills its checkbox, date, location and text from the note at that position. It then
 * shows or hides the photo and audio icons. The list given to the constructor goes to ArrayAdapter
 * and is also read directly by position.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;

public class NotesAdapter extends ArrayAdapter<Note> {
    private final Context context;
	private final List<Note> notes;

	public NotesAdapter(Context context, int rowLayoutResourceId, int notesTextViewResourceId, List<Note> list) {		
		super(context, rowLayoutResourceId, notesTextViewResourceId, list);
		this.context = context;
		this.notes = list;
	}
	
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView;
	    
	    // A new row is inflated on every call and convertView is not reused. attachToRoot is false
	    // because the ListView adds the row itself.
	    rowView = inflater.inflate(R.layout.notes_row_layout, parent, false);	    
	    	
	    CheckBox noteSelected = (CheckBox) rowView.findViewById(R.id.selected_checkBox);
	    TextView noteDate = (TextView) rowView.findViewById(R.id.date);
	    TextView noteLocation = (TextView) rowView.findViewById(R.id.location);
	    TextView noteText = (TextView) rowView.findViewById(R.id.noteText);	    
	    ImageView photoImageView = (ImageView) rowView.findViewById(R.id.photoImageView);
	    ImageView audioImageView = (ImageView) rowView.findViewById(R.id.audioImageView);

	    noteSelected.setChecked(notes.get(position).Selected);
	    
	    // NoteDate is used as a millisecond timestamp, and wrapping it in java.sql.Date lets
	    // Stand.DateToString format it.
	    java.sql.Date date = new java.sql.Date(notes.get(position).NoteDate);	    
	    String noteDateString = Stand.DateToString(date);
	    noteDate.setText(noteDateString);
	    
	    // Stand notes show the stand name as their location. Other notes show their
	    // source-and-type label instead.
	    if(notes.get(position).isStandNote()) {
	        noteLocation.setText(notes.get(position).StandName);	        	        
	    }else {
	        noteLocation.setText(notes.get(position).getSourceAndTypeText());
	    }	    
	    
	    noteText.setText(notes.get(position).Text);
	        
    	setImageViewVisibility(photoImageView, (notes.get(position).getPhotoCount() > 0));
    	// AudioLocation must be non-null here. An empty string means no audio, so the icon is
    	// hidden.
    	setImageViewVisibility(audioImageView, (!notes.get(position).AudioLocation.isEmpty()));
	                        	    
	    return rowView;
	}
	
	private void setImageViewVisibility(ImageView imageView, Boolean visible){
    	if(visible){
    		imageView.setVisibility(View.VISIBLE);    		
    	}else{
    		// INVISIBLE rather than GONE keeps the icon's space, so rows keep the same layout
    		// whether or not a note has media.
    		imageView.setVisibility(View.INVISIBLE);    		
    	}	
	}
}
