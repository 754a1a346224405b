/*
 * Lists all spatial notes and lets the user select, open, zoom to, email or delete them. onResume
 * gets the SpatialNotesService from the Application through a weak reference, wires the select-all
 * checkbox, and loads the notes into a NotesAdapter with every note selected. A touch listener
 * records where each touch went down, and the item click uses that x position to choose an action.
 * Selection is held in each Note's Selected flag, which the checkbox, the list rows, emailing and
 * deletion all read or write.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.NotesSpatialDatabase;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialNotesService;
import nz.co.oblatec.geomastermobile.utilities.GMDialog;
import nz.co.oblatec.geomastermobile.utilities.StandNoteEmailManager;

public class ManageNotesActivity extends AppCompatActivity {


    /**
     * Set while updateSelectAllButton changes the select-all box in code. The box's listener then
     * only redraws and does not overwrite every note's selection.
     */
    private Boolean changingIndividualCheck = false;
    /**
     * Weak reference, refreshed on every resume. loadNotes skips loading when it has been cleared.
     */
    private WeakReference<SpatialNotesService> notesSpatialDbRef;

    private List<Note> notes;


    private ListView notesListView;

    /**
     * Measured lazily at the first touch-down and used to detect taps near the right edge.
     */
    private int mListViewWidth;
    /**
     * X position in pixels of the latest ACTION_DOWN. The initial -1 falls within the left
     * 80-pixel band, so it counts as a checkbox tap.
     */
    private int mTouchXPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_notes);
    }

    @Override
    protected void onResume() {
        super.onResume();
        notesSpatialDbRef = new WeakReference<>(((ApplicationState)this.getApplication()).getSpatialNotesService());
        configureActionBar();
        // setupViews runs before loadNotes so the select-all listener already exists when
        // loadNotes checks the box.
        setupViews();
        loadNotes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.manage_notes, menu);
        return true;
    }

    /**
     * Returns true for the email and delete actions. Everything else, Up included, goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_email_notes) {
            emailStandNotes();
            return true;
        }

        if (id == R.id.action_delete_notes){
            deleteSelectedNotes();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    private void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setupViews() {
        final CheckBox checkbox = (CheckBox) findViewById(R.id.all_notes_checkBox);
        final ListView lView = (ListView)findViewById(R.id.notes_listView);

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                // A user click on the box applies its state to every note. A change made by
                // updateSelectAllButton only triggers the redraw.
                if (!changingIndividualCheck) {
                    setSelectionStatus(checkbox.isChecked());
                }
                // Redraws the visible rows so their checkboxes reflect the Selected flags.
                lView.invalidateViews();
            }
        });
    }

    /**
     * Does nothing while notes is null, that is, before the first load.
     */
    private void setSelectionStatus(Boolean selectionStatus) {
        if (notes != null)
        {
            for (Note note : notes) {
                note.Selected = selectionStatus;
            }
        }
    }

    private void loadNotes() {


        SpatialNotesService notesSpatialDb = notesSpatialDbRef.get();

        if (notesSpatialDb != null) {
            // The list is replaced on every resume, and a non-empty result is then fully
            // reselected, so earlier selections are not kept.
            this.notes = notesSpatialDb.getAllNotes();

            // With an empty result, no adapter or listeners are set up on this pass.
            if (notes.size() > 0) {
                NotesAdapter adapter = new NotesAdapter(getApplicationContext(), 0, 0, notes);
                this.notesListView = (ListView) findViewById(R.id.notes_listView);

                notesListView.setAdapter(adapter);

                notesListView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Records the touch-down position only. Returning false lets the list keep
                        // handling the event, so the item click that follows can read
                        // mTouchXPosition.
                        if (event.getAction() == MotionEvent.ACTION_DOWN){
                            if (mListViewWidth == 0){
                                mListViewWidth = notesListView.getWidth();
                            }

                            mTouchXPosition = (int)event.getX();
                        }
                        return false;
                    }
                });

                notesListView.setOnItemClickListener(new notesListViewClickListener(this));

                // Select all notes by default
                CheckBox checkbox = (CheckBox) findViewById(R.id.all_notes_checkBox);
                // The notes are marked Selected here, because setChecked fires the select-all
                // listener only if the box is not already checked.
                setSelectionStatus(true);
                checkbox.setChecked(true);
            }

        }



    }


    /**
     * Static nested class that holds the activity weakly, so the list's listener keeps only a weak
     * reference to the screen.
     */
    final private static class notesListViewClickListener implements AdapterView.OnItemClickListener {
        private WeakReference<Activity> activityRef;

        public notesListViewClickListener(Activity activity){
            activityRef  = new WeakReference<>(activity);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ((ManageNotesActivity)activityRef.get()).handleListViewClick(position);
        }
    }

    /**
     * Each edge has an 80-pixel band, and the left band is checked first. With an 800-pixel list,
     * a touch at x=50 toggles selection, x=750 (800-750=50) zooms to the note, and x=400 opens it.
     */
    protected void handleListViewClick(int position){
        Note note = (Note) notesListView.getItemAtPosition(position);

        if (mTouchXPosition <= 80){
            //Set the checkbox note
            updateCheckbox(note);

        }
        else if (mListViewWidth - mTouchXPosition <= 80){
            zoomToNote(note);
        }
        else {
            openNote(note);
        }

    }

    private void updateCheckbox(Note note){
        if (note != null) {
            note.Selected = !note.Selected;
        }

        // The select-all sync and redraw are posted to run 100 ms later on the handler of the
        // calling thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                // The guard is raised around the update so the select-all listener does not
                // reapply the box state to every note.
                changingIndividualCheck = true;
                updateSelectAllButton();
                changingIndividualCheck = false;
                notesListView.invalidateViews();

            }
        },100);
    }

    private void zoomToNote(Note note) {
        if (note != null) {
            // A note with a StandKey of 0 or more zooms by stand key; any other note zooms by its
            // UUID NoteKey. In both cases CLEAR_TOP with SINGLE_TOP reuses an existing
            // MainActivity.
            Integer standKey = note.StandKey; //Stand Notes have an associate StandKey Id
            if (standKey >= 0) {


                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("StandKey", standKey);

                startActivity(intent);

            } else {

                UUID noteKey = note.NoteKey;

                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("NoteKey", noteKey.toString());

                startActivity(intent);
            }
        }
    }

    private void openNote(Note note) {
        //Get the appropriate Note Id

        if (note != null) {
            UUID noteKey = note.NoteKey;

            Intent intent = new Intent(this, StandNoteActivity.class);
            intent.putExtra("StandNoteID", noteKey.toString() );
            // Tells StandNoteActivity which screen opened it, encoded through
            // SendingActivity.toInteger.
            intent.putExtra("Sender", StandNoteActivity.SendingActivity.toInteger(StandNoteActivity.SendingActivity.NoteManagerActivity));

            startActivity(intent);
        }
    }

    /**
     * The loop stops at the first unselected note. An empty list leaves allSelected true.
     */
    private void updateSelectAllButton() {
        //If all items in the list are selected, then make sure the checkbox is selected

        Boolean allSelected = true;

        for (Note note: notes) {
            if (!note.Selected) {
                allSelected = false;
                break;
            }
        }

        ((CheckBox)findViewById(R.id.all_notes_checkBox)).setChecked(allSelected);
    }

    private void emailStandNotes(){
        if (notes != null && notes.size() > 0) {

            // When a default email handler is set, one send intent is started for each selected
            // note. Otherwise the user is asked to choose a handler, and the callback retries this
            // method only if a default now exists.
            boolean usePackageManager = StandNoteEmailManager.GetDefaultEmailHandler(this.getApplicationContext());
            if (usePackageManager) {
                for (Note n : notes) {
                    try {
                        if (n.Selected) {
                            Intent emailIntent = StandNoteEmailManager.CreateSendEmailIntent(n, getApplicationContext());
                            startActivity(emailIntent);
                        }
                    } catch (Exception e) {
                        GMDialog.ShowDialog(this,
                                "Error Sending Email",
                                Arrays.asList(e.getMessage()),
                                true);
                    }
                }
            }
            else {
                StandNoteEmailManager semp = new StandNoteEmailManager(this);
                semp.defaultEmailSelectedCallback = new DefaultEmailSelectedCallback() {
                    @Override
                    public void defaultSelectedCallback() {
                        boolean def = StandNoteEmailManager.GetDefaultEmailHandler(getApplicationContext());
                        if (def){
                            emailStandNotes();
                        }
                    }
                };
                semp.SelectDefaultEmailHandler(this.getApplicationContext());
            }
        }
    }

    private void deleteSelectedNotes(){

        if (notes != null && notes.size() > 0){
            // Deletion runs only on the positive button; the negative button just closes the
            // dialog.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            ArrayList<Note> notesToDelete = new ArrayList<>();
                            for (Note note : notes) {
                                if (note.Selected) notesToDelete.add(note);
                            }
                            for (Note n : notesToDelete) {
                                // Notes without a shape type are left in place
                                UUID nId = n.NoteKey;

                                NotesSpatialDatabase.ShapeType shapeType = n.getShapeType();
                                if (shapeType != NotesSpatialDatabase.ShapeType.NONE) {
                                    // The note is removed from the spatial store before it is
                                    // dropped from the in-memory list.
                                    notesSpatialDbRef.get().deleteNote(shapeType, nId);
                                    notes.remove(n);
                                }
                            }

                            // The adapter is fetched back from the list view and notified once,
                            // after all removals.
                            ListView lv = (ListView) findViewById(R.id.notes_listView);
                            NotesAdapter la = (NotesAdapter) lv.getAdapter();
                            la.notifyDataSetChanged();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Delete selected notes");
            builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();

        }


    }
}
