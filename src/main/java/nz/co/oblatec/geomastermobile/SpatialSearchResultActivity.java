package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.DataAccess.SettingID;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialNotesService;
import nz.co.oblatec.geomastermobile.utilities.UUIDUtils;

/**
 * Dialog listing what a spatial search hit: at most one stand, then at most one harvest setting,
 * then any notes, in that order. It finishes with RESULT_CANCELED when loading fails or nothing is
 * found.
 */
public class SpatialSearchResultActivity extends Activity {

    public static final String STAND_LINKEY_EXTRA = "linkkey";
    public static final String NOTEKEYS_EXTRA = "notekeys";


    /** Holds data for an item in the search results */
    public class Feature {
        public String Type;
        public String Name;
        public String LinkKey;
        public UUID   NoteKey;
        public String Forest;
        public String Block;
        public String HarvestArea;
        public String Setting;
        public Boolean StandNote;
    }

    private WeakReference<DatabaseHelper> dbRef;
    private List<Feature> foundFeatures;
    private Button mCancelButton;
    private ListView featuresListView;

    private int mTouchXPosition = -1;
    private int mListViewWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_spatial_search_result);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ApplicationState appState = (ApplicationState)getApplication();
        // The database can be gone through the weak reference. In that case stand and setting
        // items are skipped and only notes are listed.
        dbRef = new WeakReference<>(appState.getDatabase());

        setupViews();

        try {

            // Load details of the selected stand
            loadFoundStandSettingAndNotes();
        }
        catch(Exception ex)
        {
            // Problem loading stand and notes
            // Exit the activity and returns to previous activity
            cancelButtonClick();
        }
    }

    private void setupViews() {
        mCancelButton = (Button)findViewById(R.id.cancelButton);
        mCancelButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                cancelButtonClick();
            }
        });
    }

    /**
     * On activity destroy method
     */
    @Override
    protected void onDestroy(){
        mCancelButton.setOnClickListener(null);

        foundFeatures.clear();
        foundFeatures = null;

        if (featuresListView != null)
            featuresListView.setAdapter(null);

        super.onDestroy();
    }


    private void loadFoundStandSettingAndNotes(){

        DatabaseHelper db = dbRef.get();
        Intent localIntent = getIntent();
        foundFeatures = new ArrayList<>();

        loadStandDetails(db, localIntent);
        loadSettingDetails(db, localIntent);
        loadNoteDetails(localIntent);

        if (foundFeatures.size() > 0) {
            SpatialSearchResultAdapter adapter =
                    new SpatialSearchResultAdapter(getApplicationContext(), 0, 0, foundFeatures);

            featuresListView = (ListView) findViewById(R.id.features_listView);
            featuresListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if(event.getAction() == MotionEvent.ACTION_DOWN) {

                        // Remember the list view width on the first touch
                        if(mListViewWidth == 0) {
                            // The width is cached once, on the first touch, and is used for the
                            // edit button hit test.
                            mListViewWidth = featuresListView.getWidth();
                        }

                        // Get the touch x position relative to the list view item touched
                        mTouchXPosition = (int)event.getX();
                    }

                    // Returning false lets the list view still raise the item click after the x
                    // position is recorded.
                    return false;
                }
            });

            featuresListView.setOnItemClickListener(new listViewClickListener(this));
            featuresListView.setAdapter(adapter);
        }
        else
        {
           // No features so close the dialog window
            cancelButtonClick();
        }
    }

    private static class listViewClickListener implements AdapterView.OnItemClickListener {

        private WeakReference<Activity> activityRef;

        public listViewClickListener(Activity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onItemClick(AdapterView<?> parentView, View view, int index, long id) {
             ((SpatialSearchResultActivity)activityRef.get()). handleListViewClick(index);
        }
    }

    protected void handleListViewClick(int index){

        Feature itemClicked = (Feature)featuresListView.getItemAtPosition(index);

        // If touched position is within 80 pixels of the right edge (edit button) then redirect to edit page.
        // otherwise navigate to stand (if linkkey), note or setting page
        if(itemClicked != null) {
            // Touches within 80 px of the right edge hit the edit button. For example, with a
            // width of 1080 a touch at x=1010 is 70 px from the edge and opens the note for shape
            // editing. A click before any touch (x still -1) never opens the editor.
            if (mTouchXPosition >= 0 && (mListViewWidth - mTouchXPosition) <= 80 && !UUIDUtils.isEmptyUUID(itemClicked.NoteKey)){
               if (!UUIDUtils.isEmptyUUID(itemClicked.NoteKey))
                   editNoteShape(itemClicked);
            }
            else if (itemClicked.LinkKey != null && !itemClicked.LinkKey.isEmpty()) {
                this.showStand(itemClicked);
            }
            else if (itemClicked.Type.equals("Setting")) {
                this.showSetting(itemClicked);
            }
            else if (!UUIDUtils.isEmptyUUID(itemClicked.NoteKey)) {
                this.showNote(itemClicked);
            }
        }
    }

    /** Shows a stand details in new stand activity */
    private void showStand(Feature item) {
        Intent intent = new Intent(getBaseContext(), StandActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("LinkKey", item.LinkKey);
        // Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
        getApplication().startActivity(intent);
    }

    /** Shows a stand notes details in new stand note activity */
    private void showNote(Feature item) {
        Intent intent = new Intent(getBaseContext(), StandNoteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("StandNoteID", item.NoteKey.toString());
        // Tells StandNoteActivity that it was opened on behalf of MainActivity.
        intent.putExtra("Sender" , StandNoteActivity.SendingActivity.toInteger(StandNoteActivity.SendingActivity.MainActivity));
        startActivity(intent);
    }

    /** Shows a harvest setting details in new harvest setting activity */
    private void showSetting(Feature item) {
        Intent intent = new Intent(getBaseContext(), HarvestSettingActivity.class);
        intent.putExtra("forestExtra", item.Forest);
        intent.putExtra("blockExtra", item.Block);
        intent.putExtra("harvestAreaExtra", item.HarvestArea);
        intent.putExtra("settingExtra", item.Setting);
        startActivity(intent);
    }

    private void editNoteShape(Feature item) {
        // Navigate to main activity passing in note key and setting the post activity setting to editing
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        // Clears this dialog and returns to the existing MainActivity, which receives the note key
        // and the EditNote flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("NoteKey", item.NoteKey.toString());
        intent.putExtra("EditNote", true);
        startActivity(intent);
    }


    private void loadNoteDetails(Intent localIntent){

        // Add any found notes to the found features list
        ArrayList<String> foundNoteKeys = localIntent.getStringArrayListExtra(NOTEKEYS_EXTRA);

        if (foundNoteKeys !=null && foundNoteKeys.size() > 0) {

            SpatialNotesService spatialNotesService = ((ApplicationState) getApplication()).getSpatialNotesService();
            String noteKeyString;

            for (int i = 0; i < foundNoteKeys.size(); ++i) {

                noteKeyString = foundNoteKeys.get(i);
                UUID noteKey = UUID.fromString(noteKeyString);
                // Keys with no matching note are skipped without error.
                Note note = spatialNotesService.getNote(noteKey);

                // If note found add to the found features list
                if (note != null) {

                    Feature featureNote = new Feature();
                    featureNote.Type = note.getSourceAndTypeText();
                    featureNote.Name = note.Text;
                    featureNote.NoteKey  = noteKey;
                    featureNote.StandNote = note.isStandNote();

                    foundFeatures.add(featureNote);
                }
            }
        }
    }

    private void loadSettingDetails(DatabaseHelper db, Intent localIntent){

        // Check if there is also a setting within the search result. If so add it to the search result
        String strForest = localIntent.getStringExtra("forestExtra");
        String strBlock = localIntent.getStringExtra("blockExtra");
        String strHarvestArea = localIntent.getStringExtra("harvestAreaExtra");
        String strSetting = localIntent.getStringExtra("settingExtra");

        // Create item for setting if current harvest setting exists
        if (strForest != null && db != null) {

            SettingID id = new SettingID(strForest, strBlock, strHarvestArea, strSetting);

            if (db.getHarvestSetting(id) != null) {

                Feature featureSetting = new Feature();
                // For example, forest "F1", block "B2", area "H3" and setting "S4" give the title
                // "F1 B2 H3 S4".
                String strTitle = strForest + " " + strBlock + " " + strHarvestArea + " " + strSetting;
                featureSetting.Type = "Setting";
                featureSetting.Name = strTitle;
                featureSetting.Forest = strForest;
                featureSetting.Block = strBlock;
                featureSetting.HarvestArea = strHarvestArea;
                featureSetting.Setting = strSetting;
                // An empty LinkKey and an empty NoteKey route a click on this item to showSetting.
                featureSetting.LinkKey = "";
                featureSetting.NoteKey = UUIDUtils.emptyUUID();

                foundFeatures.add(featureSetting);
            }
        }
    }

    private void loadStandDetails(DatabaseHelper db, Intent localIntent){

        // If stand is found in the search result, add this to the list of found features and displays it first
        String linkKey = localIntent.getStringExtra(STAND_LINKEY_EXTRA);

        if (linkKey != null && !linkKey.isEmpty() && db != null) {

            Stand stand = db.getStand(linkKey);

            if (stand != null) {

                Feature featureStand = new Feature();
                featureStand.Type = "Stand";
                featureStand.Name = db.GetStandTitle(stand.getStandKey());
                featureStand.LinkKey = linkKey;
                // An empty NoteKey hides the edit button for this row and routes clicks by
                // LinkKey.
                featureStand.NoteKey = UUIDUtils.emptyUUID();

                foundFeatures.add(featureStand);
            }
        }
    }

    private void cancelButtonClick() {
        // Returns the original intent to the caller as the result data.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

}
