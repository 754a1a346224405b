package nz.co.oblatec.geomastermobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;
import nz.co.oblatec.geomastermobile.utilities.GMDialog;
import nz.co.oblatec.geomastermobile.utilities.StandNoteEmailManager;

/**
 * Screen listing the notes of one stand, with actions to add a note, open a note, or email all
 * notes of the stand.
 */
public class StandNotesActivity extends AppCompatActivity {

    // key of the current stand
    private int standKey;

    private DatabaseHelper dbHelper;

    private List<Note> standNotes;

    public static final String STAND_KEY_EXTRA = "StandKeys";
    public static final String STAND_NOTE_ID_EXTRA = "StandNoteID";

    /**
     * The stand whose notes are being viewed.
     */
    private Stand stand;

    /**
     * Perform initial setup of activity
     *
     * @param savedInstanceState Saved activity state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stand_notes);
        // Reads the "StandKey" extra, not STAND_KEY_EXTRA. It is -1 when the extra is absent, and
        // loadStandNotes then loads nothing.
        standKey = getIntent().getIntExtra("StandKey", -1);
        // Must run before loadStand, because configureActionBar assigns dbHelper, which loadStand
        // uses.
        configureActionBar();
        setupViews();
        loadStand();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Notes are reloaded on every resume, so a note added or edited in StandNoteActivity
        // appears on return.
        loadStandNotes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       getMenuInflater().inflate(R.menu.stand_notes,menu);

        return true;
    }

    /**
     * Get a proper parent activity for this activity
     * @return The parent activity.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    /**
     * Get a proper parent activity for this activity
     * @return The parent activity.
     */
    @Override
    public Intent getParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    /**
     * Create an intent that points to this activities parent activity
     * @return An intent to this activities parent
     */
    private Intent getParentActivityIntentImpl() {
        Intent i = null;

        // Return to the existing stand activity instead of creating a new one
        {
            i = new Intent(this, StandActivity.class);
            // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing StandActivity
            // and delivers the intent to it, instead of starting a second instance.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        return i;
    }

    /**
     * Configure the action bar for this activity
     */
    private void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        dbHelper = DatabaseHelper.getInstance(getApplicationContext());

        actionBar.setTitle("Notes of " + dbHelper.GetStandTitle(standKey));
    }

    /**
     * Do initial setup onall views on this activity
     */
    private void setupViews() {
        ImageButton addNoteButton = (ImageButton) findViewById(R.id.addNoteButton);

        addNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewNote();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_email_notes:
                emailStandNotes();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Load information for the stand identified by standKey
     */
    private void loadStand() {
        stand = null;

        // Retrieve the current stand
        stand = dbHelper.getStand(standKey);

        if (stand != null) {
            // From here on standKey holds the key reported by the loaded stand.
            standKey = stand.getStandKey();

            setViewText(R.id.ForestNameView, stand.getForest());
            setViewText(R.id.CompartmentNameView, stand.getCompartment());
            setViewText(R.id.StandNameView, stand.getStand());
        }
    }

    private void loadStandNotes() {
        if (standKey != -1) {
            ApplicationState state = (ApplicationState) getApplication();

            standNotes = state.getSpatialNotesService().getStandNotes(standKey);

            // With no notes, the list view's adapter is removed, so no deleted note stays listed.
            if (standNotes.size() > 0) {
                StandNoteAdapter noteAdapter = new StandNoteAdapter(
                        getApplicationContext(),
                        0,
                        0,
                        standNotes);

                ListView notesListView = (ListView) findViewById(R.id.notes_listView);
                notesListView.setAdapter(noteAdapter);

                notesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Note note = (Note) parent.getItemAtPosition(position);

                        if(note != null)
                        {
                            UUID noteId = note.NoteKey;
                            Intent intent = new Intent(StandNotesActivity.this, StandNoteActivity.class);

                            // The note id travels as the UUID's string form, so the receiver has
                            // to parse it back.
                            intent.putExtra(STAND_NOTE_ID_EXTRA, noteId.toString());
                            // "Sender" tells StandNoteActivity which screen opened it.
                            intent.putExtra("Sender", StandNoteActivity.SendingActivity.toInteger(StandNoteActivity.SendingActivity.StandNotesActivity));

                            startActivity(intent);
                        }
                    }
                });
            } else {
                ((ListView) findViewById(R.id.notes_listView)).setAdapter(null);
            }
        }
    }

    private void addNewNote()
    {
        Intent addNoteIntent = new Intent(this, StandNoteActivity.class);

        // Start the StandNoteActivity to add a note
        addNoteIntent.putExtra(STAND_KEY_EXTRA, standKey);
        // Same sender marker as when opening an existing note.
        addNoteIntent.putExtra("Sender", StandNoteActivity.SendingActivity.toInteger(StandNoteActivity.SendingActivity.StandNotesActivity));
        startActivity(addNoteIntent);
    }


    private void emailStandNotes()
    {
        // Nothing is sent when the stand has no notes, or none were loaded (no stand key).
        if(standNotes != null && standNotes.size() > 0)
        {
            // Check for a default email handler
            boolean hasDefault = StandNoteEmailManager.GetDefaultEmailHandler(getApplicationContext());

            if(hasDefault) {
                // One email intent is built and started per note, so several notes open several
                // compose screens in turn.
                for(Note standNote : standNotes) {
                    try {
                        Intent emailIntent = StandNoteEmailManager.CreateSendEmailIntent(standNote, getApplicationContext());
                        startActivity(emailIntent);
                    } catch (Exception ex) {
                        // A failure for one note shows its message and the loop carries on with
                        // the remaining notes.
                        GMDialog.ShowDialog(this, "Error Sending Email",  Arrays.asList(new String[]{ex.getMessage()}), true);
                    }
                }
            } else {
                // Ask the user to pick a default handler, then retry once one is set
                StandNoteEmailManager emailManager = new StandNoteEmailManager(this);

                // Retries only if a default handler now exists, so cancelling the selection does
                // not start another prompt.
                emailManager.defaultEmailSelectedCallback = new DefaultEmailSelectedCallback() {
                    @Override
                    public void defaultSelectedCallback() {
                        boolean hasDefault = StandNoteEmailManager.GetDefaultEmailHandler(getApplicationContext());
                        if (hasDefault)
                            emailStandNotes();
                    }
                };

                emailManager.SelectDefaultEmailHandler(getApplicationContext());
            }
        }
    }

    /**
     * Sets the text of a view specified by ID
     *
     * @param viewID ID of the view to set text for
     * @param text   Text to set on the view
     */
    private void setViewText(int viewID, String text) {
        TextView view = (TextView) findViewById(viewID);
        // A view missing from the layout is skipped.
        if (view != null)
            view.setText(text);
    }
}
