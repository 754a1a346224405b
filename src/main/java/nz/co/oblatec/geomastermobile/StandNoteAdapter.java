/*
 * Adapts a list of notes to rows that show each note's date, type and text, with photo and audio
 * icons shown only when the note has photos or a recorded audio file. A new row layout is inflated
 * on each getView call and filled from the note at that position.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.Date;
import java.util.List;

import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;

public class StandNoteAdapter extends ArrayAdapter<Note> {

    /**
     * Same list that is passed to the superclass, read directly by getView.
     */
    private final Context context;
    private final List<Note> standNotes;

    public StandNoteAdapter(Context context, int resource, int textViewResourceId,
                            List<Note> standNotes) {
        super(context, resource, textViewResourceId, standNotes);
        this.context = context;

        this.standNotes = standNotes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so every call builds a fresh row.
        View rowView = inflater.inflate(R.layout.stand_note_row_layout, parent, false);

        TextView dateTextView = (TextView) rowView.findViewById(R.id.date);
        TextView typeTextView = (TextView) rowView.findViewById(R.id.type);
        TextView noteTextView = (TextView) rowView.findViewById(R.id.noteText);
        ImageView photoImageView = (ImageView) rowView.findViewById(R.id.photoImageView);
        ImageView audioImageView = (ImageView) rowView.findViewById(R.id.audioImageView);

        // NoteDate is in milliseconds and is wrapped in a java.sql.Date for Stand's date
        // formatter.
        dateTextView.setText(Stand.DateToString(new Date(standNotes.get(position).NoteDate)));
        typeTextView.setText(standNotes.get(position).NoteType);
        noteTextView.setText(standNotes.get(position).Text);
        setImageViewVisibility(photoImageView, (standNotes.get(position).getPhotoCount() > 0));
        // Requires AudioLocation to be non-null; an empty string hides the audio icon.
        setImageViewVisibility(audioImageView, !(standNotes.get(position).AudioLocation.isEmpty()));

        return rowView;
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space, so rows with and without attachments line
     * up.
     */
    private void setImageViewVisibility(ImageView imageView, Boolean isVisible)
    {
       if (isVisible)
        {
            imageView.setVisibility(View.VISIBLE);
        }
        else
        {
            imageView.setVisibility(View.INVISIBLE);
        }
    }
}
