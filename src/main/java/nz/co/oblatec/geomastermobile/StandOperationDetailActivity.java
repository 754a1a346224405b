/*
 * Shows the stored details of one stand operation as a sectioned list and lets the user start
 * navigation to its emergency location. onResume reads the operation id from the launching intent,
 * and loadOperation rebuilds the adapter rows from the database each time. Tapping a row whose
 * label begins with "Emergency" or "Navigate to Emergency" opens chooseNavigationMethod. Its
 * dialog hands off to the in-app map, the navigator app or Google Maps. Each of those handlers
 * reloads the operation through the database reference that loadOperation stored, so they rely on
 * onResume having run first.
 */
package nz.co.oblatec.geomastermobile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.StandOperation;
import nz.co.oblatec.geomastermobile.utilities.GoogleMapsUrlScheme;
import nz.co.oblatec.geomastermobile.utilities.ListViewAdapter;
import nz.co.oblatec.geomastermobile.utilities.NavigatorURLScheme;

//activity for detailed Stand Operation information display
public class StandOperationDetailActivity extends AppCompatActivity {

    /**
     * Holds the header and label/value rows built by loadOperation; the list view displays them,
     * and click handling looks rows up by position.
     */
    private ListViewAdapter operationDetailAdapter;
    private ListView operationDetailListView;

    /**
     * Set from the "OperationID" extra. A value of -1 means the extra was missing, in which case
     * the list stays empty and no navigation is started.
     */
    private Integer operationId;
    /**
     * Set by loadOperation only when an id is present. The three navigation handlers call get() on
     * it and do nothing if the helper is no longer reachable.
     */
    private WeakReference<DatabaseHelper> dbRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stand_operation_detail);
        this.configureActionBar();
        this.setupViews();

        // The adapter starts empty and onResume fills it, so the list is also rebuilt when the
        // user returns from another screen.
        this.operationDetailAdapter = new ListViewAdapter(getApplicationContext());
        this.operationDetailListView = (ListView) findViewById(R.id.opperation_detail_listView);
        this.operationDetailListView.setAdapter(operationDetailAdapter);
        // The listener keeps only a weak reference to this activity, so the list view does not
        // keep the activity reachable through it.
        this.operationDetailListView.setOnItemClickListener(new listViewClickListener(this));

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onResume() {

        super.onResume();

        Intent intent = getIntent();
        // Read on every resume; getIntExtra returns -1 when the extra is absent.
        this.operationId = intent.getIntExtra("OperationID", -1);

        //Populate the list with the current operation
        loadOperation();

        // Tells the list view that loadOperation replaced its rows, so it redraws.
        this.operationDetailAdapter.notifyDataSetChanged();
    }

    //region Menu Methods

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stand_operation_detail, menu);
        return true;
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    @Override
    public Intent getParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    /**
     * Shared by both parent-intent overrides so that up navigation behaves the same whichever one
     * is asked. CLEAR_TOP with SINGLE_TOP brings back an existing StandOperationActivity from the
     * back stack rather than stacking a new copy on top.
     */
    private Intent getParentActivityIntentImpl() {
        Intent intent = new Intent(this, StandOperationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Only the search item is handled here; every other item, including the home/up button,
        // goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_search:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //endregion

    private void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // enabled only when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }
    /**
     * Builds the rows in a fixed order. First comes a header titled with the operation and stand
     * codes, then job and area rows and two date rows whose labels depend on the completion code.
     * Optional stand measurements follow, and finally an emergency location or location section.
     * Numeric fields are shown only when above zero and text measurements only when not empty, so
     * the number of rows varies between operations.
     */
    private void loadOperation() {
        //safety to clear the adapter before any updates
        this.operationDetailAdapter.clear();

        if (this.operationId != -1) {
            ApplicationState gm = ((ApplicationState)getApplication());
            // Kept in the field so the navigation handlers can later query the same helper.
            dbRef = new WeakReference<>(gm.getDatabase());
            StandOperation operation = dbRef.get().GetStandOperation(this.operationId);
            if (operation != null) {

                //Job Details
                String title = String.format("%s of Stand %s/%s/%s", operation.getOperation(), operation.getForest(), operation.getCpt(), operation.getStand());
                this.operationDetailAdapter.addSectionHeaderItem(title);
                this.operationDetailAdapter.addItem(new Pair<String,String>("Job Number", operation.getJobNumber()));
                this.operationDetailAdapter.addItem(new Pair<String,String>("Operation Area", operation.getOpArea() + " ha"));
                // A null, empty or "*" completion code gives plain Start/Finish labels. Otherwise
                // ">" labels the dates as planned, "#" as a scheduled start with a finish, and "X"
                // puts the start date under a CANCELLED label. Any other code adds no date rows at
                // all.
                if(operation.getCompletion() != null && !operation.getCompletion().equals("") && !(operation.getCompletion().equals("*"))) {
                    if (operation.getCompletion().equals(">")) {
                        this.operationDetailAdapter.addItem(new Pair<String, String>("Planned Start Date", operation.getStart()));
                        this.operationDetailAdapter.addItem(new Pair<String, String>("Planned Finish Date", operation.getFinish()));
                    }
                    else if (operation.getCompletion().equals("#")) {
                        this.operationDetailAdapter.addItem(new Pair<String, String>("Scheduled Start Date", operation.getStart()));
                        this.operationDetailAdapter.addItem(new Pair<String, String>("Finish Date", operation.getFinish()));
                    }
                    else if (operation.getCompletion().equals("X")) {
                        this.operationDetailAdapter.addItem(new Pair<String, String>("CANCELLED", operation.getStart()));
                        this.operationDetailAdapter.addItem(new Pair<String, String>("Finish Date", operation.getFinish()));
                    }
                }
                else {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Start Date", operation.getStart()));
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Finish Date", operation.getFinish()));
                }
                if(operation.getCrew() != null) {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Crew", operation.getCrew()));
                }
                if(operation.getSpecies() != null) {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Species", operation.getSpecies()));
                 }
                // Numeric getters are compared with > 0, so zero or negative values hide the row;
                // for example, an establishment year of 0 shows nothing.
                if(operation.getEstYear() > 0) {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Establishment Year", operation.getEstYear().toString()));
                }
                if(operation.getEventClass() != null) {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Class Code", operation.getEventClass()));
                }
                if(operation.getSubClass() != null) {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Method",operation.getSubClass()));
                }
                if(operation.getInit_SPH() > 0) {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Initial Stocking",operation.getInit_SPH().toString() + " sph"));
                }
                if(operation.getSph() > 0) {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Stocking",operation.getSph().toString()+ " sph"));
                }
                // Text measurements use an empty string for "not recorded". The unit is appended
                // only to shown values, so "32" becomes "32 cm".
                if(!operation.getDbh().equals("")) {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("DBH",operation.getDbh() + " cm"));
                }
                if(!operation.getBa().equals("")) {
                this.operationDetailAdapter.addItem(new Pair<String,String>("Basal Area",operation.getBa() + "  m\u00B2/ha"));
            }
                if(!operation.getMth().equals("")) {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Mean Top Height",operation.getMth() + "  m"));
                }
                if(!operation.getMch().equals("")) {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Mean Crop Height",operation.getMch() + "  m"));
                }
                if(operation.getPruned_SPH() > 0) {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Pruned Stocking",operation.getPruned_SPH() + " sph"));
                }
                if(!operation.getPruned_Ht().equals("")) {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Pruned Height",operation.getPruned_Ht() + "  m"));
                }
                if(!operation.getDos().equals("")) {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("DOS",operation.getDos() + "  cm"));
                }

                //embed Emergency Location details
                if(operation.hasEmergencyLocationID()) {
                    // An emergency location section always gets the navigate row. The ID row is
                    // added only when the ID itself is non-null, even though
                    // hasEmergencyLocationID returned true.
                    this.operationDetailAdapter.addSectionHeaderItem("Emergency Location");
                    if(operation.getEmergencyLocationID() != null) {
                        this.operationDetailAdapter.addItem(new Pair<String,String>("Navigate to Emergency Location", "EL:"));
                        this.operationDetailAdapter.addItem(new Pair<String,String>("Emergency Location ID", operation.getEmergencyLocationID()));
                    }
                    else {
                        this.operationDetailAdapter.addItem(new Pair<String,String>("Navigate to Emergency Location", "EL:"));
                    }
                }
                else if(operation.hasLocation()) {
                    this.operationDetailAdapter.addSectionHeaderItem("Location");
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Emergency Location not recorded", "RED:"));
                }


                //embed Location details
                if(operation.hasLocation()) {
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Latitude", operation.getLatitude()));
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Longitude", operation.getLongitude()));
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Easting", operation.getEasting()));
                    this.operationDetailAdapter.addItem(new Pair<String,String>("Northing", operation.getNorthing()));
                }

            }
        }
    }
    /**
     * Offers one option per available target. The in-app map is always index 0. The navigator and
     * Google Maps options are added only when their URL scheme helper reports they can be opened,
     * and each position is recorded as the option is appended. Example: with both apps installed
     * the positions are 1 and 2. With only Google Maps, it takes 1 and the navigator position
     * stays -1, which no tapped index can equal.
     */
    public void chooseNavigationMethod() {

        // These are single-element arrays so that the anonymous click listener can read the
        // positions assigned below.
        final int[] navigatorPosition = {-1};
        final int[] googleMapsPosition = {-1};
        List<CharSequence> optionsList = new ArrayList<>();

        optionsList.add("GeoMaster Mobile");

        if(NavigatorURLScheme.canOpen(this)) {
            optionsList.add("ESRI Navigator");
            navigatorPosition[0] = optionsList.size() -1;
        }
        if(GoogleMapsUrlScheme.canOpen(this)) {
            optionsList.add("Google Maps");
            googleMapsPosition[0] = optionsList.size() -1;
        }

        CharSequence options[] = optionsList.toArray(new CharSequence[optionsList.size()]);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.navigate_emegerncy_location_title)
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Each branch checks the id again because every handler loads the
                        // operation by that id.
                        if (which == 0) {
                            if (operationId != -1) {
                                startNavigatingToEmergencyLocation();
                            }
                        }
                        else if (which == navigatorPosition[0]) {
                            if (operationId != -1) {
                                startEsriNavigatorToEmergencyLocation();
                            }
                        }
                        else if (which == googleMapsPosition[0]) {
                            if (operationId != -1) {
                                startGoogleMapsToEmergencyLocation();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();

    }

    /**
     * Opens MainActivity with the emergency location ID and coordinates as extras. CLEAR_TOP with
     * SINGLE_TOP reuses an existing MainActivity instead of adding another one over this screen.
     * The stored latitude and longitude are text and must parse as doubles, otherwise parseDouble
     * throws NumberFormatException.
     */
    private void startNavigatingToEmergencyLocation() {
        // If the weak reference has been cleared, nothing happens.
        DatabaseHelper dbHelper = dbRef.get();
        if (dbHelper != null) {
            StandOperation operation = dbHelper.GetStandOperation(this.operationId);
            // Without stored coordinates nothing starts.
            if (operation != null && operation.hasLocation()) {
                Intent navigationIntent = new Intent(this, MainActivity.class);

                //clear task flags
                navigationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK); //clear any existing main activities

                //pass emergency location info
                navigationIntent.putExtra("EL_ID", operation.getEmergencyLocationID());
                navigationIntent.putExtra("EL_Latitude", Double.parseDouble(operation.getLatitude()));
                navigationIntent.putExtra("EL_Longitude", Double.parseDouble(operation.getLongitude()));

                startActivity(navigationIntent);
            }
        }
    }

    /**
     * Builds a URI from the stored latitude, longitude and emergency location ID through
     * NavigatorURLScheme and sends it as an ACTION_VIEW intent, leaving the choice of handling app
     * to the system.
     */
    private void startEsriNavigatorToEmergencyLocation() {
        DatabaseHelper dbHelper = dbRef.get();
        if (dbHelper != null) {
            StandOperation operation = dbHelper.GetStandOperation(this.operationId);
            if (operation != null) {
                Uri esriNavigatorUri = NavigatorURLScheme.getUriFor(operation.getLatitude(), operation.getLongitude(), operation.getEmergencyLocationID());
                startActivity(new Intent(Intent.ACTION_VIEW, esriNavigatorUri));
            }
        }
    }

    /**
     * Works like the navigator handler, but setPackage restricts the ACTION_VIEW intent to the
     * Google Maps package. chooseNavigationMethod offers this option only after
     * GoogleMapsUrlScheme.canOpen returned true.
     */
    private void startGoogleMapsToEmergencyLocation() {
        DatabaseHelper dbHelper = dbRef.get();
        if (dbHelper != null) {
            StandOperation operation = dbHelper.GetStandOperation(this.operationId);
            if (operation != null) {
                Uri googleMapsUri = GoogleMapsUrlScheme.getUriFor(operation.getLatitude(), operation.getLongitude(), operation.getEmergencyLocationID());
                Intent googleMapsIntent = new Intent(Intent.ACTION_VIEW, googleMapsUri);
                googleMapsIntent.setPackage("com.google.android.apps.maps");
                startActivity(googleMapsIntent);
            }
        }
    }

    //region ListView Support
    private static class listViewClickListener implements AdapterView.OnItemClickListener {

        /**
         * Held weakly because the list view holds this listener, and a strong reference would keep
         * the activity reachable after it is destroyed.
         */
        private WeakReference<Activity> activityRef;

        listViewClickListener(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ((StandOperationDetailActivity)activityRef.get()).processListViewClickAtPosition(position);
        }
    }
    /**
     * Rows come back from the adapter as label/value pairs. Labels starting with "Emergency" or
     * "Navigate to Emergency" match the navigate row, the Emergency Location ID row and the
     * not-recorded warning row; taps on all other rows are ignored.
     */
    private void processListViewClickAtPosition(int position) {
        Pair<String, String> selectedRow = (Pair)this.operationDetailListView.getItemAtPosition(position);

        if(selectedRow.first.startsWith("Emergency") || selectedRow.first.startsWith("Navigate to Emergency")){
            if(this.operationId != -1) {
                chooseNavigationMethod();
            }
        }
    }
    //endregion

    private void setupViews() {

    }


}
