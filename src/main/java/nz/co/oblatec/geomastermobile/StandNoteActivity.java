/*
 * Lets the user view, create and edit a single stand note, then saves or deletes it through the
 * spatial notes service and returns to whichever screen opened it. onResume drives the flow: it
 * settles noteKey from the launching intent, loads the stand, then either keeps the note already
 * in memory, creates a blank one, or reads the stored one, and binds it to a NoteDetailAdapter
 * list. mNoteChanged is the shared dirty flag. Every navigation path asks through okToExit whether
 * to save first. noteKey and mNote live in fields, so a pause and resume keeps unsaved edits,
 * while returning from the photos screen clears mNote to force a reload.
 */
package nz.co.oblatec.geomastermobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.UUID;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialNotesService;
import nz.co.oblatec.geomastermobile.utilities.UUIDUtils;
import nz.co.oblatec.geomastermobile.utilities.WellKnownText;

public class StandNoteActivity extends AppCompatActivity
{
    /**
     * An empty UUID here means the note has not been stored yet; saveNote replaces it with the key
     * the store assigns.
     */
    private UUID noteKey;
    private Note mNote;
    private DialogInterface.OnClickListener dialogClickListener;
    /**
     * -1 means no stand is known; it comes from the intent for a new note or from the stored note
     * otherwise.
     */
    private int mStandKey;
    public static final String NOTE_KEY_EXTRA = "NoteKey";
    public static final String SENDING_ACTIVITY_EXTRA = "Sender";
    public static final String EDIT_NOTE_EXTRA = "EditNote";

    //region variable globals
    private SendingActivity mSendingActivity;
    /**
     * Set by createNewNote, a photos-row click and deleteNoteAudio, cleared after loading a stored
     * note; okToExit returns its negation, which drives every "Save note first?" prompt.
     */
    private Boolean mNoteChanged = false;
    private ListView noteListView;
    private NoteDetailAdapter noteAdapter;
    private Stand mStand;
    /**
     * Both references are weak, so each get() can return null; configureActionBar, loadStand and
     * onResume check for that, other callers do not.
     */
    private WeakReference<DatabaseHelper> dbRef;
    private WeakReference<SpatialNotesService> notesSpatialDbRef;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stand_note);

        // The helper and the spatial notes service are fetched once here and reused by every later
        // resume.
        dbRef = new WeakReference<>(DatabaseHelper.getInstance(getApplicationContext()));
        notesSpatialDbRef = new WeakReference<>(((ApplicationState)getApplication()).getSpatialNotesService());

        // At this point the title is looked up for key -1; onResume sets the real title after the
        // key is known.
        mStandKey = -1;

        configureActionBar();
    }

    /**
     * Request code 1 is the one openNotePhotos uses, so only the photos screen's result is handled
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1)
        {
            // The photos screen stored the note's photos: onResume reads the note again.
            mNote = null;
            // Any other result code keeps the current noteKey, which openNotePhotos already set by
            // saving.
            if (resultCode == Activity.RESULT_OK)
                noteKey = UUIDUtils.uuidFromString(data.getStringExtra(NOTE_KEY_EXTRA));
        }
    }

    //region public methods
    @Override
    protected void onResume()
    {
        // Extras are read again on every resume, but a noteKey already held in the field wins over
        // the intent's "StandNoteID".
        super.onResume();

        // get the data passed into the intent
        Intent intent = getIntent();

        // if we are restoring after rotation we already have the noteKey
        if (noteKey == null || UUIDUtils.isEmptyUUID(noteKey))
            noteKey = UUIDUtils.uuidFromString(intent.getStringExtra("StandNoteID"));

        // The stand key is taken from the intent only for a new note; a stored note supplies its
        // own StandKey below.
        if (UUIDUtils.isEmptyUUID(noteKey))
        {
            // The key is invalid...
            // This is a new note
            // get the StandKey which we will need to work with
            mStandKey = intent.getIntExtra("StandKeys", -1);
        }

        // When the extra is missing, mSendingActivity keeps its earlier value, null on first
        // launch, and then returnToSender and the parent intent do nothing for it.
        int intSender = intent.getIntExtra(SENDING_ACTIVITY_EXTRA, -1);
        if (intSender != -1)
        {
            try
            {
                mSendingActivity = SendingActivity.fromInteger(intSender);
            }
            catch (Exception e)
            {
                mSendingActivity = SendingActivity.Unknown;
            }
        }

        // get the stand
        loadStand();

        // get or create the note
        if (mNote != null && mNote.NoteKey.equals(noteKey))
        {
            // The note in hand keeps its unsaved edits over a pause.
        }
        else if (UUIDUtils.isEmptyUUID(noteKey))
        {
            // create an empty note add audio photo etc updates storage when user saves
            createNewNote();
            displayNote();
        }
        else
        {
            // If the service reference has been collected, no note is loaded or shown on this
            // resume.
            SpatialNotesService sns = notesSpatialDbRef.get();
            if (sns != null)
            {
                mNote = sns.getNote(noteKey);
                if (mNote != null)
                {
                    mStandKey = mNote.StandKey;
                    displayNote();
                    // A freshly read note starts clean, so leaving without edits causes no save
                    // prompt.
                    mNoteChanged = false;
                }
                else
                {
                    // there is an ID but no Note, something has gone horribly wrong
                    // so create a new note anyway so we can continue
                    createNewNote();
                    displayNote();
                }
            }
        }
        // The title names the stand, whose key is known only now.
        configureActionBar();

        // Clears focus from whichever view holds it after the list is rebuilt.
        View view = this.getCurrentFocus();
        if (view != null)
            view.clearFocus();
    }

    /**
     * noteAdapter is created by displayNote, so this relies on a note having been shown before a
     * permission result arrives.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The note's detail list asks for the audio permission and records once it is granted.
        noteAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Item states follow noteKey and mNote as they stand when the menu is built; shape types other
     * than stand and GPS track keep the menu resource's defaults.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stand_note, menu);

        // The profile item is always hidden here, so the showProfile branch in
        // onOptionsItemSelected is reached only if another path shows it.
        menu.findItem(R.id.action_profile).setVisible(false);
        MenuItem locate = menu.findItem(R.id.action_locate);
        MenuItem edit = menu.findItem(R.id.action_edit_shape);
        MenuItem gotoParent = menu.findItem(R.id.action_goto_parent);
        gotoParent.setVisible(false);  // the default

        // An empty key means the note has never been stored, so there is nothing to delete or
        // locate yet.
        if (UUIDUtils.isEmptyUUID(noteKey))
        {
            // disable delete as the new note has not been saved
            MenuItem deleteAction = menu.findItem(R.id.action_delete);
            deleteAction.setEnabled(false);
            locate.setVisible(false);
        }
        else
        {
            // see if this note is a line or point
            if (mNote != null && mNote.isStandNote())
            {
                edit.setVisible(false); // can't edit this as it is the stand location
                locate.setVisible(false);
                // The go-to-stand item appears only for the map and note-manager senders; from the
                // stand notes list it stays hidden.
                if (mSendingActivity == SendingActivity.MainActivity ||
                        mSendingActivity == SendingActivity.NoteManagerActivity)
                    gotoParent.setVisible(true);
            }
            else if (mNote != null && mNote.isGPSTrackNote())
            {
                // A GPS track note can be located on the map but its shape cannot be edited from
                // here.
                edit.setVisible(false);
                locate.setVisible(true);
            }
        }

        return true;
    }

    /**
     * Only the first photo location is written to the bundle; noteKey and mNote stay in fields,
     * not in the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (mNote != null)
        {
            savedInstanceState.putString("photoFileName", mNote.PhotoLocation1);
        }
    }

    /**
     * With unsaved changes the back press waits for the dialog; "Yes" saves, then finishes back
     * navigation, and the negative button or a cancel leaves the user here.
     */
    @Override
    public void onBackPressed()
    {
        if (!okToExit())
        {
            dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            saveNote();
                            // The qualified super call is needed because plain super inside the
                            // anonymous listener would refer to the listener's own superclass.
                            StandNoteActivity.super.onBackPressed();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(StandNoteActivity.this);
            builder.setTitle("Note Changed");
            builder.setMessage("Save note first?")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("Cancel Go Back", dialogClickListener).setCancelable(true).show();
        }
        else
        {
            super.onBackPressed();
        }
    }
    //endregion

    //region action bar event overrides
    @Override
    protected void onDestroy()
    {
        // Drops the activity's references to the note, listener and services once it is destroyed.
        dialogClickListener = null;
        mNote = null;
        dbRef = null;
        notesSpatialDbRef = null;
        super.onDestroy();
    }

    @Override
    public Intent getSupportParentActivityIntent()
    {
        return getParentActivityIntentImpl();
    }

    @Override
    public Intent getParentActivityIntent()
    {
        return getParentActivityIntentImpl();
    }

    /**
     * Both parent-intent overrides route here, so asking for the parent always saves the note
     * first, even if nothing changed.
     */
    private Intent getParentActivityIntentImpl()
    {
        Intent intent;
        saveNote(); // on change of activity auto save the note

        if (mSendingActivity == SendingActivity.StandNotesActivity)
            intent = new Intent(this, StandNotesActivity.class);
        else if (mSendingActivity == SendingActivity.MainActivity)
            intent = new Intent(this, MainActivity.class);
        else if (mSendingActivity == SendingActivity.NoteManagerActivity)
            intent = new Intent(this, ManageNotesActivity.class);
        else
            intent = null;

        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the parent in the task instead
        // of stacking a new copy; a null intent is returned for an unknown sender.
        if (intent != null)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks to the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId())
        {

            case R.id.action_delete:
                deleteNote();
                return true;

            case R.id.action_edit_shape:
                editShape();
                return true;

            case R.id.action_locate:
                zoomToNoteLocation();
                return true;

            case R.id.action_profile:
                showProfile();
                return true;

            // Save always runs before leaving, whether or not the note was changed.
            case R.id.action_save:
                saveNote();
                // return to activity that sent the user here
                returnToSender();
                return true;

            case R.id.action_cancel:
                cancelChanges();
                return true;

            case R.id.action_goto_parent:
                gotoParentStand();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region CancelChanges Section
    private void gotoParentStand()
    {
        // Same prompt pattern as onBackPressed: save and go on "Yes", stay on this screen
        // otherwise.
        if (!okToExit())
        {
            dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            saveNote();
                            startParentStandActivity();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(StandNoteActivity.this);
            builder.setTitle("Note Changed");
            builder.setMessage("Save note first?")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("Cancel Go Back", dialogClickListener).setCancelable(true).show();
        }
        else
        {
            startParentStandActivity();
        }
    }

    /**
     * The stand is opened by the note's own StandKey, so this needs a loaded note.
     */
    private void startParentStandActivity()
    {
        Intent intent = new Intent(getApplicationContext(), StandActivity.class);
        intent.putExtra("StandKey", mNote.StandKey);
        startActivity(intent);
    }

    /**
     * Unsaved edits must be stored before the map edits the shape, because the map works on the
     * stored note by key.
     */
    private void editShape()
    {
        if (!okToExit())
        {
            dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            saveNote();
                            startEditShapeActivity();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(StandNoteActivity.this);
            builder.setTitle("Note Changed");
            builder.setMessage("Save note first?")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("Cancel Go Back", dialogClickListener).setCancelable(true).show();
        }
        else
        {
            startEditShapeActivity();
        }
    }

    /**
     * EDIT_NOTE_EXTRA set to true is what separates this from startZoomtoNoteActivity, which sends
     * the same key without it.
     */
    private void startEditShapeActivity()
    {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra(NOTE_KEY_EXTRA, noteKey.toString());
        intent.putExtra(EDIT_NOTE_EXTRA, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Title lookup is skipped when the helper reference has been collected; the up arrow is
     * enabled either way.
     */
    private void configureActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        DatabaseHelper db = dbRef.get();
        if (db != null)
            actionBar.setTitle(db.GetStandTitle(mStandKey));
    }

    private void loadStand()
    {
        // Reset first so a stale stand is not kept when the helper is gone; mStand is read only by
        // saveNote, for a note not yet stored.
        mStand = null;

        DatabaseHelper db = dbRef.get();
        if (db != null)
            mStand = db.getStand(mStandKey);
    }

    private void saveNote()
    {
        SpatialNotesService sns = notesSpatialDbRef.get();
        // A non-empty key means the note is already stored and is updated in place.
        if (!UUIDUtils.isEmptyUUID(mNote.NoteKey))
            sns.updateNote(mNote);
        else
        {
            Point standLocation = null;

            // The stand's easting and northing strings are parsed as coordinates; with no stand
            // the note is saved with a null location, and non-numeric text would make parseDouble
            // throw.
            if (mStand != null)
                standLocation = new Point(Double.parseDouble(mStand.getEasting()), Double.parseDouble(mStand.getNorthing()));

            sns.saveNewNote(standLocation, mNote);

            // Copies the key held by mNote after saveNewNote, so later menu checks, intents and
            // onResume see the stored note.
            noteKey = mNote.NoteKey;
        }
    }

    /**
     * Asks for confirmation whether or not the note is dirty.
     */
    private void deleteNote()
    {
        DialogInterface.OnClickListener deleteClick = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // A note never stored has nothing in the store to remove; in both cases
                        // the user is then sent back.
                        if (mNote != null && !UUIDUtils.isEmptyUUID(mNote.NoteKey))
                        {
                            notesSpatialDbRef.get().deleteNote(mNote.getShapeType(), mNote.NoteKey);
                        }
                        // Deletion uses the note's shape type together with its key.
                        returnToSender();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(StandNoteActivity.this);
        builder.setTitle("Delete Note");
        builder.setMessage("Are you sure?").setPositiveButton("Yes", deleteClick)
                .setNegativeButton("No", deleteClick).show();
    }

    /**
     * Discarding edits writes nothing; a stored note keeps its last saved state.
     */
    private void cancelChanges()
    {
        if (!okToExit())
        {
            DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Only an unsaved note loses its audio file here, since a stored
                            // note's audio is still referenced by the saved record.
                            if (UUIDUtils.isEmptyUUID(mNote.NoteKey))
                            {
                                // this is a new note remove audio if it exists
                                deleteNoteAudio();
                            }
                            returnToSender();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(StandNoteActivity.this);
            builder.setTitle("Cancel Changes");
            builder.setMessage("Are you sure?").setPositiveButton("Yes", cancelClick)
                    .setNegativeButton("No", cancelClick).setCancelable(true).show();
        }
        else
            // user must have navigated from another activity and didn't do anything so send them back anyway
            returnToSender();
    }
    //endregion

    public boolean okToExit()
    {
        // True when there is nothing unsaved, so callers may leave without asking.
        return !mNoteChanged;
    }

    /**
     * This activity is not finished here; for an unknown or missing sender nothing happens and the
     * user stays on this screen.
     */
    private void returnToSender()
    {
        // return to the activity that sent the user here
        if (mSendingActivity == SendingActivity.StandNotesActivity)
        {
            Intent returningIntent = new Intent(getApplicationContext(), StandNotesActivity.class);
            returningIntent.putExtra("StandKey", mStandKey); // has to have this in order to return to the right list
            startActivity(returningIntent);
        }
        else if (mSendingActivity == SendingActivity.MainActivity)
        {
            //If it was MainActivity we wish to clear the backstack as well as it is the top of the stack anyway
            Intent returningIntent = new Intent(getApplicationContext(), MainActivity.class);
            returningIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(returningIntent);
        }
        else if (mSendingActivity == SendingActivity.NoteManagerActivity)
        {
            // The note manager is started without flags or extras.
            Intent returningIntent = new Intent(getApplicationContext(), ManageNotesActivity.class);
            startActivity(returningIntent);
        }
    }

    //region display note
    @SuppressLint("SimpleDateFormat")
    private void displayNote()
    {
        // set up the list view adapter
        noteAdapter = new NoteDetailAdapter(this, mNote);
        // Display the note data
        noteListView = (ListView) findViewById(R.id.note_listView);
        // A new adapter and click listener are bound on every call, so the list always shows the
        // current mNote.
        noteListView.setAdapter(noteAdapter);
        noteListView.setOnItemClickListener(new listViewClickListener(this));
    }

    /**
     * Static class holding a weak reference, so the list's listener does not keep the activity
     * alive; the cast assumes it was built by displayNote.
     */
    private static class listViewClickListener implements android.widget.AdapterView.OnItemClickListener
    {
        /**
         * Read on each click; the referenced object is expected to be a StandNoteActivity.
         */
        private WeakReference<Activity> activityRef;

        listViewClickListener(Activity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            ((StandNoteActivity) activityRef.get()).processListViewClickAtPosition(position);
        }
    }
    //endregion

    private void showProfile()
    {
        // The stored shape is cast to a polyline and passed to the profile screen as WKT text
        // together with the note key.
        Polyline profileLine = (Polyline) notesSpatialDbRef.get().getNoteShape(noteKey);
        String wkt = WellKnownText.PolylineToWKT(profileLine);

        Intent intent = new Intent(getApplicationContext(), DemProfileActivity.class);
        intent.putExtra("ProfilePolylineWKT", wkt);
        intent.putExtra(NOTE_KEY_EXTRA, noteKey.toString());
        startActivity(intent);
    }

    /**
     * Same save-first prompt as editShape, since the map looks up the stored note by key.
     */
    private void zoomToNoteLocation()
    {
        if (!okToExit())
        {
            dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            saveNote();
                            startZoomtoNoteActivity();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(StandNoteActivity.this);
            builder.setTitle("Note Changed");
            builder.setMessage("Save note first?")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("Cancel Go Back", dialogClickListener).setCancelable(true).show();
        }
        else
        {
            startZoomtoNoteActivity();
        }
    }

    /**
     * Opens the map on this note's key without the edit flag, clearing activities above an
     * existing map instance.
     */
    private void startZoomtoNoteActivity()
    {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(NOTE_KEY_EXTRA, noteKey.toString());
        startActivity(intent);
    }

    /**
     * NoteKey keeps the value Note's constructor gives it, which saveNote treats as not yet stored
     * when it is empty.
     */
    private void createNewNote()
    {
        mNote = new Note();
        mNote.StandKey = mStandKey;
        // The note is dated now, in milliseconds since the epoch.
        mNote.NoteDate = new Date().getTime();
        mNote.PhotoLocation1 = "";
        // A new note counts as changed, so leaving it prompts to save.
        mNoteChanged = true;
        displayNote();
    }

    //region photos
    private void processListViewClickAtPosition(int position)
    {
        // two types pf clicks only list row 7 is an action the rest are links
        if (position == 7)
        {
            // Clicks on any other row do nothing here; this one marks the note dirty before
            // opening photos.
            mNoteChanged = true;
            openNotePhotos();
        }
    }

    /**
     * The note is saved first so the photos screen receives a real stored key.
     */
    private void openNotePhotos()
    {
        saveNote(); // save the note first this sets the noteKey
        Intent photos = new Intent(this, NotePhotosActivity.class);
        // pass in the name of the note id
        photos.putExtra("StandNoteID", mNote.NoteKey.toString());
        // Request code 1 ties this to the branch in onActivityResult, which clears mNote so
        // onResume reloads the photos the other screen stored.
        startActivityForResult(photos, 1);
    }
    //endregion

    public enum SendingActivity
    {
        /**
         * Only the first three constants have integer codes; Unknown maps to -1.
         */
        StandNotesActivity, MainActivity, NoteManagerActivity, Unknown;

        /**
         * Any integer other than 0, 1 or 2 maps to Unknown, so this never throws for an
         * out-of-range value.
         */
        public static SendingActivity fromInteger(int x)
        {
            switch (x)
            {
                case 0:
                    return StandNotesActivity;
                case 1:
                    return MainActivity;
                case 2:
                    return NoteManagerActivity;
            }
            return Unknown;
        }

        /**
         * Inverse of fromInteger; Unknown gives -1, the same value onResume treats as a missing
         * sender extra.
         */
        public static int toInteger(SendingActivity sender)
        {
            int x;

            switch (sender)
            {
                case StandNotesActivity:
                    x = 0;
                    break;
                case MainActivity:
                    x = 1;
                    break;
                case NoteManagerActivity:
                    x = 2;
                    break;

                case Unknown:
                    x = -1;
                    break;
                default:
                    x = -1;
                    break;
            }
            return x;
        }
    }

    /**
     * Appends " (n)" to the whole name, extension included, counting from 2: if "a.jpg" exists but
     * "a.jpg (2)" does not, the result is "a.jpg (2)"; "(1)" is never produced.
     */
    public static String resolveNameConflict(String targetFileName, File PhotosFolder)
    {
        String fileName = targetFileName;
        // Ceiling on attempts, after which an empty name is returned.
        final int MAXTRIES = 2147483646;
        int i = 1;
        do
        {
            if (i == 1)
            {
                fileName = targetFileName;
            }
            else
            {
                fileName = targetFileName + " (" + Integer.toString(i) + ")";
            }
            // The break skips the existence check, so the empty name is returned as is.
            if (i == MAXTRIES)
            {
                fileName = "";
                break;
            }
            i++;
        } while (new File(PhotosFolder + "/" + fileName).exists());

        return fileName;
    }

    /**
     * Only a note with a non-empty audio location is touched; the file is deleted through the
     * service and the field is cleared.
     */
    private void deleteNoteAudio()
    {
        if (mNote.AudioLocation != null && !mNote.AudioLocation.isEmpty())
        {
            SpatialNotesService sns = notesSpatialDbRef.get();
            sns.DeleteNoteFile(mNote.AudioLocation);
            mNote.AudioLocation = "";
            mNoteChanged = true;
        }
    }
}
